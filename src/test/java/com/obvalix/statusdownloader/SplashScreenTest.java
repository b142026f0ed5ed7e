/*
 * Robolectric tests of the splash screen's first-run and returning-user paths, stepping the paused
 * main looper in virtual time so the delayed Start button and the delayed hand-off can be reached.
 * On a first run the build seeds default preferences, and Start appears after 3 s. Clicking Start
 * stores the splash flag, creates the download folder under Pictures and records its paths, then
 * after a wait opens LanguageSelect once and finishes. The NoPicturesFolder shadow keeps the
 * Pictures folder from being created by the lookup itself. On a later run, preset preferences send
 * it straight to MainActivity.
 */
package com.obvalix.statusdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import com.obvalix.statusmaster.R;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private static void idle(long ms) {
        // idleFor moves the paused looper's clock forward and runs each posted task whose time
        // falls within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String sp(String key) {
        // Null when the key was never written.
        return TestSupport.prefs().getString(key, null);
    }

    /** A phone with no Pictures folder yet: its path only (Robolectric's Environment makes the folder on each call). */
    @Implements(Environment.class)
    public static class NoPicturesFolder extends ShadowEnvironment {
        /**
         * Replaces the ShadowEnvironment method: it returns only the path and makes no directory,
         * so the folder exists only if the app creates it.
         */
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            return new File(Environment.getExternalStorageDirectory(), type);
        }
    }

    @Test
    @Config(shadows = NoPicturesFolder.class)
    public void firstRunSeedsPrefsShowsStartCreatesFoldersAndOpensLanguageSelect() {
        TestSupport.device();
        ActivityController<SplashScreen> c = Robolectric.buildActivity(SplashScreen.class).setup();
        SplashScreen a = c.get();
        assertEquals("0", sp("sp_login"));
        assertEquals("1", sp("sp_auto_check_update"));
        assertEquals("Newest", sp("sp_sort"));
        // An empty language means none has been chosen yet.
        assertEquals("", sp("sp_language"));
        assertEquals("0", sp("sp_first_time"));
        Button start = a.findViewById(R.id.buttonStart);
        // Hidden when built; it shows after 3000 ms of looper time.
        assertEquals(View.INVISIBLE, start.getVisibility());
        idle(3000);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(a.getString(R.string.start), start.getText().toString());

        start.performClick();
        assertEquals("1", sp("sp_splash_screen"));
        // Resolved through the same shadow, which creates nothing, so isDirectory proves that
        // SplashScreen made the folder.
        File base = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Status Master");
        assertTrue(base.isDirectory());
        assertEquals(base.getPath(), sp("sp_download_path"));
        // The quotes and facts paths are the base path plus a subfolder with a trailing slash.
        assertEquals(base.getPath() + "/Quotes/", sp("sp_download_quotes_path"));
        assertEquals(base.getPath() + "/Facts/", sp("sp_download_facts_path"));
        // Nothing starts on the click itself; the hand-off is delayed.
        assertNull(shadowOf(a).getNextStartedActivity());
        idle(1000);
        c.pause().stop().restart().resume(); // left and back during the wait: still one LanguageSelect
        // After 4 s of looper time in total since the click, the delayed start has run.
        idle(3000);
        assertEquals("1", sp("sp_login"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LanguageSelect.class.getName(), next.getComponent().getClassName());
        // A second null shows that leaving and returning did not queue another start.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    @Test
    public void laterRunGoesStraightToMainActivity() {
        TestSupport.device();
        // Splash already shown, logged in and a language chosen: no first-run work.
        TestSupport.prefs().edit().putString("sp_splash_screen", "1").putString("sp_login", "1").putString("sp_language", "0").apply();
        SplashScreen a = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
