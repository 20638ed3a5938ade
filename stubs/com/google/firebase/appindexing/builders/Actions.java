// Stand-in for firebase-appindexing's com.google.firebase.appindexing.builders.Actions (not
// served). Plain: the action goes nowhere, so it carries nothing.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public class Actions {

    public static Action newView(String name, String url) {
        return new Action() {
        };
    }
}
