/*
 * Hosts the app's settings as a PreferenceFragmentCompat placed in the activity's content area,
 * under a custom action-bar view. The fragment copies "1"/"0" string flags from the app's
 * preferences into switch states when it is created, and its click listeners write them back. The
 * status notification switch also starts or stops MyService and enables or disables the vibrate
 * and sound switches that depend on it. The remaining entries open other screens or a dialog.
 */
package com.obvalix.statusdownloader;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.obvalix.statusmaster.R;

public class Settings extends AppCompatActivity {

    /*Toolbar*/
    public void setupToolbar() {
        // Does nothing when the activity has no action bar. Otherwise it shows the custom toolbar
        // with the settings title, hides its logo and home icons, and shows the up arrow whose
        // android.R.id.home item onOptionsItemSelected handles.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.toolbar);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.back_arrow_black);
            actionBar.setElevation(0f);
            View customView = actionBar.getCustomView();
            TextView titleText = customView.findViewById(R.id.textViewAppTitle);
            ImageView logo = customView.findViewById(R.id.imageViewAppLogo);
            ImageView home = customView.findViewById(R.id.imageViewHome);
            titleText.setText(R.string.settings);
            logo.setVisibility(View.GONE);
            home.setVisibility(View.GONE);
        }
    }

    /*Core*/
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment replaces android.R.id.content, so no setContentView call is needed.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
        setupToolbar();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * Looked up in onCreatePreferences; these switches and languagePref are used without null
         * checks, so the settings XML must define their keys.
         */
        private SwitchPreference statusNotificationPref, vibratePref, soundPref, autoUpdatePref;
        private Preference languagePref;

        /**
         * Missing values read as "", so those switches start off. Example: sp_language "0" shows
         * English, while any other value, including "", shows Hindi. The vibrate and sound
         * switches are enabled only when the notification flag is "1", but their checked states
         * are restored either way.
         */
        private void syncPreferences() {
            String language = "" + MyUtility.getPrefs(requireActivity()).getString("sp_language", "");
            if (language.equals("0")) languagePref.setSummary("English");
            else languagePref.setSummary("Hindi");
            String checkUpdate = "" + MyUtility.getPrefs(requireActivity()).getString("sp_auto_check_update", "");
            autoUpdatePref.setChecked(checkUpdate.equals("1"));
            String notify = "" + MyUtility.getPrefs(requireActivity()).getString("sp_status_notification", "");
            if (notify.equals("1")) statusNotificationPref.setChecked(true);
            else statusNotificationPref.setChecked(false);
            vibratePref.setEnabled(notify.equals("1"));
            soundPref.setEnabled(notify.equals("1"));
            String vibrate = "" + MyUtility.getPrefs(requireActivity()).getString("sp_status_notification_vibrate", "");
            vibratePref.setChecked(vibrate.equals("1"));
            String sound = "" + MyUtility.getPrefs(requireActivity()).getString("sp_status_notification_sound", "");
            soundPref.setChecked(sound.equals("1"));
        }

        private boolean onMoreClick(Preference preference) {
            MyUtility.openContactOption(requireActivity(), "more");
            return true;
        }

        private boolean onLanguageClick(Preference preference) {
            Intent i = new Intent(requireActivity(), LanguageSelect.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
            return true;
        }

        /**
         * Runs as a click listener after the switch has already flipped, so isChecked gives the
         * new state. Turning on starts MyService only if it is not already running, as a
         * foreground service from Android 8.0 on. Turning off cancels all of this app's
         * notifications and stops the service if it is running. Returning false lets the
         * preference's default click handling continue.
         */
        private boolean onStatusNotificationChange(Preference preference) {
            if (statusNotificationPref.isChecked()) {
                Intent serviceIntent = new Intent(requireActivity(), MyService.class);
                if (!MyUtility.isServiceRunning(requireActivity(), MyService.class)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        requireActivity().startForegroundService(serviceIntent);
                    } else requireActivity().startService(serviceIntent);
                }
                MyUtility.getPrefs(requireActivity()).edit().putString("sp_status_notification", "1").apply();
                vibratePref.setEnabled(true);
                soundPref.setEnabled(true);
            } else {
                NotificationManager manager = (NotificationManager) requireActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.cancelAll();
                }
                Intent serviceIntent = new Intent(requireActivity(), MyService.class);
                if (MyUtility.isServiceRunning(requireActivity(), MyService.class)) {
                    requireActivity().stopService(serviceIntent);
                }
                MyUtility.getPrefs(requireActivity()).edit().putString("sp_status_notification", "0").apply();
                vibratePref.setEnabled(false);
                soundPref.setEnabled(false);
            }
            return false;
        }

        /**
         * Stores the switch's new state as "1" or "0"; the sound and auto-update handlers below
         * follow the same pattern with their own keys.
         */
        private boolean onVibrateChange(Preference preference) {
            if (vibratePref.isChecked()) {
                MyUtility.getPrefs(requireActivity()).edit().putString
                        ("sp_status_notification_vibrate", "1").apply();
            } else {
                MyUtility.getPrefs(requireActivity()).edit().putString
                        ("sp_status_notification_vibrate", "0").apply();
            }
            return false;
        }

        private boolean onSoundChange(Preference preference) {
            if (soundPref.isChecked()) {
                MyUtility.getPrefs(requireActivity()).edit().putString
                        ("sp_status_notification_sound", "1").apply();
            } else {
                MyUtility.getPrefs(requireActivity()).edit().putString
                        ("sp_status_notification_sound", "0").apply();
            }
            return false;
        }

        private boolean onAutoUpdateChange(Preference preference) {
            if (autoUpdatePref.isChecked()) {
                MyUtility.getPrefs(requireActivity()).edit().putString
                        ("sp_auto_check_update", "1").apply();
            } else {
                MyUtility.getPrefs(requireActivity()).edit().putString
                        ("sp_auto_check_update", "0").apply();
            }
            return false;
        }

        /**
         * Shows the check-update dialog directly, whatever the auto-update switch says.
         */
        private boolean onUpdateClick(Preference preference) {
            MyUtility.showCheckUpdateDialog(requireActivity());
            return false;
        }

        /**
         * Opens the terms screen without a transition animation; the privacy and about handlers
         * below do the same for their screens.
         */
        private boolean onTermsClick(Preference preference) {
            Intent i = new Intent(requireActivity(), TermsConditions.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
            return false;
        }

        private boolean onPrivacyClick(Preference preference) {
            Intent i = new Intent(requireActivity(), PrivacyPolicy.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
            return false;
        }

        private boolean onAboutClick(Preference preference) {
            Intent i = new Intent(requireActivity(), About.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
            return false;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);
            statusNotificationPref = findPreference("status_notification");
            vibratePref = findPreference("status_notification_vibrate");
            soundPref = findPreference("status_notification_sound");
            Preference morePref = findPreference("more");
            languagePref = findPreference("language");
            autoUpdatePref = findPreference("auto_update");
            Preference updatePref = findPreference("update");
            Preference termsPref = findPreference("terms_and_conditions");
            Preference privacyPref = findPreference("privacy_policy");
            Preference aboutPref = findPreference("about");
            // Must follow the lookups above, since it writes to those fields. Only the more,
            // update, terms, privacy and about entries are null-checked; the others are used as
            // found.
            syncPreferences();
            if (morePref != null) morePref.setOnPreferenceClickListener(this::onMoreClick);
            languagePref.setOnPreferenceClickListener(this::onLanguageClick);
            statusNotificationPref.setOnPreferenceClickListener(this::onStatusNotificationChange);
            vibratePref.setOnPreferenceClickListener(this::onVibrateChange);
            soundPref.setOnPreferenceClickListener(this::onSoundChange);
            autoUpdatePref.setOnPreferenceClickListener(this::onAutoUpdateChange);
            if (updatePref != null) updatePref.setOnPreferenceClickListener(this::onUpdateClick);
            if (termsPref != null) termsPref.setOnPreferenceClickListener(this::onTermsClick);
            if (privacyPref != null) privacyPref.setOnPreferenceClickListener(this::onPrivacyClick);
            if (aboutPref != null) aboutPref.setOnPreferenceClickListener(this::onAboutClick);
        }
    }
}
