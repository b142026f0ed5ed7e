/*
 * Tests VideoFullscreen opened in three ways: from the status screen's video tab, from the photo
 * viewer's play button, and from downloaded videos through the "referrer" extra. Each test first
 * runs StatusFixture's setup and permission grant. The shared() helper clicks a share or repost
 * button and pulls the first stream Uri from the started intent, reading through a chooser when
 * there is one. The screen-size qualifier gives views real dimensions, which the seek-bar touch
 * needs. Downloads are polled in the folder named by "sp_download_path" and then given time to
 * finish.
 */
package com.obvalix.statusdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.viewpager.widget.ViewPager;
import com.obvalix.statusmaster.R;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The video player: play, pause, seek, previous/next, download, share, repost. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h800dp")
public class VideoFullscreenTest {
    @Before
    public void setUp() throws Exception {
        StatusFixture.setUp();
        StatusFixture.granted();
    }

    private static Uri shared(VideoFullscreen player, int button) {
        player.findViewById(button).performClick();
        Intent sent = shadowOf(player).getNextStartedActivity();
        // A chooser carries the real send intent in EXTRA_INTENT, so it is unwrapped and both
        // kinds of start give the same Uri.
        if (sent.getAction().equals(Intent.ACTION_CHOOSER)) sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        return (Uri) sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
    }

    private static String title(VideoFullscreen player) {
        return ((TextView) player.findViewById(R.id.textViewAppTitle)).getText().toString();
    }

    @Test
    public void playSeekDownloadShareRepost() throws Exception {
        Status status = StatusFixture.status(StatusFixture.main());
        StatusFixture.touch(StatusFixture.videoTab(status), 1, 10);
        Intent open = shadowOf(status).getNextStartedActivity();
        VideoFullscreen player = Robolectric.buildActivity(VideoFullscreen.class, open).setup().get();
        // Time is let pass first so the player has started before isPlaying is checked.
        TestSupport.settle(500);
        VideoView video = player.findViewById(R.id.videoView);
        // The shadow VideoView has no real media, so the duration is set by hand; the seek check
        // below relies on this minute.
        shadowOf(video).setDuration(60000);
        assertTrue(video.isPlaying());
        // The touched item 1 is the second of three videos, so the title counts "2/3".
        assertEquals("Status Viewer (2/3)", title(player));

        player.findViewById(R.id.imageButtonPlayPause).performClick();
        assertFalse(video.isPlaying());
        player.findViewById(R.id.imageButtonPlayPause).performClick();
        assertTrue(video.isPlaying());
        int at = video.getCurrentPosition();
        player.findViewById(R.id.imageButtonForward).performClick();
        // Forward adds 5000 ms to the current position, and rewind takes the same 5000 ms back.
        assertEquals(at + 5000, video.getCurrentPosition());
        player.findViewById(R.id.imageButtonRewind).performClick();
        assertEquals(at, video.getCurrentPosition());
        // the seek bar in percent: a touch at its middle goes to the middle of the minute
        SeekBar seek = player.findViewById(R.id.seekBarProgress);
        // x is the left padding plus half the track: a 400-pixel bar with 16-pixel paddings gives
        // 16 + 184 = 200.
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 2f;
        long t = SystemClock.uptimeMillis();
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, seek.getHeight() / 2f, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, seek.getHeight() / 2f, 0));
        // The bar works in percent, so one step is 600 ms of the 60000; a delta of 1000 allows
        // that rounding around 30000.
        assertEquals(30000, video.getCurrentPosition(), 1000);

        for (int button : new int[] {R.id.linearLayoutShare, R.id.linearLayoutRePost}) {
            Uri uri = shared(player, button);
            // The file path sits inside one encoded Uri segment, so the name follows an encoded
            // slash, "%2F".
            assertTrue(uri.toString().endsWith("%2Fs4.mp4"));
            assertArrayEquals(StatusFixture.MP4, StatusFixture.read(uri));
        }
        // A third repost click checks the target: the started intent is addressed to the
        // com.whatsapp package.
        player.findViewById(R.id.linearLayoutRePost).performClick();
        assertEquals("com.whatsapp", shadowOf(player).getNextStartedActivity().getPackage());

        player.findViewById(R.id.imageButtonNext).performClick();
        assertEquals("Status Viewer (3/3)", title(player));
        // Previous returns to s4, so the download below saves s4.mp4.
        player.findViewById(R.id.imageButtonPrevious).performClick();
        player.findViewById(R.id.linearLayoutDownload).performClick();
        File saved = new File(TestSupport.prefs().getString("sp_download_path", ""), "s4.mp4");
        TestSupport.idleUntil(saved::exists, 20000);
        // After the file appears, app and real time pass so the screen's remaining work after the
        // save runs out before the test ends.
        TestSupport.settle(2500);
    }

    @Test
    public void aStatusVideoFromThePhotoViewerIsSavedUnderItsOwnName() throws Exception {
        MainActivity main = StatusFixture.main();
        StatusFixture.item(StatusFixture.strip(main), 3).performClick();
        PhotoFullscreen viewer = Robolectric.buildActivity(PhotoFullscreen.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        // of the pages laid out around s8, only its own has the play button
        for (int i = 0; i < pager.getChildCount(); i++) {
            View play = pager.getChildAt(i).findViewById(R.id.imageViewThumb);
            // Only the page of s8 has the play button visible, so only one click is made and one
            // activity starts.
            if (play.getVisibility() == View.VISIBLE) play.performClick();
        }
        Intent open = shadowOf(viewer).getNextStartedActivity();
        VideoFullscreen player = Robolectric.buildActivity(VideoFullscreen.class, open).setup().get();
        player.findViewById(R.id.linearLayoutDownload).performClick();
        File folder = new File(TestSupport.prefs().getString("sp_download_path", ""));
        // The folder is polled until it holds one file; the assertion below then shows that the
        // file keeps the status's own name and bytes.
        TestSupport.idleUntil(() -> folder.list().length == 1, 20000);
        TestSupport.settle(2500);
        assertArrayEquals(new String[] {"s8.mp4"}, folder.list());
        assertArrayEquals(StatusFixture.MP4, Files.readAllBytes(new File(folder, "s8.mp4").toPath()));
    }

    @Test
    public void downloadedVideosShareAUriTheReceiverCanOpen() throws Exception {
        // The video is written straight into the download folder, and the player is then opened as
        // the downloaded list would open it, at position 0.
        File saved = new File(TestSupport.prefs().getString("sp_download_path", ""), "d.mp4");
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(StatusFixture.MP4);
        }
        Intent open = new Intent(TestSupport.app(), VideoFullscreen.class).putExtra("referrer", "DownloadedVideos").putExtra("pos", 0);
        VideoFullscreen player = Robolectric.buildActivity(VideoFullscreen.class, open).setup().get();
        for (int button : new int[] {R.id.linearLayoutShare, R.id.linearLayoutRePost}) {
            // Reading the shared Uri back through the resolver proves that a receiver can open it
            // and gets the same bytes.
            assertArrayEquals(StatusFixture.MP4, StatusFixture.read(shared(player, button)));
        }
    }
}
