/*
 * Tests for the downloads tab of the main screen, which shows one strip per folder (photos,
 * videos, quotes and facts), each with a view-all button and an empty view. The static helpers are
 * shared with DownloadedScreensTest. start runs the splash screen so the folder preferences exist,
 * put writes a small file with a set age, touch sends real touch events to a row, and path reads a
 * row's file path from the adapter by reflection. The tests check strip contents, order and taps.
 * They also check that a status saved from the viewer shows up in the strip and that a resume
 * after deletion empties it.
 */
package com.obvalix.statusdownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obvalix.statusmaster.R;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class DownloadsFragmentTest {
    /**
     * A fixed base time in milliseconds for file ages, so the order by modification time does not
     * depend on the clock.
     */
    static final long T0 = 1_700_000_000_000L;

    /** A returning user's start: SplashScreen seeds the download folder prefs and hands on to MainActivity. */
    static Intent start() throws Exception {
        TestSupport.device();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // These keys mark a returning user, so the splash screen hands straight on to the main
        // screen, as asserted below.
        TestSupport.prefs().edit().putString("sp_splash_screen", "1").putString("sp_login", "1").putString("sp_language", "0").commit();
        SplashScreen s = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The caller builds MainActivity from this intent, so it starts the way the splash screen
        // would start it.
        return next;
    }

    /** A saved file in the folder under the pref key, {@code age} seconds older than T0. */
    static File put(String key, String name, int age) throws Exception {
        // start must have run first, so that the key holds a folder path.
        File dir = new File(TestSupport.prefs().getString(key, ""));
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(new byte[] {1, 2, 3});
        }
        // The age in seconds becomes milliseconds before T0. For example, age 3 gives T0 minus
        // 3000, which is older than age 1 at T0 minus 1000.
        f.setLastModified(T0 - age * 1000L);
        // Videos get a duration of 65000 ms registered with the shadow retriever, so a video tile
        // can read a length.
        if (name.endsWith("mp4")) ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        return f;
    }

    /** A finger on the list's tile at pos: a tap, or held for a long press. */
    static void touch(RecyclerView rv, int pos, boolean hold) {
        // Scrolling first gives the row a laid-out view; findViewByPosition returns null for rows
        // not shown.
        rv.scrollToPosition(pos);
        // a pause longer than the double-tap time, so taps stay single
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        View c = rv.getLayoutManager().findViewByPosition(pos);
        // Both events go to the centre of the row, in the list's coordinates.
        float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // For a hold, the looper is advanced past the long-press timeout between down and up, so
        // the long press fires before the finger lifts.
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the posted click handlers, so their effect is visible on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String path(RecyclerView rv, int pos) throws Exception {
        // Reads the private items field of whichever adapter class the list uses; each element
        // must be a MediaItem or the cast fails.
        java.lang.reflect.Field f = rv.getAdapter().getClass().getDeclaredField("items");
        f.setAccessible(true);
        return ((MediaItem) ((java.util.List<?>) f.get(rv.getAdapter())).get(pos)).getFilePath();
    }

    private static ActivityController<MainActivity> downloadsTab(Intent main) throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, main).setup();
        ((BottomNavigationView) c.get().findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.navigation_downloads);
        // Selecting the tab swaps in the downloads fragment, and the short settle lets its strips
        // load.
        TestSupport.settle(500);
        return c;
    }

    @Test
    public void stripsShowNewestTenAndOpenTheViewerOrTheFullList() throws Exception {
        Intent main = start();
        // p0 to p11 get ages 0 to 11 seconds, so p0 is the newest and the strip holds the newest
        // ten, p0 to p9.
        for (int i = 0; i < 12; i++) put("sp_download_path", "p" + i + ".jpg", i);
        put("sp_download_path", "v0.mp4", 0);
        put("sp_download_quotes_path", "q0.jpg", 5);
        put("sp_download_quotes_path", "q1.jpg", 1);
        MainActivity m = downloadsTab(main).get();
        RecyclerView photos = m.findViewById(R.id.recyclerViewPhotos);
        RecyclerView videos = m.findViewById(R.id.recyclerViewVideos);
        RecyclerView quotes = m.findViewById(R.id.recyclerViewQuotes);
        assertEquals(10, photos.getAdapter().getItemCount());
        assertTrue(path(photos, 0).endsWith("p0.jpg"));
        assertTrue(path(photos, 9).endsWith("p9.jpg"));
        assertEquals(1, videos.getAdapter().getItemCount());
        assertEquals(2, quotes.getAdapter().getItemCount());
        // q1 (age 1) is newer than q0 (age 5), so it comes first.
        assertTrue(path(quotes, 0).endsWith("q1.jpg"));
        assertEquals(0, ((RecyclerView) m.findViewById(R.id.recyclerViewFacts)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, m.findViewById(R.id.buttonViewAllPhotos).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.buttonViewAllVideos).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.buttonViewAllQuotes).getVisibility());
        // The facts folder has no files, so its view-all button hides and its empty view shows.
        assertEquals(View.GONE, m.findViewById(R.id.buttonViewAllFacts).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.nestedScrollViewEmptyFacts).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.nestedScrollViewEmptyPhotos).getVisibility());

        // a tile opens the viewer at that file; the tenth opens the whole list
        touch(photos, 2, false);
        Intent viewer = shadowOf(m).getNextStartedActivity();
        assertEquals(PhotoFullscreen.class.getName(), viewer.getComponent().getClassName());
        assertEquals("DownloadsFragmentPhotos", viewer.getStringExtra("referrer"));
        Intent photoViewer = viewer;
        // The tenth tile, at index 9, opens the full photos screen instead of the viewer.
        touch(photos, 9, false);
        assertEquals(DownloadedPhotos.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        touch(quotes, 1, false);
        viewer = shadowOf(m).getNextStartedActivity();
        assertEquals("DownloadsFragmentQuotes", viewer.getStringExtra("referrer"));
        assertEquals(1, viewer.getIntExtra("pos", -1));
        touch(videos, 0, false);
        viewer = shadowOf(m).getNextStartedActivity();
        assertEquals(VideoFullscreen.class.getName(), viewer.getComponent().getClassName());
        assertEquals("DownloadsFragmentVideos", viewer.getStringExtra("referrer"));

        int[] buttons = {R.id.buttonViewAllPhotos, R.id.buttonViewAllVideos, R.id.buttonViewAllQuotes, R.id.buttonViewAllFacts};
        Class<?>[] screens = {DownloadedPhotos.class, DownloadedVideos.class, DownloadedQuotes.class, DownloadedFacts.class};
        for (int i = 0; i < 4; i++) {
            m.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        }
        // The viewer built from the saved intent finds its file from referrer and pos, and its
        // private currentFile must be the tapped tile's file.
        PhotoFullscreen pf = Robolectric.buildActivity(PhotoFullscreen.class, photoViewer).setup().get();
        java.lang.reflect.Field cf = PhotoFullscreen.class.getDeclaredField("currentFile");
        cf.setAccessible(true);
        assertEquals(path(photos, 2), ((File) cf.get(pf)).getAbsolutePath());
    }

    @Test
    public void stripsRefreshAfterAStatusDownload() throws Exception {
        Intent main = start();
        File status = new File(TestSupport.statusFolder(), "s1.jpg");
        try (FileOutputStream o = new FileOutputStream(status)) {
            o.write(new byte[] {4, 5, 6, 7});
        }
        // A tree document URI for the status folder, stored as the path preference the status
        // screens read.
        String tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents",
                "primary:Android/media/com.whatsapp/WhatsApp/Media/.Statuses").toString();
        ActivityController<MainActivity> ctl = downloadsTab(main);
        MainActivity m = ctl.get();
        // It is stored after the tab is built, and the photo strip is still empty at this point.
        TestSupport.prefs().edit().putString("sp_whatsApp_path", tree).commit();
        RecyclerView photos = m.findViewById(R.id.recyclerViewPhotos);
        assertEquals(0, photos.getAdapter().getItemCount());
        assertEquals(View.GONE, m.findViewById(R.id.buttonViewAllPhotos).getVisibility());

        // The viewer is opened as from the photo status list at position 0, and its download
        // button copies that status into the download folder.
        Intent i = new Intent(m, PhotoFullscreen.class).putExtra("referrer", "PhotoFragment").putExtra("pos", 0);
        PhotoFullscreen pf = Robolectric.buildActivity(PhotoFullscreen.class, i).setup().get();
        pf.findViewById(R.id.linearLayoutDownload).performClick();
        // The strip on the still-running main screen fills without a resume.
        TestSupport.idleUntil(() -> photos.getAdapter().getItemCount() == 1, 10000);
        assertTrue(path(photos, 0).endsWith("s1.jpg"));
        assertEquals(View.VISIBLE, m.findViewById(R.id.buttonViewAllPhotos).getVisibility());

        // back on the tab after the file is gone: the strip empties and its "view all" hides
        assertTrue(new File(path(photos, 0)).delete());
        pf.finish();
        ctl.pause().resume();
        TestSupport.idleUntil(() -> photos.getAdapter().getItemCount() == 0, 10000);
        assertEquals(View.GONE, m.findViewById(R.id.buttonViewAllPhotos).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.nestedScrollViewEmptyPhotos).getVisibility());
    }
}
