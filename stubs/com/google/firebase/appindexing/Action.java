// Stand-in for firebase-appindexing's com.google.firebase.appindexing.Action (not served): a user
// action handed to FirebaseUserActions.
package com.google.firebase.appindexing;

public interface Action {
}
