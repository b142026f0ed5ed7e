/*
 * Lists the downloaded videos found in the folder saved under the "sp_download_path" preference,
 * in a grid fed by the items list, VideoAdapter and a FileLoader. Outside selection mode a tap
 * opens VideoFullscreen at that position. A long press opens a contextual action mode, in which
 * taps toggle items and the menu offers delete confirmation, select-all and sharing through
 * FileProvider. The actionMode field is the switch between the two modes; the action mode callback
 * sets and clears it. Rescans run on resume and on swipe-to-refresh only when no item is selected,
 * and a refresh also replaces the banner ad.
 */
package com.obvalix.statusdownloader;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvalix.statusmaster.R;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class DownloadedVideos extends AppCompatActivity {
    /**
     * Passed to VideoAdapter in setupList; selection positions from the adapter are used directly
     * as indexes into this list when deleting, sharing and counting.
     */
    private final ArrayList<MediaItem> items = new ArrayList<>();
    private VideoAdapter adapter;

    private AutoFitRecyclerView recyclerView;
    private Button helpButton;
    private TextView emptyText;
    private NestedScrollView emptyScrollView;
    private FrameLayout adContainer;
    private AdView adView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Constructed in setupList without starting; each reloadIfEmpty call swaps in a new loader and
     * starts it.
     */
    private FileLoader loader = null;
    /**
     * Stays null except while selection mode is open, and the tap handler checks it.
     */
    private androidx.appcompat.view.ActionMode actionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloaded_videos);

        helpButton = findViewById(R.id.buttonHelp);
        adContainer = findViewById(R.id.ad_view_container);
        emptyScrollView = findViewById(R.id.nestedScrollViewEmpty);
        recyclerView = findViewById(R.id.recyclerView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        emptyText = findViewById(R.id.textViewEmpty);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        ImageView imageViewBack = myToolbar.findViewById(R.id.imageViewBack);

        // Creates the adapter that onResume and the touch callbacks rely on, so it comes first.
        setupList();
        setupAd();
        // Pulling down rescans when nothing is selected and reloads the banner; refresh clears the
        // spinner itself.
        swipeRefreshLayout.setOnRefreshListener(this::refresh);

        // A tap opens the viewer when no action mode is active, and toggles that item's selection
        // when one is.
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(this, recyclerView, new RecyclerItemTouchListener.TouchCallback() {
            @Override
            public void onItemClick(View view, int position) {
                if (actionMode == null) {
                    //Normal Click Mode
                    Intent intentVideoFullscreen = new Intent(DownloadedVideos.this, VideoFullscreen.class);
                    Bundle extras = new Bundle();
                    // Sends the screen tag and the tapped position, e.g. the first tile sends pos
                    // 0.
                    extras.putString("referrer", "DownloadedVideos");
                    extras.putInt("pos", position);
                    intentVideoFullscreen.putExtras(extras);
                    intentVideoFullscreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intentVideoFullscreen);
                } else {
                    //Selection Mode
                    toggleSelection(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // If the mode is already open this call does nothing, so the long press only flips
                // the item's selection.
                enterSelectionMode();
                toggleSelection(position);
            }
        }));

        imageViewBack.setOnClickListener(this::onBackClick);
    }

    /**
     * Kicks off the rescan, swaps the banner and ends the refresh indicator immediately after
     * starting the rescan.
     */
    private void refresh() {
        reloadIfEmpty();
        setupAd();
        swipeRefreshLayout.setRefreshing(false);
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    private void setupList() {
        emptyText.setText(getString(R.string.downloads_videos_empty));
        helpButton.setVisibility(View.GONE);

        // The "DownloadedVideos" tag matches the referrer given to VideoFullscreen and the tag
        // passed to the confirm dialog.
        adapter = new VideoAdapter(this, "DownloadedVideos", items, recyclerView, emptyScrollView);

        // Caches up to 20 off-screen views and marks the grid size as fixed to cut re-binding and
        // re-measuring while scrolling.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // Reads the folder path, or an empty string when the preference is unset; nothing is
        // scanned until onResume, which Android always runs after onCreate.
        loader = new FileLoader(this,
                adapter, MyUtility.getPrefs(this).getString("sp_download_path", ""),
                swipeRefreshLayout, emptyScrollView, 1);

    }

    public void enterSelectionMode() {
        if (actionMode == null) {
            //Start Selection Mode
            startSupportActionMode(actionModeCallback);
            // onCreateActionMode has already stored the new mode by the time
            // startSupportActionMode returns, so setting the title here works; the count shown is
            // from before the pressed item is toggled.
            actionMode.setTitle(adapter.getSelectedCount() + " " + this.getResources().getString(R.string.selected));
            // All four menu entries start hidden; the toggleSelection call that follows a long
            // press shows entries 1 to 3.
            hideSelectionItems();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onDestroy() {
        // Frees the banner when the activity ends.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Keeps the banner paused while the activity is in the background.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first scan happens here, and later returns rescan too, unless items are selected.
        reloadIfEmpty();
        if (adView != null)
            adView.resume();
    }

    public void setupAd() {
        // Destroys any earlier banner before making a new one, so repeated refreshes keep a single
        // AdView.
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(this);
        MyUtility.loadBannerAd(this, adContainer, adView, "TopBottom");
    }


    /**
     * Called to close selection mode once no item remains selected.
     */
    public void finishActionMode() {
        MyUtility.cancelAction(actionMode);
    }


    /**
     * Removes every selected video file and its list entry; a file that fails to delete stays
     * listed and selected.
     */
    public void deleteSelected() {
        try {
            ContentResolver cr = getContentResolver();
            SparseBooleanArray selectedItemPositions;
            boolean deleted;

            selectedItemPositions = adapter.getSelectedItems();

            // Iterating from the largest selected position down means a removal that shifts later
            // entries never moves one not yet handled; e.g. with positions 1 and 3 selected, 3
            // goes before 1.
            for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
                int key = selectedItemPositions.keyAt(i);
                deleted = false;
                // Skips keys whose stored value is false.
                if (selectedItemPositions.valueAt(i)) {
                    try {
                        // From Android 11 a path outside Status Master is read as a document Uri
                        // string. The app's own folder and older versions use a plain file path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !items.get(key).getFilePath().contains("Status Master")) {
                            // deleteDocument throws FileNotFoundException when the document is
                            // gone, which is caught per item so the other deletions still run.
                            deleted = DocumentsContract.deleteDocument(cr, Uri.parse(items.get(key).getFilePath()));
                        } else {
                            File file = new File(items.get(key).getFilePath());
                            // A failed File.delete just returns false, leaving deleted unset.
                            deleted = file.delete();
                        }

                        // The list is updated only after a confirmed delete, and the mode closes
                        // once the adapter has no selected items left.
                        if (deleted) {
                            adapter.removeItem(key);
                            if (adapter.getSelectedItems().size() == 0) {
                                finishActionMode();
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                }
            }

        } catch (Exception e) {
            // Any other exception aborts the remaining deletions and is logged.
            e.printStackTrace();
        }
    }

    public void hideSelectionItems() {
        // Nothing happens without an open mode; the four indices follow the inflated menu order.
        if (actionMode != null) {
            actionMode.getMenu().getItem(0).setVisible(false);
            actionMode.getMenu().getItem(1).setVisible(false);
            actionMode.getMenu().getItem(2).setVisible(false);
            actionMode.getMenu().getItem(3).setVisible(false);

        }
    }

    public void reloadIfEmpty() {
        // No rescan while a selection exists, because its positions point into items and a rebuilt
        // list could move them.
        if (adapter.getSelectedCount() == 0) {
            loader = new FileLoader(this,
                    adapter, MyUtility.getPrefs(this).getString("sp_download_path", ""),
                    swipeRefreshLayout, emptyScrollView, 1);
            // The fresh loader overwrites the previous reference and is started.
            loader.start();
        }
    }

    private final androidx.appcompat.view.ActionMode.Callback actionModeCallback = new androidx.appcompat.view.ActionMode.Callback() {

        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            // Once actionMode is null, taps open the player again; swipe refresh, disabled during
            // selection, is re-enabled.
            actionMode = null;
            swipeRefreshLayout.setEnabled(true);
            // Drops any remaining selection so the next mode starts empty.
            if (adapter.getSelectedItems().size() > 0) {
                adapter.clearSelection();
            }

        }

        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.actionmode_menu, menu);
            // Assigning the field here lets enterSelectionMode set the title straight after
            // startSupportActionMode; true lets the mode show.
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            // False signals that the menu needs no update; visibility is handled by the show/hide
            // helpers.
            return false;
        }

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.ab_delete:
                    // Shows a confirmation dialog with this screen's tag and prompt text; no
                    // deletion happens in this branch.
                    MyUtility.showConfirmDialog(DownloadedVideos.this, "DownloadedVideos", getResources().getString(R.string.delete_selected_videos));
                    return true;
                case R.id.ab_select_all:
                    // Checks the literal title text. Clearing first, then toggling every index,
                    // selects everything; with 1 of 4 selected, toggling alone would give 3, this
                    // gives 4.
                    if (item.getTitle().equals("Select All")) {
                        adapter.clearSelection();
                        for (int i = 0; i < items.size(); i++) {
                            adapter.toggleSelection(i);
                        }
                        actionMode.setTitle(adapter.getSelectedCount() + " " + DownloadedVideos.this.getResources().getString(R.string.selected));
                        showSelectionItems();
                        item.setTitle("Deselect All");
                    } else {
                        // In the "Deselect All" state the selection is cleared and the mode
                        // closed.
                        adapter.clearSelection();
                        finishActionMode();
                    }
                    return true;
                case R.id.ab_share:
                    try {

                        ArrayList<Uri> urisList = new ArrayList<>();

                        SparseBooleanArray selectedItemPositions = adapter.getSelectedItems();
                        Intent i = null;
                        // Builds one FileProvider Uri per selected path, last position first; a
                        // path outside the provider's configured roots makes getUriForFile throw
                        // into the catch.
                        for (int selectedNo = selectedItemPositions.size() - 1; selectedNo >= 0; selectedNo--) {
                            int key = selectedItemPositions.keyAt(selectedNo);
                            if (selectedItemPositions.valueAt(selectedNo)) {
                                File f = new File(items.get(key).getFilePath());
                                Uri videoUri = FileProvider.getUriForFile(DownloadedVideos.this, getString(R.string.file_provider_authority), f);
                                urisList.add(videoUri);
                                // Each pass recreates the intent with the list so far, so the
                                // final one holds every Uri, e.g. two selected videos give two
                                // streams; the read flag lets the receiving app open them.
                                i = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                i.setType("*/*");
                                i.putExtra("mimeType", "*/*");
                                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisList);
                            }
                        }
                        startActivity(Intent.createChooser(i, "Share Video"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
            }
            // Ids not matched above are left unhandled.
            return false;
        }
    };

    public void toggleSelection(int position) {
        // Disables pull-to-refresh during selection so a rescan cannot change positions under it;
        // onDestroyActionMode re-enables it.
        swipeRefreshLayout.setEnabled(false);
        adapter.toggleSelection(position);
        actionMode.setTitle(adapter.getSelectedCount() + " " + this.getResources().getString(R.string.selected));
        // Removing the last selection ends the mode.
        if (adapter.getSelectedCount() == 0) {
            finishActionMode();
        } else {
            // Switches index 3's title between the two texts the select-all branch tests: 6 of 6
            // selected gives "Deselect All", 5 of 6 gives "Select All".
            if (adapter.getSelectedCount() == items.size()) {
                actionMode.getMenu().getItem(3).setTitle("Deselect All");
            } else {
                actionMode.getMenu().getItem(3).setTitle("Select All");
            }
            showSelectionItems();
        }
    }

    public void showSelectionItems() {
        if (actionMode != null) {
            // Entry 0 is hidden here as well, so selection mode only ever shows entries 1 to 3.
            actionMode.getMenu().getItem(0).setVisible(false);
            actionMode.getMenu().getItem(1).setVisible(true);
            actionMode.getMenu().getItem(2).setVisible(true);
            actionMode.getMenu().getItem(3).setVisible(true);
        }
    }
}
