// Stand-in for FirebaseUI Auth (com.firebase.ui.auth.AuthUI): the sign-in intent opens the stand-in SignInActivity;
// providers, theme, logo and links are accepted and not used.
package com.firebase.ui.auth;

import android.app.AppGlobals;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {

    private static final AuthUI instance = new AuthUI();

    public static AuthUI getInstance() {
        return instance;
    }

    public Task<Void> signOut(Context context) {
        // Signs out of FirebaseAuth only, returning a finished task; FirebaseUI also signs out of
        // identity providers and finishes later.
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class SignInIntentBuilder {

        /**
         * Setters discard their arguments, which FirebaseUI applies to its sign-in screen.
         */
        public SignInIntentBuilder setTheme(int theme) {
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            return this;
        }

        // The application is taken from AppGlobals, since the builder is given no Context.
        public Intent build() {
            return new Intent(AppGlobals.getInitialApplication(), SignInActivity.class);
        }
    }

    public static class IdpConfig {

        public static class Builder {

            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static class EmailBuilder extends Builder {
        }

        public static class GoogleBuilder extends Builder {
        }

        public static class FacebookBuilder extends Builder {
        }

        public static class TwitterBuilder extends Builder {
        }
    }
}
