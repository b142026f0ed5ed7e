/*
 * Runs the launch flow. Each onStart seeds missing preference defaults and works out and stores
 * the status folder path. It then shows a start button after a delay on the first run, or goes
 * straight to the permission check. With storage permission it creates the download folder, waits
 * once for the first login, and opens either language selection or the main screen; without
 * permission, GrantPermission is opened. The shared Handler carries both delayed steps, so onStop
 * cancels them. Because onStart repeats the whole chain, coming back to this screen, for example
 * from GrantPermission, runs it again.
 */
package com.obvalix.statusdownloader;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvalix.statusmaster.R;
import com.bumptech.glide.Glide;

import java.io.File;

@SuppressLint("CustomSplashScreen")
public class SplashScreen extends AppCompatActivity
{
    /**
     * The shown code switches these two views in turn, the dots while work is pending and the
     * button once it is ready, and never shows both at the same time.
     */
    private Button startButton;
    private ImageView loadingDots;
    // Holds the delayed start button and navigation, so onStop can drop them before a later
    // onStart posts them again.
    private final Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        startButton = findViewById(R.id.buttonStart);
        loadingDots = findViewById(R.id.imageViewLoadingDots);
        startButton.setOnClickListener(view -> onStartClicked(view));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start resets the screen to the loading state and keeps the button hidden until
        // showStartButtonDelayed fires.
        loadingDots.setVisibility(View.VISIBLE);
        Glide.with(SplashScreen.this).load(R.drawable.loading_dots_green).into(loadingDots);
        startButton.setVisibility(View.INVISIBLE);

        // Each block below writes a default only when the key is missing or empty. Keys seeded
        // with an empty string stay empty, so they are written again on every start and still read
        // as unset by later length checks.
        String sp_login = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_login", "");
        if(sp_login.length() == 0)
            MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_login", "0").apply();

        String sp_permission = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_permission", "");
        if(sp_permission.length() == 0)
            MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_permission", "Allow").apply();

        // sp_splash_screen stays empty until the start button is tapped, and saveWhatsAppPath
        // reads it to choose between the first-run button and the direct permission check.
        String sp_splash_screen = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_splash_screen", "");
        if(sp_splash_screen.length() == 0)
            MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_splash_screen", "").apply();

        String sp_auto_check_update = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_auto_check_update", "");
        if(sp_auto_check_update.length() == 0)
            MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_auto_check_update", "1").apply();

        String sp_rate_us = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_rate_us", "");
        if(sp_rate_us.length() == 0)
            MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_rate_us", "").apply();

        // sp_sort feeds the sort popup in Status, which ticks Oldest for any value other than
        // Newest.
        String sp_sort = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_sort", "");
        if(sp_sort.length() == 0)
            MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_sort", "Newest").apply();

        String sp_status_message_close = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_status_message_close", "");
        if(sp_status_message_close.length() == 0)
            MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_status_message_close", "").apply();

        String sp_status_notification = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_status_notification", "");
        if(sp_status_notification.length() == 0)
            MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_status_notification", "0").apply();

        String sp_status_notification_vibrate = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_status_notification_vibrate", "");
        if(sp_status_notification_vibrate.length() == 0)
            MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_status_notification_vibrate", "1").apply();

        String sp_status_notification_sound = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_status_notification_sound", "");
        if(sp_status_notification_sound.length() == 0)
            MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_status_notification_sound", "1").apply();

        String sp_notification_count = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_notification_count", "");
        if(sp_notification_count.length() == 0)
            MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_notification_count", "0").apply();

        String sp_fcm_updates = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_fcm_updates", "");
        if(sp_fcm_updates.length() == 0)
            MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_fcm_updates", "0").apply();

        String sp_ad_network = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_ad_network", "");
        if(sp_ad_network.length() == 0)
            MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_ad_network", "AdMob").apply();

        String sp_whatsapp_message_close = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_whatsapp_message_close", "");
        if(sp_whatsapp_message_close.length() == 0)
            MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_whatsapp_message_close", "0").apply();

        String sp_whatsapp_message_path_close = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_whatsapp_message_path_close", "");
        if(sp_whatsapp_message_path_close.length() == 0)
            MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_whatsapp_message_path_close", "0").apply();

        // While sp_language is empty, openNextActivity sends the user to LanguageSelect instead of
        // MainActivity.
        String sp_language = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_language", "");
        if(sp_language.length() == 0)
            MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_language", "").apply();

        String sp_first_time = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_first_time", "");
        if(sp_first_time.length() == 0)
            MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_first_time", "0").apply();

