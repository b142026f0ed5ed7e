/*
 * Tests for the four full-list download screens. All four run one shared scenario, given the
 * preference key that names the folder, the file extension and the viewer class each screen should
 * open. Files are written with distinct ages through DownloadsFragmentTest.put, and the screen is
 * built. The test then taps, long-presses and drives the contextual action bar by finding its
 * ActionMenuView in the window. It checks selection, share, and delete with its confirm dialog,
 * then checks on the facts screen that an active selection blocks reloads on resume, starting from
 * an empty folder.
 */
package com.obvalix.statusdownloader;

import static com.obvalix.statusdownloader.DownloadsFragmentTest.path;
import static com.obvalix.statusdownloader.DownloadsFragmentTest.put;
import static com.obvalix.statusdownloader.DownloadsFragmentTest.touch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.obvalix.statusmaster.R;
import java.io.File;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadedScreensTest {

    /**
     * Searches the view tree depth first for a visible TextView whose text equals the string. A
     * hidden parent hides its whole subtree, so the title of an ended action mode no longer
     * counts.
     */
    private static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Taps an item of the action-mode bar (shown, or in its overflow menu). */
    private static void action(View v, int id) {
        if (v instanceof ActionMenuView) {
            assertTrue(((ActionMenuView) v).getMenu().performIdentifierAction(id, 0));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) action(((ViewGroup) v).getChildAt(i), id);
        }
    }

    private void listSelectShareDelete(Class<? extends Activity> screen, String key, String ext, Class<?> viewer) throws Exception {
        // Runs the splash start so the folder preferences that put reads are set.
        DownloadsFragmentTest.start();
        // Ages of 3, 2 and 1 seconds make c the newest and a the oldest, so the list shows c, b,
        // a.
        File a = put(key, "a." + ext, 3), b = put(key, "b." + ext, 2), c = put(key, "c." + ext, 1);
        Activity s = Robolectric.buildActivity(screen).setup().get();
        RecyclerView rv = s.findViewById(R.id.recyclerView);
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 3, 5000);
        assertEquals(c.getAbsolutePath(), path(rv, 0));
        assertEquals(a.getAbsolutePath(), path(rv, 2));

        // A plain tap with nothing selected opens the viewer at index 1, with the screen's simple
        // class name as referrer.
        touch(rv, 1, false);
        Intent open = shadowOf(s).getNextStartedActivity();
        assertEquals(viewer.getName(), open.getComponent().getClassName());
        assertEquals(screen.getSimpleName(), open.getStringExtra("referrer"));
        assertEquals(1, open.getIntExtra("pos", -1));

        // A long press on row 0 starts the action mode with one item selected.
        touch(rv, 0, true);
        assertTrue(shows(s.getWindow().getDecorView(), "1 Selected"));
        action(s.getWindow().getDecorView(), R.id.ab_select_all);
        assertTrue(shows(s.getWindow().getDecorView(), "3 Selected"));
        // Share starts an intent that wraps an ACTION_SEND_MULTIPLE intent in EXTRA_INTENT,
        // carrying all three files as content URIs of the app's file provider.
        action(s.getWindow().getDecorView(), R.id.ab_share);
        Intent send = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
        assertEquals("com.obvalix.statusmaster.fileprovider", uris.get(0).getAuthority());

        touch(rv, 1, false); // b leaves the selection
        assertTrue(shows(s.getWindow().getDecorView(), "2 Selected"));
        // Delete asks in a dialog. Yes removes the two selected files from disk and from the list,
        // leaving b alone at index 0.
        action(s.getWindow().getDecorView(), R.id.ab_delete);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.buttonYes).performClick();
        assertFalse(a.exists());
        assertFalse(c.exists());
        assertTrue(b.exists());
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(b.getAbsolutePath(), path(rv, 0));
        // No zero-count title shows, which means the mode ended after the delete.
        assertFalse(shows(s.getWindow().getDecorView(), "0 Selected"));
    }

    @Test
    public void downloadedPhotos() throws Exception {
        listSelectShareDelete(DownloadedPhotos.class, "sp_download_path", "jpg", PhotoFullscreen.class);
    }

    @Test
    public void downloadedVideos() throws Exception {
        listSelectShareDelete(DownloadedVideos.class, "sp_download_path", "mp4", VideoFullscreen.class);
    }

    @Test
    public void downloadedQuotes() throws Exception {
        listSelectShareDelete(DownloadedQuotes.class, "sp_download_quotes_path", "jpg", PhotoFullscreen.class);
    }

    @Test
    public void downloadedFacts() throws Exception {
        listSelectShareDelete(DownloadedFacts.class, "sp_download_facts_path", "jpg", PhotoFullscreen.class);
    }

    @Test
    public void emptyFolderNoAndDeselectKeepFilesAndSelectionHoldsTheList() throws Exception {
        DownloadsFragmentTest.start();
        ActivityController<DownloadedFacts> ctl = Robolectric.buildActivity(DownloadedFacts.class).setup();
        DownloadedFacts s = ctl.get();
        RecyclerView rv = s.findViewById(R.id.recyclerView);
        View empty = s.findViewById(R.id.nestedScrollViewEmpty);
        // The facts folder is empty at start, so the empty view shows with the facts message and
        // without the help button.
        TestSupport.idleUntil(() -> empty.getVisibility() == View.VISIBLE, 5000);
        assertEquals(s.getString(R.string.downloads_facts_empty), ((TextView) s.findViewById(R.id.textViewEmpty)).getText().toString());
        assertEquals(View.GONE, s.findViewById(R.id.buttonHelp).getVisibility());

        File a = put("sp_download_facts_path", "a.jpg", 2), b = put("sp_download_facts_path", "b.jpg", 1);
        ((SwipeRefreshLayout) s.findViewById(R.id.swipeRefreshLayout)).setRefreshing(true);
        // The pause and resume reload the folder, which now holds a and b.
        ctl.pause().resume();
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 2, 5000);
        assertEquals(View.GONE, empty.getVisibility());

        // a selection holds the list: a resume does not reload it, and pull-to-refresh is off
        touch(rv, 0, true);
        // While a selection is active, pull-to-refresh is disabled.
        assertFalse(s.findViewById(R.id.swipeRefreshLayout).isEnabled());
        // c is written with age 0 while the selection is active, and the following resume must not
        // show it.
        File c = put("sp_download_facts_path", "c.jpg", 0);
        ctl.pause().resume();
        // A fixed settle is used because the expected outcome is that nothing changes.
        TestSupport.settle(300);
        assertEquals(2, rv.getAdapter().getItemCount());
        // "No" keeps the files and the selection
        action(s.getWindow().getDecorView(), R.id.ab_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonNo).performClick();
        assertTrue(b.exists());
        assertTrue(shows(s.getWindow().getDecorView(), "1 Selected"));
        // deselecting the last item ends the mode; so does Deselect All
        touch(rv, 0, false);
        assertFalse(shows(s.getWindow().getDecorView(), "0 Selected"));
        // Ending the mode turns pull-to-refresh back on.
        assertTrue(s.findViewById(R.id.swipeRefreshLayout).isEnabled());
        touch(rv, 1, true);
        action(s.getWindow().getDecorView(), R.id.ab_select_all);
        assertTrue(shows(s.getWindow().getDecorView(), "2 Selected"));
        // Select All pressed with every row selected acts as Deselect All and ends the mode.
        action(s.getWindow().getDecorView(), R.id.ab_select_all);
        assertFalse(shows(s.getWindow().getDecorView(), "0 Selected"));
        assertTrue(a.exists() && b.exists());
        // with nothing selected a resume picks up the file saved meanwhile
        ctl.pause().resume();
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 3, 5000);
        // c, with age 0, is the newest file, so it comes first.
        assertEquals(c.getAbsolutePath(), path(rv, 0));
    }
}
