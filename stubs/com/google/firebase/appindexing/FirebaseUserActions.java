// Stand-in for firebase-appindexing's com.google.firebase.appindexing.FirebaseUserActions (not
// served). Plain: user actions are reported nowhere.
package com.google.firebase.appindexing;

public class FirebaseUserActions {

    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();

    public static FirebaseUserActions getInstance() {
        return INSTANCE;
    }

    public void start(Action action) {
    }

    public void end(Action action) {
    }
}
