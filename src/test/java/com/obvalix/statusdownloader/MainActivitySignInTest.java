/*
 * Checks the drawer's login and logout button on MainActivity. Signing in through AppStart.signIn
 * has to store a token, show the profile block and load the photo, and the same button then signs
 * out and clears the stored user. With no active network, a click opens the "check connections"
 * dialog and no sign-in screen.
 */
package com.obvalix.statusdownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.firebase.auth.FirebaseAuth;
import com.obvalix.statusmaster.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivitySignInTest {

    @Test
    public void loginSyncsUserAndLogoutClearsIt() throws Exception {
        AppStart.seed();
        MainActivity main = AppStart.main();
        TextView button = main.findViewById(R.id.buttonLoginLogout);
        assertEquals("Login", button.getText().toString());
        // nanoTime makes the address new on every run, so each sign-in uses its own account.
        String email = "reader" + System.nanoTime() + "@example.com";

        AppStart.signIn(main, "Asha Reader", email);
        assertFalse(TestSupport.prefs().getString("sp_firebase_token", "").isEmpty());
        assertEquals("Logout", button.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayoutProfile).getVisibility());
        assertEquals("Asha Reader", ((TextView) main.findViewById(R.id.textViewName)).getText().toString());
        assertEquals(email, ((TextView) main.findViewById(R.id.textViewEmailId)).getText().toString());
        ImageView photo = main.findViewById(R.id.imageViewPhotoId);
        // The profile photo loads in the background, so the test waits for a drawable to appear.
        TestSupport.idleUntil(() -> photo.getDrawable() != null, 60000);

        // The same button now logs out, and the auth user is null afterwards.
        button.performClick();
        TestSupport.settle(200);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The default "x" tells a missing key apart from the empty string that logout must store.
        assertEquals("", TestSupport.prefs().getString("sp_user_id", "x"));
        assertEquals("Login", button.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.linearLayoutProfile).getVisibility());
    }

    @Test
    public void loginOfflineShowsNoConnectionDialog() throws Exception {
        AppStart.seed();
        MainActivity main = AppStart.main();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.buttonLoginLogout).performClick();
        // No activity is started for a result, so the sign-in flow never begins.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.textViewMessage);
        assertEquals(main.getString(R.string.check_connections), message.getText().toString());
    }
}
