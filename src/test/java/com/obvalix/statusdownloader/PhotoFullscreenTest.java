/*
 * Starts from the status fixture with storage granted and MainActivity open, then drives the home
 * strip of statuses and the PhotoFullscreen viewer it opens. The shared() helper clicks a share,
 * repost or set-as button and extracts the file Uri from the intent it started, unwrapping a
 * chooser first. Tests can then check which file was passed on and what bytes it holds. The tests
 * cover tile order and video marks, swiping, opening a video, downloading, the slideshow, and
 * sharing an already downloaded photo.
 */
package com.obvalix.statusdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.obvalix.statusmaster.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The home strip and the photo viewer it opens: swipe, slideshow, download, share, repost, set as. */
@RunWith(RobolectricTestRunner.class)
public class PhotoFullscreenTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        StatusFixture.setUp();
        StatusFixture.granted();
        main = StatusFixture.main();
    }

    private static Uri shared(PhotoFullscreen viewer, int button) {
        viewer.findViewById(button).performClick();
        Intent sent = shadowOf(viewer).getNextStartedActivity();
        // A chooser carries the real intent in EXTRA_INTENT, so that intent is unwrapped first.
        if (sent.getAction().equals(Intent.ACTION_CHOOSER)) sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        // ACTION_ATTACH_DATA (set as) carries the Uri as data; the send actions carry it as the
        // first item of the EXTRA_STREAM list.
        return sent.getAction().equals(Intent.ACTION_ATTACH_DATA) ? sent.getData()
                : (Uri) sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
    }

    @Test
    public void stripTilesOpenTheViewerInTheirOrder() throws Exception {
        RecyclerView strip = StatusFixture.strip(main);
        // newest first: s11 .. s2, the videos s8 and s4 at tiles 3 and 7; tile 9 says "more"
        for (int i = 0; i < 9; i++) {
            View tile = StatusFixture.item(strip, i);
            // imageViewThumb is visible only on video tiles.
            assertEquals(i == 3 || i == 7, tile.findViewById(R.id.imageViewThumb).getVisibility() == View.VISIBLE);
        }
        assertEquals(View.VISIBLE, StatusFixture.item(strip, 9).findViewById(R.id.textViewMore).getVisibility());

        StatusFixture.item(strip, 3).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("HomeFragment", open.getStringExtra("referrer"));
        PhotoFullscreen viewer = Robolectric.buildActivity(PhotoFullscreen.class, open).setup().get();
        // Tile 3 is item 4 of 12: the title counts from 1 over all statuses, not only the tiles
        // shown.
        assertEquals("Status Viewer (4/12)", ((TextView) viewer.findViewById(R.id.textViewAppTitle)).getText().toString());
        // The Uri is encoded, so the file name follows "%2F", an encoded slash.
        assertTrue(shared(viewer, R.id.linearLayoutShare).toString().endsWith("%2Fs8.mp4"));
        // swiping goes on in the strip's order
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        pager.setCurrentItem(4);
        assertTrue(shared(viewer, R.id.linearLayoutShare).toString().endsWith("%2Fs7.jpg"));
        pager.setCurrentItem(3);
        // ViewPager keeps neighbouring pages as children in no fixed order, so the page showing
        // the video overlay is searched for.
        View page = pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.imageViewThumb).getVisibility() == View.VISIBLE) page = pager.getChildAt(i);
        }
        page.findViewById(R.id.imageViewThumb).performClick();
        Intent video = shadowOf(viewer).getNextStartedActivity();
        // The video player is told it came from "Status" and receives the file as url.
        assertEquals("Status", video.getStringExtra("referrer"));
        assertTrue(video.getStringExtra("url").endsWith("%2Fs8.mp4"));
    }

    @Test
    public void slideshowDownloadShareRepostSetAs() throws Exception {
        RecyclerView strip = StatusFixture.strip(main);
        // Tile 1 is s10.jpg, the newest after s11.
        StatusFixture.item(strip, 1).performClick();
        PhotoFullscreen viewer = Robolectric.buildActivity(PhotoFullscreen.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ViewPager pager = viewer.findViewById(R.id.viewPager);

        for (int button : new int[] {R.id.linearLayoutShare, R.id.linearLayoutRePost, R.id.linearLayoutSetAs}) {
            Uri uri = shared(viewer, button);
            assertTrue(uri.toString().endsWith("%2Fs10.jpg"));
            // Each button passes on the same file, and the bytes read back through its Uri equal
            // the fixture's JPEG.
            assertArrayEquals(StatusFixture.JPG, StatusFixture.read(uri));
        }
        viewer.findViewById(R.id.linearLayoutRePost).performClick();
        // Repost addresses its intent to a fixed package.
        assertEquals("com.whatsapp", shadowOf(viewer).getNextStartedActivity().getPackage());

        viewer.findViewById(R.id.linearLayoutDownload).performClick();
        File saved = new File(TestSupport.prefs().getString("sp_download_path", ""), "s10.jpg");
        // The copy keeps the file name s10.jpg in the download folder; the test polls for it for
        // up to 20 s.
        TestSupport.idleUntil(saved::exists, 20000);
        TestSupport.settle(2500);

        // a tap on the photo brings up the slideshow bar; play advances the pages, stop ends it
        pager.getChildAt(0).findViewById(R.id.photoView).performClick();
        TestSupport.settle(1000);
        View play = viewer.findViewById(R.id.imageViewPlayPause);
        play.performClick();
        // the slideshow's first tick (1.5 s after play, the next 1.5 s later) moves one page on
        Thread.sleep(2200);
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Status Viewer (3/12)", ((TextView) viewer.findViewById(R.id.textViewAppTitle)).getText().toString());
        play.performClick();
        TestSupport.settle(1000);
        // Stopping the slideshow sets the button's tag back to "play".
        assertEquals("play", play.getTag());
    }

    @Test
    public void downloadedPhotosShareAUriTheReceiverCanOpen() throws Exception {
        File saved = new File(TestSupport.prefs().getString("sp_download_path", ""), "d.jpg");
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(StatusFixture.JPG);
        }
        // The viewer is opened directly on the downloaded list at position 0, the d.jpg just
        // written.
        Intent open = new Intent(main, PhotoFullscreen.class).putExtra("referrer", "DownloadedPhotos").putExtra("pos", 0);
        PhotoFullscreen viewer = Robolectric.buildActivity(PhotoFullscreen.class, open).setup().get();
        for (int button : new int[] {R.id.linearLayoutShare, R.id.linearLayoutRePost, R.id.linearLayoutSetAs}) {
            // Share, repost and set-as must each hand on a Uri whose content reads back as the
            // exact bytes written.
            assertArrayEquals(StatusFixture.JPG, StatusFixture.read(shared(viewer, button)));
        }
    }
}
