/*
 * Runs the storage permission screen that the splash Start button opens on a device without media
 * access. The @Before step starts SplashScreen, waits out its delay and presses Start.
 * openedScreen then rebuilds GrantPermission from the intent that splash fired. The tests feed
 * permission results into that screen by hand and check the "sp_first_time" flag, the texts of the
 * message and button, and whether the screen finishes or sends the user to system settings.
 */
package com.obvalix.statusdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;
import com.android.externalstorage.ExternalStorageProvider;
import com.obvalix.statusmaster.R;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GrantPermissionTest {
    /**
     * Both media permissions, in the order the screen must request them, with matching all-granted
     * and all-denied result arrays for onRequestPermissionsResult.
     */
    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    private ActivityController<SplashScreen> splash;

    /** First run on a device whose user has not allowed storage yet: Start opens GrantPermission. */
    @Before
    public void startWithoutPermission() throws Exception {
        // Registers the external storage documents provider under its authority before the splash
        // screen runs.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, "com.android.externalstorage.documents");
        splash = Robolectric.buildActivity(SplashScreen.class).setup();
        TestSupport.settle(3500);
        splash.get().findViewById(R.id.buttonStart).performClick();
    }

    private ActivityController<GrantPermission> openedScreen() {
        // Fails unless splash's last started intent targets GrantPermission, then sets up that
        // screen with the same intent.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(GrantPermission.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(GrantPermission.class, next).setup();
    }

    private static String text(GrantPermission a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void grantReturnsToSplashWhichGoesOn() throws Exception {
        GrantPermission a = openedScreen().get();
        assertEquals(a.getString(R.string.grant_permission_message), text(a, R.id.textViewMessage));
        assertEquals(a.getString(R.string.grant_permission_allow), text(a, R.id.buttonGrant));
        a.findViewById(R.id.buttonGrant).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(MEDIA, req.requestedPermissions);

        // The app is marked as holding the permissions before the result arrives, so any check the
        // screen makes agrees with GRANTED.
        shadowOf(TestSupport.app()).grantPermissions(MEDIA);
        a.onRequestPermissionsResult(req.requestCode, MEDIA, GRANTED);
        assertEquals("0", TestSupport.prefs().getString("sp_first_time", ""));
        assertTrue(a.isFinishing());

        // Back on the splash screen: onStart checks again, makes the download folders and opens LanguageSelect.
        splash.pause().stop().restart().start().resume();
        TestSupport.settle(3500);
        // The download path stored in preferences must now exist as a directory.
        assertTrue(new File(TestSupport.prefs().getString("sp_download_path", "")).isDirectory());
        assertEquals(LanguageSelect.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void denyAsksAgainThenSendsToSettings() throws Exception {
        ActivityController<GrantPermission> c = openedScreen();
        GrantPermission a = c.get();
        a.findViewById(R.id.buttonGrant).performClick();
        ShadowActivity.PermissionsRequest first = shadowOf(a).getLastRequestedPermission();
        // The first request code is reused for both later results, as the screen only looks at
        // what it receives.
        int code = first.requestCode;

        // Denied once: the system may still ask, so the screen asks again.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true);
        a.onRequestPermissionsResult(code, MEDIA, DENIED);
        assertEquals("1", TestSupport.prefs().getString("sp_first_time", ""));
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.grant_permission_allow), text(a, R.id.buttonGrant));
        a.findViewById(R.id.buttonGrant).performClick();
        // A different request object shows that the second click really asked again, for the same
        // two permissions.
        assertNotSame(first, shadowOf(a).getLastRequestedPermission());
        assertArrayEquals(MEDIA, shadowOf(a).getLastRequestedPermission().requestedPermissions);

        // Denied for good: no request can show, the button opens the app's system settings.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, false);
        a.onRequestPermissionsResult(code, MEDIA, DENIED);
        assertEquals(a.getString(R.string.grant_permission_denied), text(a, R.id.textViewMessage));
        assertEquals(a.getString(R.string.grant_permission_open_settings), ((Button) a.findViewById(R.id.buttonGrant)).getText().toString());
        a.findViewById(R.id.buttonGrant).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + a.getPackageName(), settings.getData().toString());
        assertFalse(a.isFinishing());

        // Allowed there: back on this screen, it closes.
        shadowOf(TestSupport.app()).grantPermissions(MEDIA);
        // Stopping and resuming stands in for coming back from settings; the screen checks the
        // permission again and closes now that it is held.
        c.pause().stop().restart().start().resume();
        assertTrue(a.isFinishing());
    }
}
