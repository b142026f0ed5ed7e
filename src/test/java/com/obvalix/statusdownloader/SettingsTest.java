/*
 * Robolectric tests drive the Settings screen and the screens it links to (About, the two policy
 * pages, Help) through real clicks. They check the side effects: "0"/"1" string preferences,
 * started and stopped services, the next started intent and the dialogs shown. setUp seeds the
 * preferences before any activity is built, because Settings reads its switch states and language
 * from them when it is created. The helpers find the preference fragment, tap rows by key and read
 * the next started activity. The update checks wait for the dialog to change within a bounded idle
 * loop, and go offline by clearing the shadow's active network.
 */
package com.obvalix.statusdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import com.obvalix.statusmaster.R;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        // Values are strings, not booleans. Language index "0", auto update on, status
        // notification off (so its vibrate and sound rows start disabled), vibrate and sound on.
        TestSupport.prefs().edit().putString("sp_language", "0").putString("sp_auto_check_update", "1")
                .putString("sp_status_notification", "0").putString("sp_status_notification_vibrate", "1")
                .putString("sp_status_notification_sound", "1").apply();
    }

    /**
     * Returns null when the key was never written, so an assertion can tell a missing key from a
     * stored "0".
     */
    private static String sp(String key) {
        return TestSupport.prefs().getString(key, null);
    }

    private static PreferenceFragmentCompat settings(Settings a) {
        // Settings hosts its preference fragment in the content frame; any other fragment type
        // there makes this cast throw ClassCastException.
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** A tap on the preference's row. */
    private static void tap(PreferenceFragmentCompat f, String key) {
        // performClick goes through the preference's own click path, so a SwitchPreference flips
        // and its change listeners run as on a real tap; an unknown key gives null and a
        // NullPointerException.
        f.findPreference(key).performClick();
    }

    private static String next(AppCompatActivity a) {
        // Consumes the queued start, so each call sees the next one; it throws
        // NullPointerException if nothing was started.
        Intent i = shadowOf(a).getNextStartedActivity();
        // Explicit intents give the target class name; implicit ones such as the market and web
        // links give their data string instead.
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString();
    }

    /**
     * Depth-first search of the view tree that returns the first TextView whose text equals the
     * given string exactly, or null if none matches.
     */
    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void statusNotificationSwitchStartsAndStopsTheService() {
        Settings a = Robolectric.buildActivity(Settings.class).setup().get();
        PreferenceFragmentCompat f = settings(a);
        SwitchPreference vibrate = f.findPreference("status_notification_vibrate");
        // setUp left sp_status_notification at "0", so the dependent switch starts disabled.
        assertFalse(vibrate.isEnabled());

        // The first tap turns the notification on: the service starts, "1" is stored and both
        // dependent switches become enabled.
        tap(f, "status_notification");
        Intent started = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        assertEquals("1", sp("sp_status_notification"));
        assertTrue(vibrate.isEnabled());
        assertTrue(((SwitchPreference) f.findPreference("status_notification_sound")).isEnabled());
        // Creating the service from the intent Settings started makes it go foreground with
        // notification id 1.
        MyService service = Robolectric.buildService(MyService.class, started).create().get();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());

        // Running, with its notification up: off stops it and cancels the notification.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(a, MyService.class);
        // Listing MyService in the shadow ActivityManager lets the off tap see a running service.
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel is needed before posting on API 26 and later; notification 2 is posted so that
        // the cancel on the off tap can be observed.
        nm.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_LOW));
        nm.notify(2, new Notification.Builder(a, "c").setSmallIcon(R.mipmap.app_icon).build());
        tap(f, "status_notification");
        assertEquals(MyService.class.getName(), shadowOf(TestSupport.app()).getNextStoppedService().getComponent().getClassName());
        // Zero active notifications: the off tap cancelled all of them, including id 2.
        assertEquals(0, shadowOf(nm).size());
        assertEquals("0", sp("sp_status_notification"));
        assertFalse(vibrate.isEnabled());
    }

    @Test
    public void switchesStoreTheirValueAndRowsOpenWhatTheyName() {
        // With the notification on, the vibrate and sound rows are enabled and respond to taps.
        TestSupport.prefs().edit().putString("sp_status_notification", "1").apply();
        Settings a = Robolectric.buildActivity(Settings.class).setup().get();
        // The title lives in the action bar's custom view, not in the default title.
        TextView title = a.getSupportActionBar().getCustomView().findViewById(R.id.textViewAppTitle);
        assertEquals(a.getString(R.string.settings), title.getText().toString());
        PreferenceFragmentCompat f = settings(a);
        // Each pair is a preference key and the string key it writes. All start at "1" from setUp,
        // so one tap stores "0" and a second tap stores "1" again.
        String[][] switches = {{"status_notification_vibrate", "sp_status_notification_vibrate"},
                {"status_notification_sound", "sp_status_notification_sound"}, {"auto_update", "sp_auto_check_update"}};
        for (String[] s : switches) {
            assertTrue(((SwitchPreference) f.findPreference(s[0])).isChecked());
            tap(f, s[0]);
            assertEquals("0", sp(s[1]));
            tap(f, s[0]);
            assertEquals("1", sp(s[1]));
        }
        Preference language = f.findPreference("language");
        // Language index "0" from setUp shows as English.
        assertEquals("English", language.getSummary().toString());
        tap(f, "language");
        assertEquals(LanguageSelect.class.getName(), next(a));
        tap(f, "more");
        // Each call to next consumes one start, so every row's target is checked in order.
        assertEquals("market://search?q=pub:" + a.getString(R.string.app_developer), next(a));
        tap(f, "terms_and_conditions");
        assertEquals(TermsConditions.class.getName(), next(a));
        tap(f, "privacy_policy");
        assertEquals(PrivacyPolicy.class.getName(), next(a));
        tap(f, "about");
        assertEquals(About.class.getName(), next(a));

        TestSupport.prefs().edit().putString("sp_language", "1").apply();
        // The summary is read when the activity is created, so a new activity is needed to see
        // index "1" shown as Hindi.
        Settings b = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals("Hindi", settings(b).findPreference("language").getSummary().toString());
    }

    @Test
    public void checkForUpdateShowsNoUpdateOrTheUpdateDialog() throws Exception {
        Settings a = Robolectric.buildActivity(Settings.class).setup().get();
        // An installed version of 1.0 equals the version the check reports, so the answer is that
        // no update is available.
        MainActivityTest.setVersionName("1.0");
        tap(settings(a), "update");
        // The dialog up right after the tap is the checking spinner; the wait lasts until a
        // different dialog replaces it, for up to 20 s.
        Dialog checking = ShadowDialog.getLatestDialog();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != checking, 20000);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.textViewMessage);
        assertEquals(a.getString(R.string.no_update_is_available), message.getText().toString());

        // 0.9 is older than the reported 1.0, so the update dialog appears instead.
        MainActivityTest.setVersionName("0.9");
        tap(settings(a), "update");
        Dialog checking2 = ShadowDialog.getLatestDialog();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != checking2, 20000);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("(v1.0)", ((TextView) update.findViewById(R.id.textViewVersionName)).getText().toString());
        // On this manual check the update dialog hides its disable-auto-update checkbox.
        assertEquals(View.GONE, update.findViewById(R.id.checkBoxDisableAutoUpdate).getVisibility());

        // An empty answer closes the spinner and asks to check the connection.
        try (QuotesSupport.Canned server = QuotesSupport.answer(200, "{\"jsonResult\":[]}")) {
            // Inside the try the check gets the canned 200 reply with an empty jsonResult array.
            tap(settings(a), "update");
            Dialog checking3 = ShadowDialog.getLatestDialog();
            TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != checking3, 20000);
            // The spinner must be dismissed and not merely covered by the new dialog.
            assertFalse(checking3.isShowing());
            TextView failed = ShadowDialog.getLatestDialog().findViewById(R.id.textViewMessage);
            assertEquals(a.getString(R.string.check_connections), failed.getText().toString());
        }

        // A null active network makes the device offline.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(settings(a), "update");
        // Read straight after the tap with no idle: the offline message appears at once.
        TextView offline = ShadowDialog.getLatestDialog().findViewById(R.id.textViewMessage);
        assertEquals(a.getString(R.string.check_connections), offline.getText().toString());
    }

    @Test
    public void aboutShowsTheVersionAndSendsItsIntents() {
        MainActivityTest.setVersionName("1.0");
        About a = Robolectric.buildActivity(About.class).setup().get();
        // The version name is shown with a "v" prefix.
        assertEquals("v1.0", ((TextView) a.findViewById(R.id.textViewVersionName)).getText().toString());
        a.findViewById(R.id.buttonRateUs).performClick();
        assertEquals("market://details?id=" + a.getPackageName(), next(a));
        a.findViewById(R.id.buttonMoreApps).performClick();
        assertEquals("market://search?q=pub:" + a.getString(R.string.app_developer), next(a));
        a.findViewById(R.id.textViewSite).performClick();
        assertEquals("http://" + a.getString(R.string.website_url), next(a));
        a.findViewById(R.id.textViewEmailId).performClick();
        // The email row wraps its mailto intent in a chooser, so the address is read from the
        // inner EXTRA_INTENT.
        Intent email = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, email.getAction());
        assertEquals(Uri.parse("mailto:" + a.getString(R.string.email_address)),
                email.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData());
    }

    @Test
    public void policyPagesLoadOnlineAndShowReloadOffline() {
        Class<?>[] screens = {PrivacyPolicy.class, TermsConditions.class};
        // Expected page address for each screen, by index.
        String[] urls = {"https://app.example/privacy-policy-app", "https://www.app-site.example/terms-and-conditions-app"};
        for (int i = 0; i < 2; i++) {
            @SuppressWarnings("unchecked")
            AppCompatActivity a = Robolectric.buildActivity((Class<AppCompatActivity>) screens[i]).setup().get();
            assertEquals(urls[i], shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
            assertEquals(View.GONE, a.findViewById(R.id.linearLayoutReload).getVisibility());
        }
        ConnectivityManager cm = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Cutting the network on the application's manager applies to both screens built below.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int i = 0; i < 2; i++) {
            @SuppressWarnings("unchecked")
            AppCompatActivity a = Robolectric.buildActivity((Class<AppCompatActivity>) screens[i]).setup().get();
            // Offline, the WebView never loads anything and the reload row is shown instead.
            assertNull(shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
            assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutReload).getVisibility());
        }
    }

    @Test
    public void helpShowsTheHelpTextInTheAppFont() {
        Help a = Robolectric.buildActivity(Help.class).setup().get();
        // Searches the whole decor view, because the help text's place in the layout is not fixed
        // by the test.
        assertTrue(findText(a.getWindow().getDecorView(), a.getString(R.string.help_message)) != null);
        // MyCustomFont, the app's Application, put the bundled font in the default typeface slots.
        assertEquals("fonts/nunito_regular.ttf", shadowOf(Typeface.DEFAULT).getFontDescription().getFamilyName());
        assertEquals("fonts/nunito_regular.ttf", shadowOf(Typeface.SANS_SERIF).getFontDescription().getFamilyName());
    }
}
