/*
 * Exercises MainActivity's bottom tabs, drawer menu, language and notification icons, update
 * banner and dialog, and the allow-notifications banner. @Before gives every test the same device
 * set-up and preference baseline: English, auto update check on, no pushed update, first run
 * finished. Each test starts a new activity, acts on views and checks started intents, dialogs and
 * preferences. Work the activity posts to the main looper is run by idling it. Network-driven
 * states are waited for with TestSupport.idleUntil.
 */
package com.obvalix.statusdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import com.obvalix.statusmaster.R;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.device();
        // Preference values are strings: "0" means English and off for the flags, while "1" turns
        // the automatic update check on.
        TestSupport.prefs().edit().putString("sp_language", "0").putString("sp_auto_check_update", "1")
                .putString("sp_fcm_updates", "0").putString("sp_notification_count", "0").putString("sp_first_time", "0")
                .putString("sp_status_notification", "0").putString("sp_whatsapp_message_close", "0").apply();
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String sp(String key) {
        return TestSupport.prefs().getString(key, null);
    }

    private static Intent next(MainActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Builds the row's view from the menu adapter and clicks it at that position, then drains the
     * main looper so the click's posted work runs before the caller checks.
     */
    private static void menu(MainActivity a, int position) {
        ListView lv = a.findViewById(R.id.listViewMenu);
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Changes the installed package's versionName in place, which is what the update check
     * compares against the server's version.
     */
    static void setVersionName(String v) {
        shadowOf(TestSupport.app().getPackageManager()).getInternalMutablePackageInfo(TestSupport.app().getPackageName()).versionName = v;
    }

    @Test
    public void bottomTabsShowTheirFragmentAndTitle() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        TextView title = a.findViewById(R.id.textViewAppTitle);
        // Each row holds the tab's navigation id, its expected title and the tag of the one
        // fragment that should be visible; home is last, so the loop ends back on tab 1.
        int[][] tabs = {{R.id.navigation_quotes, R.string.quotes, 2}, {R.id.navigation_facts, R.string.facts, 3},
                {R.id.navigation_downloads, R.string.downloads, 4}, {R.id.navigation_home, R.string.app_name, 1}};
        for (int[] t : tabs) {
            a.findViewById(t[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(a.getString(t[1]), title.getText().toString());
            for (int tag = 1; tag <= 4; tag++) {
                // Exactly the fragment tagged t[2] is shown and the other three tags are hidden.
                assertEquals(tag == t[2], !a.getSupportFragmentManager().findFragmentByTag("" + tag).isHidden());
            }
        }
        // Recreated (rotation): the four restored tabs are taken back, not joined by four more.
        MainActivity b = c.recreate().get();
        b.findViewById(R.id.navigation_facts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tags are listed sorted with the visible one starred; after recreation there must be
        // exactly the four tagged fragments, with facts (3) shown.
        assertEquals("1,2,3*,4", b.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getTag() != null && f.getTag().matches("[1-4]"))
                .map(f -> f.isHidden() ? f.getTag() : f.getTag() + "*").sorted().collect(Collectors.joining(",")));
    }

    @Test
    public void drawerMenuItemsDoWhatTheyName() {
        // With both WhatsApp packages installed, the share dialog shows both WhatsApp buttons.
        TestSupport.install("com.whatsapp");
        TestSupport.install("com.whatsapp.w4b");
        MainActivity a = start();
        DrawerLayout drawer = a.findViewById(R.id.drawerLayout);
        a.findViewById(R.id.imageViewHome).performClick();
        // The drawer slides on drawn frames; the host draws none, so its frames are stepped here.
        for (int i = 0; i < 40 && !drawer.isDrawerOpen(Gravity.START); i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        // Position 0 is share. Its email button sends ACTION_SENDTO with the app's subject.
        menu(a, 0);
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.buttonEmail).performClick();
        Intent email = next(a);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(a.getString(R.string.subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        String[] packages = {"com.whatsapp", "com.whatsapp.w4b"};
        int[] buttons = {R.id.buttonWhatsApp, R.id.buttonWhatsAppBusiness};
        // The dialog is opened again for each button. Each send goes to its own package, and the
        // text carries the app's store link.
        for (int i = 0; i < 2; i++) {
            menu(a, 0);
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals(View.VISIBLE, d.findViewById(buttons[i]).getVisibility());
            d.findViewById(buttons[i]).performClick();
            Intent send = next(a);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(packages[i], send.getPackage());
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + a.getPackageName()));
        }

        // Positions 1 to 5: the store page, a chooser around a mailto to the app's address, the
        // app's own Settings screen (not android.provider.Settings), Help, and an exit
        // confirmation dialog.
        menu(a, 1);
        assertEquals(Uri.parse("market://details?id=" + a.getPackageName()), next(a).getData());
        menu(a, 2);
        Intent feedback = next(a);
        assertEquals(Intent.ACTION_CHOOSER, feedback.getAction());
        assertEquals("mailto:" + a.getString(R.string.email_address),
                feedback.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());
        menu(a, 3);
        assertEquals(Settings.class.getName(), next(a).getComponent().getClassName());
        menu(a, 4);
        assertEquals(Help.class.getName(), next(a).getComponent().getClassName());
        menu(a, 5);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.textViewMessage);
        assertEquals(a.getString(R.string.exit_message), message.getText().toString());
    }

    @Test
    public void languageIconFlipsTheLanguageAndBellClearsTheFlags() {
        // Both new-content flags are set, and the bell must open Notifications and reset them to
        // "0".
        TestSupport.prefs().edit().putString("sp_fcm_quotes", "1").putString("sp_fcm_facts", "1").apply();
        MainActivity a = start();
        a.findViewById(R.id.imageViewNotifications).performClick();
        assertEquals(Notifications.class.getName(), next(a).getComponent().getClassName());
        assertEquals("0", sp("sp_fcm_quotes"));
        assertEquals("0", sp("sp_fcm_facts"));

        android.widget.ImageView language = a.findViewById(R.id.imageViewLanguage);
        assertEquals(R.mipmap.english_language, shadowOf(language.getDrawable()).getCreatedFromResId());
        // The click flips the stored language from "0" to "1" and swaps the icon, then restarts
        // MainActivity and finishes this one.
        language.performClick();
        assertEquals("1", sp("sp_language"));
        assertEquals(R.mipmap.hindi_language, shadowOf(language.getDrawable()).getCreatedFromResId());
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        // A fresh activity reads "1", so the same click flips it back to "0".
        MainActivity b = start();
        b.findViewById(R.id.imageViewLanguage).performClick();
        assertEquals("0", sp("sp_language"));
    }

    @Test
    public void updateBannerOpensTheDialogAndDisablingStopsTheCheck() throws Exception {
        // The installed 0.9 is older than the server's 1.0, so the banner shows once the check
        // returns.
        setVersionName("0.9");
        MainActivity a = start();
        View banner = a.findViewById(R.id.linearLayoutUpdate);
        TestSupport.idleUntil(() -> banner.getVisibility() == View.VISIBLE, 20000);
        a.findViewById(R.id.buttonView).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog shows the server version in parentheses and its description as a bulleted
        // line ending in a newline.
        assertEquals("(v1.0)", ((TextView) d.findViewById(R.id.textViewVersionName)).getText().toString());
        assertEquals("\u25cf\tVersion 1.0: new quotes and facts, and fixes.\n",
                ((TextView) d.findViewById(R.id.textViewWhatsNewDescription)).getText().toString());
        View box = d.findViewById(R.id.checkBoxDisableAutoUpdate);
        assertEquals(View.VISIBLE, box.getVisibility());
        // Ticking the box turns the automatic check off by storing "0". Later then hides the
        // banner.
        box.performClick();
        assertEquals("0", sp("sp_auto_check_update"));
        d.findViewById(R.id.buttonLater).performClick();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void sameVersionLeavesTheBannerHiddenAndAPushedUpdateShowsItsDialog() throws Exception {
        setVersionName("1.0");
        // A pushed update stored as JSON opens its dialog at start. The description is split on
        // ';' into bullet lines, so "Faster;Fixes" gives two, and the stored value is reset to "0"
        // once read.
        TestSupport.prefs().edit().putString("sp_fcm_updates", "{\"jsonResult\":[{\"version\":\"1.1\",\"description\":\"Faster;Fixes\"}]}").apply();
        MainActivity a = start();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("(v1.1)", ((TextView) d.findViewById(R.id.textViewVersionName)).getText().toString());
        assertEquals("\u25cf\tFaster\n\u25cf\tFixes\n", ((TextView) d.findViewById(R.id.textViewWhatsNewDescription)).getText().toString());
        assertEquals("0", sp("sp_fcm_updates"));
        // The private updateList is read by reflection to wait until the server check has filled
        // it. Only then does the hidden banner show that an equal version is not offered.
        Field f = MainActivity.class.getDeclaredField("updateList");
        f.setAccessible(true);
        TestSupport.idleUntil(() -> {
            try {
                return !((List<?>) f.get(a)).isEmpty();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 20000);
        assertEquals(View.GONE, a.findViewById(R.id.linearLayoutUpdate).getVisibility());
    }

    @Test
    public void allowNotificationsBanner() {
        MainActivity a = start();
        View banner = a.findViewById(R.id.linearLayoutAllowNotifications);
        // With the baseline preferences and no notification permission held, the banner is visible
        // at start.
        assertEquals(View.VISIBLE, banner.getVisibility());
        a.findViewById(R.id.buttonAllow).performClick();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        // Request code 1 with a denial stores "1" in sp_first_time.
        a.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("1", sp("sp_first_time"));
        // Denied once and no rationale: the sheet points to the app's notification settings.
        a.findViewById(R.id.buttonAllow).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonGrant).performClick();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, next(a).getAction());
        // A granted result resets sp_first_time to "0".
        a.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("0", sp("sp_first_time"));

        a.findViewById(R.id.imageViewCloseAllowNotifications).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        // Once the permission is held, a new activity starts with the banner hidden.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity b = start();
        assertEquals(View.GONE, b.findViewById(R.id.linearLayoutAllowNotifications).getVisibility());
    }
}
