/*
 * Drives every activity the manifest declares through Robolectric and checks that each one ends up
 * resumed, not finishing, and with a non-empty content view. The first-run path goes through
 * SplashScreen and its start button. After that, the shared preferences, one downloaded photo and
 * video, and a signed-in user are prepared so that later screens have data to show. The loop reads
 * the declared activities from the package manager and sets the prefs or extras each screen
 * expects before building it. It calls TestSupport.device() after each screen.
 */
package com.obvalix.statusdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import com.google.firebase.auth.FirebaseAuth;
import com.obvalix.statusmaster.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    /** Every activity the manifest declares starts as the app starts it and reaches resumed with its layout. */
    @Test
    public void everyDeclaredActivityResumesWithItsContent() throws Exception {
        // The same call is made again at the end of every loop pass, so each screen is built after
        // it.
        TestSupport.device();
        SharedPreferences sp = TestSupport.prefs();
        // The first run: SplashScreen seeds the prefs and makes the download folders; LanguageSelect stores the language.
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        TestSupport.settle(3500);
        assertShown("SplashScreen", splash.get());
        splash.get().findViewById(R.id.buttonStart).performClick();
        TestSupport.settle(3500);
        // The start button must ask for LanguageSelect; that activity is never built here, so the
        // language it would store is written directly on the next line.
        assertEquals(LanguageSelect.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        sp.edit().putString("sp_language", "0").apply();
        // One downloaded photo and video for the viewers, a signed-in user for MyProfile / EditProfile.
        File folder = new File(sp.getString("sp_download_path", ""));
        try (FileOutputStream out = new FileOutputStream(new File(folder, "photo.jpg"))) {
            // An 8x8 bitmap compressed as JPEG at quality 90 gives the photo viewer a real,
            // decodable image file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, "video.mp4"))) {
            // Sixty-four zero bytes only make a file named .mp4 exist; they are not a playable
            // video.
            out.write(new byte[64]);
        }
        FirebaseAuth.getInstance().signIn("Test User", "test@example.com");

        // GET_ACTIVITIES fills PackageInfo.activities with the manifest's activity entries, so a
        // newly declared screen is covered without editing the test.
        ActivityInfo[] declared = TestSupport.app().getPackageManager()
                .getPackageInfo(TestSupport.app().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Guards against an empty or cut-short list letting the loop pass without checking
        // anything.
        assertTrue(declared.length > 20);
        for (ActivityInfo info : declared) {
            Intent intent = new Intent().setClassName(TestSupport.app(), info.name);
            // The simple class name is the switch key and the assertion message, e.g.
            // "com.obvalix.statusdownloader.QuoteDetails" becomes "QuoteDetails".
            String name = info.name.substring(info.name.lastIndexOf('.') + 1);
            // What the callers put in the prefs or extras before they start each screen.
            switch (name) {
                case "SplashScreen": // shown above on the first run; later runs pass straight on
                    continue;
                case "GrantPermission":
                    // Both media permissions are denied before GrantPermission is built, so it
                    // opens with access still missing.
                    shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
                    break;
                case "QuoteDetails":
                    sp.edit().putString("sp_id", "1").putString("sp_name", "Asha Verma").apply();
                    break;
                case "AuthorQuotes":
                    sp.edit().putString("sp_id", "1").putString("sp_name", "Asha Verma").putString("sp_author_description", "Poet")
                            .putString("sp_author_image", "author1.jpg").apply();
                    break;
                case "TopicsQuotes":
                    sp.edit().putString("sp_name", "Life").apply();
                    break;
                case "FactDetails":
                    sp.edit().putString("sp_id", "1").putString("sp_name", "Nature").apply();
                    break;
                case "TopicsFacts":
                    sp.edit().putString("sp_name", "Science").apply();
                    break;
                case "PhotoFullscreen":
                    // The photo.jpg written above sits in the download folder, so position 0
                    // refers to a real file.
                    intent.putExtra("referrer", "DownloadsFragmentPhotos").putExtra("pos", 0);
                    break;
                case "VideoFullscreen":
                    intent.putExtra("referrer", "DownloadsFragmentVideos").putExtra("pos", 0);
                    break;
                default:
            }
            // Class.forName with asSubclass turns the manifest's string name into an Activity
            // class and throws ClassCastException for a non-Activity entry; setup() runs the
            // lifecycle through resume.
            Activity a = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
            TestSupport.settle(1500);
            assertShown(name, a);
            TestSupport.device();
        }
    }

    /**
     * Three checks, each using the screen name as the failure message: the lifecycle monitor
     * reports RESUMED, finish() was not called, and android.R.id.content holds at least one child,
     * so a layout was set.
     */
    private static void assertShown(String name, Activity a) {
        assertEquals(name, Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(a));
        assertFalse(name, a.isFinishing());
        assertTrue(name, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0);
    }
}
