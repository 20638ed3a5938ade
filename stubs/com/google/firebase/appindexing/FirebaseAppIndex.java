// Stand-in for firebase-appindexing's com.google.firebase.appindexing.FirebaseAppIndex (not
// served). Plain: there is no on-device index to update.
package com.google.firebase.appindexing;

public class FirebaseAppIndex {

    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    public void update(Indexable... indexables) {
    }
}
