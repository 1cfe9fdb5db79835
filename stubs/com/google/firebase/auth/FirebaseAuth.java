// Stand-in for Firebase Authentication (not served by Maven Central): no sign-in flow; the
// signed-in user's id is the system property "firebase.uid", and no one is signed in without it.
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    @Nullable
    public String getUid() {
        return System.getProperty("firebase.uid");
    }
}
