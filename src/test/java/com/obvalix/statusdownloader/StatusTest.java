/*
 * Robolectric tests of the Status screen opened from the home strip's 10th tile, on a 411×800 dp
 * screen. setUp grants the folder, builds MainActivity and Status, and waits for the Photo tab's 9
 * images (12 statuses minus the 3 videos). Helpers read tab badges, click action-bar items, count
 * the selection and find the file a tap opens through the viewer's share intent. The tests cover
 * tab counts, long-press selection, select-all, share, download success, failure and the
 * permission prompt, a refresh that rebinds the strip, the bundled font and sort order.
 */
package com.obvalix.statusdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.obvalix.statusmaster.R;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The Status screen (10th home tile): Photo and Video tabs, selection, download, share, sort. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp")
public class StatusTest {
    /**
     * main, status and photos are rebuilt in setUp for each test, so tests share no screen state.
     */
    private MainActivity main;
    private Status status;
    private RecyclerView photos;

    @Before
    public void setUp() throws Exception {
        StatusFixture.setUp();
        StatusFixture.granted();
        main = StatusFixture.main();
        status = StatusFixture.status(main);
        // getInstance() yields a reference whose get() is the live Photo fragment.
        photos = ((PhotoFragment) PhotoFragment.getInstance().get()).getView().findViewById(R.id.recyclerView);
        TestSupport.idleUntil(() -> photos.getAdapter().getItemCount() == 9, 30000);
    }

