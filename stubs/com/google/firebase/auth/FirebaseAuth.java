// Stand-in for Firebase Authentication (com.google.firebase.auth.FirebaseAuth): the current user is kept on the
// device in a private preferences file; nobody is signed in until the stand-in sign-in screen sets a user.
package com.google.firebase.auth;

import android.app.AppGlobals;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    // The application is taken from AppGlobals, since getInstance() is given no Context.
    static SharedPreferences prefs() {
        return AppGlobals.getInitialApplication().getSharedPreferences("firebase_auth_stub", Context.MODE_PRIVATE);
    }

    public FirebaseUser getCurrentUser() {
        SharedPreferences prefs = prefs();
        String uid = prefs.getString("uid", null);
        return uid == null ? null : new FirebaseUser(uid, prefs.getString("name", null), prefs.getString("email", null));
    }

    /** Stand-in only (used by com.firebase.ui.auth.SignInActivity): signs in a new user with a new uid. */
    public void signIn(String name, String email) {
        prefs().edit().putString("uid", UUID.randomUUID().toString()).putString("name", name).putString("email", email).apply();
    }

    public void signOut() {
        prefs().edit().clear().apply();
    }
}
