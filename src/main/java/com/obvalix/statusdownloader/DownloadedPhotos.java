/*
 * Shows the saved photos in a recycler view, opens one full screen on tap, and supports
 * multi-selection for sharing or deleting. A MediaLoaderThread fills the list from the folder path
 * stored under sp_download_path. It is rebuilt and started on every resume and pull-to-refresh,
 * but only while no item is selected. Long pressing opens an appcompat action mode; the touch
 * callbacks, the action callback and deleteSelected then work through the shared actionMode field
 * and the adapter's selection, and closing the mode resets both. A banner AdView is recreated on
 * refresh and follows the activity's pause, resume and destroy.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvalix.statusmaster.R;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class DownloadedPhotos extends AppCompatActivity {

    private Button helpButton;
    private FrameLayout adContainer;
    private NestedScrollView emptyScrollView;
    private AutoFitRecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyTextView;
    private PhotoAdapter adapter;
    /**
     * Handed to the adapter when it is built; the selected positions used for sharing and deleting
     * index into this list.
     */
    private final ArrayList<MediaItem> items = new ArrayList<>();
    /**
     * Each load creates a fresh MediaLoaderThread instead of reusing this one.
     */
    private MediaLoaderThread loader = null;
    /**
     * Set by onCreateActionMode and cleared by onDestroyActionMode, so it is non-null only while
     * the selection mode is visible.
     */
    private ActionMode actionMode;
    /**
     * loadAd replaces this with a new instance, and the lifecycle methods always act on the
     * current one.
     */
    private AdView adView;

    /**
     * Pull-to-refresh handler: reloads photos when nothing is selected, rebuilds the banner, and
     * stops the spinner immediately rather than when loading ends.
     */
    private void refreshPhotos() {
        loadPhotosIfEmpty();
        loadAd();
        swipeRefreshLayout.setRefreshing(false);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Builds the adapter over items with the recycler and empty-state views and keeps 20 item
     * views cached; the view fields must already be found in onCreate.
     */
    private void setupRecyclerView() {
        emptyTextView.setText(getString(R.string.downloads_photos_empty));
        helpButton.setVisibility(View.GONE);
        adapter = new PhotoAdapter(this, "DownloadedPhotos", items, recyclerView, emptyScrollView);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        loader = new MediaLoaderThread(this, adapter, MyUtility.getPrefs(this).getString("sp_download_path", ""), swipeRefreshLayout, emptyScrollView, 1);
    }

    /**
     * The null check keeps a single mode open; long presses during selection do not start another.
     */
    public void startSelection() {
        if (actionMode == null) {
            // startSupportActionMode invokes onCreateActionMode before returning, which assigns
            // actionMode for the title call below.
            startSupportActionMode(actionModeCallback);
            actionMode.setTitle(adapter.getSelectedCount() + " " + getResources().getString(R.string.selected));
            // All entries start hidden until toggleItemSelection reports a selected position.
            hideActionMenuItems();
        }
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Called on every close of the mode. It resets actionMode so a later long press can open a
        // new one, re-enables pull-to-refresh, and clears any remaining selection.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            swipeRefreshLayout.setEnabled(true);
            if (adapter.getSelectedItems().size() > 0) adapter.clearSelection();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.actionmode_menu, menu);
            actionMode = mode;
            return true;
        }

        // False means the menu is left as is; the show and hide helpers set visibility directly.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.ab_delete:
                    // This branch only raises a confirmation dialog tagged with this screen's
                    // name; it deletes nothing itself.
                    MyUtility.showConfirmDialog(DownloadedPhotos.this, "DownloadedPhotos", getResources().getString(R.string.delete_selected_photos));
                    return true;
                case R.id.ab_select_all:
                    // The title serves as the state. "Select All" clears and then toggles each
                    // index, so 1 of 6 selected becomes 6 of 6; the other title clears the
                    // selection and ends the mode.
                    if (item.getTitle().equals("Select All")) {
                        adapter.clearSelection();
                        for (int i = 0; i < items.size(); i++) {
                            adapter.toggleSelection(i);
                        }
                        actionMode.setTitle(adapter.getSelectedCount() + " " + getResources().getString(R.string.selected));
                        showActionMenuItems();
                        item.setTitle("Deselect All");
                    } else {
                        adapter.clearSelection();
                        finishActionMode();
                    }
                    return true;
                case R.id.ab_share:
                    try {
                        Intent shareIntent = null;
                        ArrayList<Uri> fileUris = new ArrayList<>();
                        SparseBooleanArray sparseBooleanArray = adapter.getSelectedItems();
                        // Keys in a SparseBooleanArray are ascending, so this runs from the
                        // highest selected position down and ignores false entries.
                        for (int i = sparseBooleanArray.size() - 1; i >= 0; i--) {
                            int key = sparseBooleanArray.keyAt(i);
                            if (sparseBooleanArray.valueAt(i)) {
                                File file = new File(items.get(key).getFilePath());
                                // Each path is wrapped in a FileProvider content URI, because
                                // other apps cannot read a plain file path handed to them.
                                fileUris.add(FileProvider.getUriForFile(DownloadedPhotos.this, getString(R.string.file_provider_authority), file));
                                // A new intent is built for every selected item, but all of them
                                // share fileUris, so the final intent lists every URI with read
                                // permission granted.
                                shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.setType("*/*");
                                shareIntent.putExtra("mimeType", "*/*");
                                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                            }
                        }
                        // Failures while sharing are printed and the selection mode remains open.
                        startActivity(Intent.createChooser(shareIntent, "Share Photo"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloaded_photos);

        helpButton = findViewById(R.id.buttonHelp);
        adContainer = findViewById(R.id.ad_view_container);
        emptyScrollView = findViewById(R.id.nestedScrollViewEmpty);
        recyclerView = findViewById(R.id.recyclerView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        emptyTextView = findViewById(R.id.textViewEmpty);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView imageViewBack = toolbar.findViewById(R.id.imageViewBack);

        // Needs the view lookups above and must come before the touch listener, whose callbacks
        // use adapter.
        setupRecyclerView();
        loadAd();

        swipeRefreshLayout.setOnRefreshListener(
                this::refreshPhotos
        );

        // Outside selection, a tap opens the full-screen viewer; inside it, a tap toggles the
        // item. A long press always starts selection and toggles the pressed photo.
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(this, recyclerView, new RecyclerItemTouchListener.TouchCallback() {
            @Override
            public void onItemClick(View view, int position) {
                if (actionMode == null) {
                    Intent intent = new Intent(DownloadedPhotos.this, PhotoFullscreen.class);
                    Bundle b = new Bundle();
                    // PhotoFullscreen gets this screen's name as referrer and the tapped position
                    // as pos.
                    b.putString("referrer", "DownloadedPhotos");
                    b.putInt("pos", position);
                    intent.putExtras(b);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                } else {
                    toggleItemSelection(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // Opening the mode first guarantees actionMode is set when toggleItemSelection
                // uses it.
                startSelection();
                toggleItemSelection(position);
            }
        }));


        imageViewBack.setOnClickListener(
                this::onBackClicked
        );
    }

    /**
     * The banner is destroyed with the activity, and pause and resume are passed on to it below as
     * well.
     */
    @Override
    public void onDestroy() {
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Every return to the screen reloads the photos, for example after the viewer closes,
        // unless items are selected.
        super.onResume();
        loadPhotosIfEmpty();
        if (adView != null) adView.resume();
    }

    /**
     * Destroying the old banner first leaves a single live AdView after any number of refreshes.
     */
    public void loadAd() {
        if (adView != null) adView.destroy();
        adView = new AdView(this);
        MyUtility.loadBannerAd(DownloadedPhotos.this, adContainer, adView, "TopBottom");
    }

    public void finishActionMode() {
        MyUtility.cancelAction(actionMode);
    }

    /**
     * Removes each selected photo from storage and, when that succeeds, from the adapter.
     */
    public void deleteSelected() {
        try {
            ContentResolver contentResolver = getContentResolver();
            SparseBooleanArray sparseBooleanArray = adapter.getSelectedItems();
            // Going from the highest position down means every removeItem call lies above the keys
            // still waiting in the loop.
            for (int i = sparseBooleanArray.size() - 1; i >= 0; i--) {
                int key = sparseBooleanArray.keyAt(i);
                if (sparseBooleanArray.valueAt(i)) {
                    try {
                        boolean isDeleted;
                        // From Android 11 a path outside Status Master is parsed as a document URI;
                        // the app's own folder and older versions use a plain file path.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !items.get(key).getFilePath().contains("Status Master")) {
                            Uri fileUri = Uri.parse(items.get(key).getFilePath());
                            isDeleted = DocumentsContract.deleteDocument(contentResolver, fileUri);
                        } else {
                            File file = new File(items.get(key).getFilePath());
                            isDeleted = file.delete();
                        }

                        // An item whose delete returns false stays listed and selected. When the
                        // adapter reports an empty selection, the action mode is finished.
                        if (isDeleted) {
                            adapter.removeItem(key);
                            if (adapter.getSelectedItems().size() == 0) {
                                finishActionMode();
                            }
                        }
                    } catch (FileNotFoundException e) {
                        // A missing document only logs and the loop continues; any other exception
                        // stops the remaining deletes through the outer catch.
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides entries 0 to 3; startSelection calls it because nothing is selected when the mode
     * first opens.
     */
    public void hideActionMenuItems() {
        if (actionMode != null) {
            actionMode.getMenu().getItem(0).setVisible(false);
            actionMode.getMenu().getItem(1).setVisible(false);
            actionMode.getMenu().getItem(2).setVisible(false);
            actionMode.getMenu().getItem(3).setVisible(false);
        }
    }

    /**
     * Runs only when the selection count is zero, so a reload cannot shift positions that are
     * selected. It then starts a new MediaLoaderThread on the stored download path.
     */
    public void loadPhotosIfEmpty() {
        if (adapter.getSelectedCount() == 0) {
            loader = new MediaLoaderThread(DownloadedPhotos.this, adapter, MyUtility.getPrefs(this).getString("sp_download_path", ""), swipeRefreshLayout, emptyScrollView, 1);
            loader.start();
        }
    }

    /**
     * actionMode must already be set, which both callers ensure. Disabling pull-to-refresh keeps
     * reloads out until the mode closes.
     */
    public void toggleItemSelection(int position) {
        swipeRefreshLayout.setEnabled(false);
        adapter.toggleSelection(position);

        // The count comes before the localized word: 2 selected photos give "2 " followed by the
        // selected string.
        actionMode.setTitle(adapter.getSelectedCount() + " " + getResources().getString(R.string.selected));

        // Emptying the selection closes the mode. Otherwise entry 3 says "Deselect All" only when
        // the count equals items.size() (for example 7 of 7), and "Select All" in every other
        // case.
        if (adapter.getSelectedCount() == 0) {
            finishActionMode();
        } else {
            if (adapter.getSelectedCount() == items.size()) {
                actionMode.getMenu().getItem(3).setTitle("Deselect All");
            } else {
                actionMode.getMenu().getItem(3).setTitle("Select All");
            }
            showActionMenuItems();
        }
    }

    /**
     * With a selection present, entry 0 remains hidden while entries 1 to 3 are shown.
     */
    public void showActionMenuItems() {
        if (actionMode != null) {
            actionMode.getMenu().getItem(0).setVisible(false);
            actionMode.getMenu().getItem(1).setVisible(true);
            actionMode.getMenu().getItem(2).setVisible(true);
            actionMode.getMenu().getItem(3).setVisible(true);
        }
    }
}