    private String badge(int tab) {
        // Reads the count badge in a tab's custom view; a hidden badge reads as "".
        View v = ((TabLayout) status.findViewById(R.id.tabLayout)).getTabAt(tab).getCustomView().findViewById(R.id.textViewCount);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    private void action(int id) {
        // Action-bar items are searched from the decor view, and idling runs the work the click
        // posts.
        status.getWindow().getDecorView().findViewById(id).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private int selected() {
        return ((PhotoAdapter) photos.getAdapter()).getSelectedCount();
    }

    /** The file a tap on a tab's item opens in its viewer (the URI the viewer shares). */
    private Uri opened(RecyclerView list, int pos) {
        // A 10 ms hold is a tap, which opens the item's viewer.
        StatusFixture.touch(list, pos, 10);
        Intent open = shadowOf(status).getNextStartedActivity();
        // The viewer class is chosen by which list was tapped.
        Class<? extends android.app.Activity> c = list == photos ? PhotoFullscreen.class : VideoFullscreen.class;
        android.app.Activity viewer = Robolectric.buildActivity(c, open).setup().get();
        viewer.findViewById(R.id.linearLayoutShare).performClick();
        // The share is wrapped in a chooser; the first EXTRA_STREAM URI names the file.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return (Uri) share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
    }

    @Test
    public void tabsSelectionDownloadAndShare() throws Exception {
        assertEquals("WhatsApp Status", ((TextView) status.findViewById(R.id.textViewAppTitle)).getText().toString());
        assertEquals("9", badge(0));
        RecyclerView videos = StatusFixture.videoTab(status);
        assertEquals("3", badge(1));
        // Newest first, the videos are s8, s4, s0, so position 1 is s4; "%2F" is the encoded slash
        // in the document URI.
        assertTrue(opened(videos, 1).toString().endsWith("%2Fs4.mp4"));
        ((TabLayout) status.findViewById(R.id.tabLayout)).getTabAt(0).view.performClick();
        TestSupport.settle(200);
        // Photos newest first are s11, s10, s9, s7 and so on, so position 1 is s10.
        assertTrue(opened(photos, 1).toString().endsWith("%2Fs10.jpg"));

        // A 700 ms hold passes the 500 ms long press and starts selection with one item.
        StatusFixture.touch(photos, 0, 700);
        assertEquals(1, selected());
        // Select-all toggles: the first click selects all 9 and the second clears them.
        action(R.id.ab_select_all);
        assertEquals(9, selected());
        action(R.id.ab_select_all);
        assertEquals(0, selected());

        StatusFixture.touch(photos, 0, 700);
        // Once selection is on, a tap adds an item: positions 0 and 2 are s11 and s9.
        StatusFixture.touch(photos, 2, 10);
        assertEquals(2, selected());
        action(R.id.ab_share);
        Intent share = shadowOf(status).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.get(0).toString().endsWith("%2Fs9.jpg") && uris.get(1).toString().endsWith("%2Fs11.jpg"));
        // A receiver reading the shared URI gets the fixture's JPG bytes.
        assertArrayEquals(StatusFixture.JPG, StatusFixture.read(uris.get(0)));

        // API 35: WRITE_EXTERNAL_STORAGE is never granted; the media permission decides
        action(R.id.ab_download);
        File folder = new File(TestSupport.prefs().getString("sp_download_path", ""));
        // Waits until both selected photos are copied into the download folder.
        TestSupport.idleUntil(() -> folder.list().length == 2, 20000);
        // Sorted, so the check does not depend on the order File.list returns.
        assertEquals(Arrays.asList("s11.jpg", "s9.jpg"), sorted(folder.list()));
        // The progress sheet's cancel button reads "Done" once the download has finished.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel)).getText().toString().equals("Done"), 20000);
        RecyclerView downloads = main.findViewById(R.id.recyclerViewPhotos);
        // Home's downloads list picks up the two new files.
        TestSupport.idleUntil(() -> downloads.getAdapter().getItemCount() == 2, 20000);
        // a status gone from WhatsApp's folder before Download is tapped: the sheet says it failed
        Dialog done = ShadowDialog.getLatestDialog();
        // Position 3 is s7, which is deleted before Download is tapped.
        StatusFixture.touch(photos, 3, 700);
        assertTrue(new File(TestSupport.statusFolder(), "s7.jpg").delete());
        action(R.id.ab_download);
        // Waits for a new sheet, not the earlier finished one still held in done.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != done
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel)).getText().toString().equals("Done"), 20000);
        assertEquals("Download failed", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewDownloadingStatus)).getText().toString());

        // without the media permission the download asks for it
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        StatusFixture.touch(photos, 3, 700);
        action(R.id.ab_download);
        // With READ_MEDIA_IMAGES denied, Download starts GrantPermission instead of copying.
        assertEquals(GrantPermission.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefreshWithANewerStatusRebindsEveryStripTile() throws Exception {
        File newer = new File(TestSupport.statusFolder(), "s12.jpg");
        java.nio.file.Files.write(newer.toPath(), StatusFixture.JPG);
        // One minute after s11's time, so s12 becomes the newest status.
        newer.setLastModified(1_700_000_000_000L + 12 * 60_000L);
        // A pull on home's swipe layout triggers the reload.
        TestSupport.pull(((HomeFragment) HomeFragment.getInstance().get()).getView().findViewById(R.id.swipeRefreshLayout));
        RecyclerView strip = StatusFixture.strip(main);
        TestSupport.idleUntil(() -> {
            try {
                // Waits until the first tile's image source is s12, which shows every tile has
                // been rebound.
                return AppStart.shown(StatusFixture.item(strip, 0).findViewById(R.id.squareImageView)).toString().endsWith("s12.jpg");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }, 30000);
        for (int i = 9; i >= 0; i--) {
            // Only the 10th tile (index 9) shows the more overlay.
            assertEquals(i == 9, StatusFixture.item(strip, i).findViewById(R.id.textViewMore).getVisibility() == View.VISIBLE);
        }
        StatusFixture.item(strip, 2).performClick();
        // Tapping a tile passes its index as the "pos" extra.
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("pos", -1));
    }

    /** Whether the text measures as in the bundled font that MyCustomFont puts in place (in the text's style). */
    private static boolean inBundledFont(TextView v) {
        // Copies the view's paint so size and flags match, then swaps in the bundled font in the
        // view's style; equal widths mean the same font is used.
        Paint bundled = new Paint(v.getPaint());
        Typeface font = Typeface.createFromAsset(v.getContext().getAssets(), "fonts/nunito_regular.ttf");
        bundled.setTypeface(Typeface.create(font, v.getTypeface().getStyle()));
        String text = v.getText().toString();
        return bundled.measureText(text) == v.getPaint().measureText(text);
    }

    /**
     * NATIVE graphics mode measures text with real font metrics, which the width comparison needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeAndTheStatusScreenShowTheBundledFontWithBoldKept() {
        View home = main.findViewById(R.id.navigation_home);
        TextView homeLabel = home.findViewById(com.google.android.material.R.id.navigation_bar_item_large_label_view);
        Toolbar bar = status.findViewById(androidx.appcompat.R.id.action_bar);
        TextView barTitle = null;
        // The toolbar's last TextView child is the title.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView) barTitle = (TextView) bar.getChildAt(i);
        }
        TextView tab = ((TabLayout) status.findViewById(R.id.tabLayout)).getTabAt(0).getCustomView().findViewById(R.id.textViewTitle);
        for (TextView v : new TextView[]{main.findViewById(R.id.textViewAppTitle), homeLabel, barTitle, tab}) {
            assertTrue(v.getText().toString(), inBundledFont(v));
        }
        assertEquals("Status", barTitle.getText().toString());
        // The tab title keeps its bold style under the bundled font.
        assertTrue(tab.getTypeface().isBold());
    }

    private static java.util.List<String> sorted(String[] names) {
        // Sorts the array in place, then wraps it as a list.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private void sort(int row) {
        // The sort menu opens a popup in its own window, so its view is the newest root
        // WindowManagerGlobal holds.
        shadowOf(status).clickMenuItem(R.id.ab_sort);
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        String[] names = g.getViewRootNames();
        g.getRootView(names[names.length - 1]).findViewById(row).performClick();
    }

    @Test
    public void sortOrdersBothLists() throws Exception {
        RecyclerView videos = StatusFixture.videoTab(status);
        sort(R.id.linearLayoutOldest);
        // The chosen order is stored in sp_sort.
        assertEquals("Oldest", TestSupport.prefs().getString("sp_sort", ""));
        TestSupport.settle(500);
        // Oldest first, the first video is s0.
        assertTrue(opened(videos, 0).toString().endsWith("%2Fs0.mp4"));
        ((TabLayout) status.findViewById(R.id.tabLayout)).getTabAt(0).view.performClick();
        TestSupport.settle(500);
        // s0 is a video, so the oldest photo is s1.
        assertTrue(opened(photos, 0).toString().endsWith("%2Fs1.jpg"));
        sort(R.id.linearLayoutNewest);
        TestSupport.settle(500);
        // Newest first, s11 is back at the top.
        assertTrue(opened(photos, 0).toString().endsWith("%2Fs11.jpg"));
    }
}