        // Detection runs only when no path is stored and the device is below API 30. The regular
        // package is checked before the business one, so with both installed the regular path
        // wins. With neither installed, or on API 30 and up with nothing stored, the empty string
        // is saved.
        String whatsAppPath = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_whatsApp_path", "");
        if((whatsAppPath.length() == 0) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R))
        {
            if(MyUtility.isPackageInstalled(SplashScreen.this, getString(R.string.whatsApp_package_name).toLowerCase()))
                whatsAppPath = MyUtility.getWhatsAppMediaPath("whatsapp").concat("WhatsApp/Media/.Statuses");
            else if(MyUtility.isPackageInstalled(SplashScreen.this, getString(R.string.whatsApp_business_package_name).toLowerCase()))
                whatsAppPath = MyUtility.getWhatsAppMediaPath("whatsapp_business").concat("WhatsApp Business/Media/.Statuses");
        }
        // Saving also decides the next step, so this call has to stay last in onStart, after all
        // defaults are written.
        saveWhatsAppPath(whatsAppPath);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops any pending start button or login wait. The next onStart begins the chain again,
        // and sp_login stays "0" if the login wait was cut short.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The start button appears 3000 ms after this call. The handler is made with the activity,
     * on the main thread, so it posts there.
     */
    public void showStartButtonDelayed()
    {
        handler.postDelayed(() -> {
            showStartButton();
        }, 3000);
    }

    /**
     * This sets the label that onStartClicked compares against, so a tap only proceeds once this
     * has run.
     */
    private void showStartButton() {
        loadingDots.setVisibility(View.INVISIBLE);
        startButton.setText(getString(R.string.start));
        startButton.setVisibility(View.VISIBLE);
    }

    private void onStartClicked(View view) {
        // The label check separates a ready button from any other text; with another label the tap
        // restarts the app instead of continuing.
        if(startButton.getText().toString().equals(getString(R.string.start)))
        {
            loadingDots.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.INVISIBLE);
            // Marking the splash as seen makes later starts skip the button and go straight to
            // checkPermissionAndSetup.
            MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_splash_screen", "1").apply();
            checkPermissionAndSetup();
        }
        else
        {
            MyUtility.restartApp(SplashScreen.this);
        }
    }

    /**
     * Without permission, GrantPermission opens on top and this activity is not finished. When
     * this screen becomes visible again, onStart repeats the checks.
     */
    public void checkPermissionAndSetup() {
        if(MyUtility.hasStoragePermission(SplashScreen.this))
            createDownloadFolders();
        else
        {
            Intent intent = new Intent(SplashScreen.this, GrantPermission.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    public void createDownloadFolders()
    {
        // Each path joins the storage root with exactly one separator: a root of /root/ and a root
        // of /root both give /root/Status Master. The Quotes and Facts paths end with a slash; the
        // main path does not.
        String path = MyUtility.getStorageRootPath().endsWith(File.separator) ?
            MyUtility.getStorageRootPath() + "Status Master" :
            MyUtility.getStorageRootPath() + File.separator + "Status Master";

        String pathQuotes = MyUtility.getStorageRootPath().endsWith(File.separator) ?
            MyUtility.getStorageRootPath() + "Status Master/Quotes/" :
            MyUtility.getStorageRootPath() + File.separator + "Status Master/Quotes/";

        String pathFacts = MyUtility.getStorageRootPath().endsWith(File.separator) ?
            MyUtility.getStorageRootPath() + "Status Master/Facts/" :
            MyUtility.getStorageRootPath() + File.separator + "Status Master/Facts/";

        // The paths are stored before the folder exists, so they are saved even if mkdirs fails.
        MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_download_path", "" + path).apply();
        MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_download_quotes_path", "" + pathQuotes).apply();
        MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_download_facts_path", "" + pathFacts).apply();

        File statusmaster_folder = new File("" + path);

        if(!statusmaster_folder.exists())
        {
            try {
                // mkdirs also creates missing parent folders, but not the Quotes or Facts
                // subfolders. A false result restarts the app.
                if (statusmaster_folder.mkdirs())
                {
                    // directory is created;
                    checkLoginAndNavigate();
                }
                else
                {
                    MyUtility.restartApp(SplashScreen.this);
                }
            } catch (Exception e) {
                // An exception is only printed, so neither navigation nor a restart follows.
                e.printStackTrace();
            }
        }
        else
        {
            // directory already exist
            checkLoginAndNavigate();
        }
    }

    /**
     * sp_login is "0" until markLoggedIn runs, so the first pass waits 3000 ms on the shared
     * handler before moving on. Later passes open the next screen at once.
     */
    public void checkLoginAndNavigate() {
        String sp_login = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_login", "");
        if(sp_login.equals("0"))
        {
            // login is not done yet
            handler.postDelayed(() -> {
                markLoggedIn();
            }, 3000);
        }
        else
        {
            openNextActivity();
        }
    }

    /**
     * Login is recorded before leaving, so a later launch takes the direct branch of
     * checkLoginAndNavigate.
     */
    private void markLoggedIn() {
        MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_login", "1").apply();
        openNextActivity();
    }

    /**
     * An empty sp_language routes to LanguageSelect, and any other value to MainActivity. finish
     * removes this screen so back does not return to it.
     */
    public void openNextActivity()
    {
        String language = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_language", "");
        Intent intent;
        if(language.length() == 0)
            intent = new Intent(SplashScreen.this, LanguageSelect.class);
        else
            intent = new Intent(SplashScreen.this, MainActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    /**
     * The path is saved first, even when empty. Then an empty sp_splash_screen, meaning start was
     * never tapped, leads to the delayed start button; any other value leads to the permission
     * check.
     */
    public void saveWhatsAppPath(String whatsAppPath)
    {
        MyUtility.getPrefs(SplashScreen.this).edit().putString("sp_whatsApp_path", whatsAppPath).apply();

        String sp_splash_screen = "" + MyUtility.getPrefs(SplashScreen.this).getString("sp_splash_screen", "");
        if(sp_splash_screen.length() == 0)
            showStartButtonDelayed();
        else
            checkPermissionAndSetup();
    }
}
