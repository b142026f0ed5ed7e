// Stand-in for Firebase Authentication (com.google.firebase.auth.FirebaseUser): the signed-in user; it has no photo.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;
    private final String displayName;
    private final String email;

    FirebaseUser(String uid, String displayName, String email) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    /** Keeps the new display name for the signed-in user; this object keeps the old one. */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        FirebaseAuth.prefs().edit().putString("name", request.getDisplayName()).apply();
        return Tasks.forResult(null);
    }
}
