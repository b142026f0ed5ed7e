/*
 * Lists video files from a folder path kept in preferences. The user can open one full screen or
 * select several for sharing or downloading. A new FileLoader thread fills the adapter on every
 * onResume, pull-to-refresh and sort change, unless items are selected. A long press starts a
 * contextual ActionMode through startSelection and onItemSelected. While the mode is open, taps
 * toggle selection, pull-to-refresh is disabled, and the share, download and select-all actions
 * treat the adapter's selection keys as indexes into items. The actionMode field is the shared
 * flag for this state, and clicks and menu visibility changes check it.
 */
package com.obvalix.statusdownloader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvalix.statusmaster.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VideoFragment extends Fragment {

    /**
     * Passed to the adapter, and its positions serve as selection keys. refreshStatuses keeps it
     * from being reloaded while anything is selected.
     */
    private final ArrayList<MediaItem> items = new ArrayList<>();

    /**
     * Non-null only while a selection is open. It is set in onCreateActionMode and cleared in
     * onDestroyActionMode.
     */
    private ActionMode actionMode;
    private VideoAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private NestedScrollView emptyView;
    private TextView emptyText;
    private AutoFitRecyclerView recyclerView;
    private Context context;
    /**
     * Static handle to the fragment whose views were most recently set up; it stays null until
     * setupViews runs.
     */
    private static WeakReference fragmentRef;

    private FileLoader loader = null;

    private void setupViews() {

        fragmentRef = new WeakReference(this);

        setHasOptionsMenu(true);

        emptyText.setText(getString(R.string.videos_empty));

        adapter = new VideoAdapter(requireActivity(), "VideoFragment", items, recyclerView, emptyView);

        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // With nested scrolling off, the list does not dispatch its scrolls to nested-scrolling
        // parents.
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);


        // This loader is built but not started. refreshStatuses, called from onResume, replaces it
        // with a new loader that uses the same arguments and starts that one.
        loader = new FileLoader(requireActivity(), adapter,
                MyUtility.getPrefs(context).getString("sp_whatsApp_path", ""),
                swipeRefresh, emptyView, 0);
    }

    private void onHelpClick(View v) {
        MyUtility.showCloseDialog(context);
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one has
     * to remain.
     */
    public VideoFragment() {

    }

    private void hideActionMenuItems() {

        if (actionMode != null) {
            // All four action items start hidden when selection begins. showActionMenuItems
            // reveals them once at least one item is selected.
            actionMode.getMenu().getItem(0).setVisible(false);
            actionMode.getMenu().getItem(1).setVisible(false);
            actionMode.getMenu().getItem(2).setVisible(false);
            actionMode.getMenu().getItem(3).setVisible(false);
        }
    }

    //Getter method for instance of outer class
    public static WeakReference getFragmentRef(){
        return fragmentRef;
    }

    private void onItemSelected(int position) {

        // Pull-to-refresh stays off for the whole selection and is turned back on in
        // onDestroyActionMode, so a swipe cannot start a reload while items are selected.
        swipeRefresh.setEnabled(false);

        adapter.toggleSelection(position);

        //Set the title of ActionMode to how many items have been selected
        actionMode.setTitle(adapter.getSelectedCount() + " " + getResources().getString(R.string.selected));

        //if selected items count == 0 (i.e, no items are selected)
        if (adapter.getSelectedCount() == 0) finishActionMode();

        else {
            // Index 3 is given the same titles that the select-all action compares. With 4 items
            // all selected it reads Deselect All; deselecting one item switches it back to Select
            // All.
            if (adapter.getSelectedCount() == items.size())
                actionMode.getMenu().getItem(3).setTitle("Deselect All");
            else
                actionMode.getMenu().getItem(3).setTitle("Select All");

            showActionMenuItems();
        }
    }

    private void showActionMenuItems() {
        if (actionMode != null) {
            actionMode.getMenu().getItem(0).setVisible(true);
            actionMode.getMenu().getItem(1).setVisible(true);
            // Index 2 stays hidden in both states; only 0, 1 and 3 become visible.
            actionMode.getMenu().getItem(2).setVisible(false);
            actionMode.getMenu().getItem(3).setVisible(true);
        }
    }

    /**
     * Class with ActionMode Callbacks
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            mode.getMenuInflater().inflate(R.menu.actionmode_menu, menu);
            // Storing the mode here makes actionMode available to the selection methods as soon as
            // the mode is created.
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed here. Item visibility is set
            // by hideActionMenuItems and showActionMenuItems instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {

                case R.id.ab_share:

                    try {
                        ArrayList<Uri> videoUris = new ArrayList<>();

                        SparseBooleanArray sbArray = adapter.getSelectedItems();
                        int count = sbArray.size();
                        Intent shareIntent = null;
                        // Walks the selection entries from last to first and uses only keys whose
                        // value is true. The intent is rebuilt on each pass around the same
                        // growing list, so the last one built carries every selected uri. With
                        // keys 1 and 4 selected, the list holds item 4's uri, then item 1's.
                        for (int i = count - 1; i >= 0; i--) {
                            int key = sbArray.keyAt(i);

                            if (sbArray.valueAt(i)) {
                                File file = new File(items.get(key).getFilePath()); //use File object instead of Uri
                                Uri fileUri;

                                // From API 30 the stored path is parsed directly as a Uri. Below
                                // that, the File is wrapped by FileProvider under the app's
                                // authority, and the read grant flag lets the receiving app open
                                // it.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    fileUri = Uri.parse(items.get(key).getFilePath());
                                } else {
                                    fileUri = FileProvider.getUriForFile(requireActivity(),
                                            getString(R.string.file_provider_authority), file);
                                }

                                videoUris.add(fileUri);

                                shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                // setFlags replaces any earlier flags with the read grant alone.
                                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.setType("*/*");
                                shareIntent.putExtra("mimeType", "*/*");
                                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, videoUris);
                            }
                        }
                        //Image is not actually shared. User is prompted for applications

                        startActivity(Intent.createChooser(shareIntent, "Share Status"));
                    } catch (Exception e) {
                        // Any exception while building or starting the share is printed, and the
                        // click is still reported as handled.
                        e.printStackTrace();
                    }

                    return true;

                // Sums the sizes of the selected files first. Downloading starts only if that
                // total fits and, on API 23 and above, storage permission is granted. Otherwise the
                // GrantPermission screen opens.
                case R.id.ab_download:

                    SparseBooleanArray selected = adapter.getSelectedItems();
                    int count = selected.size();
                    long size = 0;

                    for (int i = count - 1; i >= 0; i--) {
                        int key = selected.keyAt(i);

                        if (selected.valueAt(i)) {
                            // The sum is compared with getFreeSpace, which counts bytes. For
                            // example, selected sizes of 3,000,000 and 5,000,000 total 8,000,000;
                            // with 6,000,000 free, the no-space dialog shows and nothing
                            // downloads.
                            size += items.get(key).getSize();
                        }
                    }

                    if (size > Environment.getExternalStorageDirectory().getFreeSpace())

                        MyUtility.showIconMessageDialog(context,
                                R.drawable.no_space_large,
                                getString(R.string.no_space_available)
                        );

                    else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                            !MyUtility.hasStoragePermission((Activity) context)) {

                        Intent intent = new Intent(context, GrantPermission.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    } else {
                        // The download path is read again from preferences. mkdir creates only the
                        // last path element, so if its parent is missing no DownloadTask is
                        // started.
                        File downloadDir = new File(MyUtility.getPrefs(context).getString("sp_download_path", ""));

                        //If directory is not found
                        if (!downloadDir.exists()) {

                            try {
                                boolean isMade = downloadDir.mkdir();

                                if (isMade)
                                    new DownloadTask(requireActivity(), adapter, items, MyUtility.getPrefs(context).getString("sp_download_path", "")).start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        //If directory is available
                        else
                            new DownloadTask(requireActivity(), adapter, items, MyUtility.getPrefs(context)
                                    .getString("sp_download_path", "")).start();
                    }

                    return true;

                case R.id.ab_select_all:

                    if (item.getTitle().equals("Select All")) {

                        // Clearing first matters because toggling an already selected item
                        // deselects it. With three items and item 1 selected, toggling without
                        // clearing would leave 0 and 2 selected; clearing first leaves all three
                        // selected.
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

                default:
                    return false;
            }
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whenever the mode ends, including through finishActionMode and
            // setMenuVisibility. Taps go back to opening the viewer, refresh is re-enabled, and
            // any leftover selection is cleared.
            actionMode = null;
            swipeRefresh.setEnabled(true);
            if (adapter.getSelectedItems().size() > 0) adapter.clearSelection();
        }
    };


    void startSelection() {

        // Does nothing while a selection is already open, so a long press during selection only
        // toggles the pressed item.
        if (actionMode == null) {

            if (items.size() == 0) {
                MyUtility.showToast(context, getString(R.string.videos_empty));
            } else {

                //Start the ActionMode
                if (context != null) {

                    // Started on the host activity as a framework ActionMode. The title shows the
                    // selected count before the long-pressed item is toggled.
                    actionMode = ((Activity) context).startActionMode(actionModeCallback);

                    if (actionMode != null)
                        actionMode.setTitle(adapter.getSelectedCount() + " " +
                                getResources().getString(R.string.selected));

                    hideActionMenuItems();
                }
            }
        }
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.video_fragment, container, false);

        Button helpButton = rootView.findViewById(R.id.buttonHelp);
        emptyView = rootView.findViewById(R.id.nestedScrollViewEmpty);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        emptyText = rootView.findViewById(R.id.textViewEmpty);

        setupViews();

        swipeRefresh.setOnRefreshListener(this::refreshStatuses);


        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(context, recyclerView, new RecyclerItemTouchListener.TouchCallback() {

            @Override
            public void onItemClick(View view, int position) {

                if (actionMode == null) {

                    // Outside selection, a tap opens VideoFullscreen with referrer, pos and type
                    // extras, where pos is the tapped adapter position.
                    Intent viewerIntent = new Intent(context, VideoFullscreen.class);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("referrer", "VideoFragment");
                    bundle2.putInt("pos", position);
                    bundle2.putString("type", "WhatsApp");
                    viewerIntent.putExtras(bundle2);
                    viewerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(viewerIntent);
                } else {
                    onItemSelected(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                // A long press opens selection if needed and then toggles the pressed item, so the
                // first long press leaves exactly one item selected.
                startSelection();

                onItemSelected(position);
            }
        }));


        helpButton.setOnClickListener(this::onHelpClick);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        context = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so changes to the folder made while the fragment was away
        // appear. The reload is skipped while items are selected.
        refreshStatuses();
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        // Any menu visibility change, whether shown or hidden, ends an open selection before the
        // new state is passed on.
        if (actionMode != null)
            actionMode.finish();

        super.setMenuVisibility(visible);
    }


    void finishActionMode() {
        if (actionMode != null) actionMode.finish();
    }


    public void refreshStatuses() {

        // The selected count gates the reload so selection keys keep pointing at the same items.
        // Each reload builds and starts a new FileLoader.
        if (adapter.getSelectedCount() == 0) {

            loader = new FileLoader(requireActivity(), adapter,
                    MyUtility.getPrefs(context).getString("sp_whatsApp_path", ""),
                    swipeRefresh, emptyView, 0);

            loader.start();
        }
    }


    void saveSortOrder(String sortOrder) {

        // Any value other than "Newest" is stored as "Oldest". The list is reloaded, and the
        // loader orders it by that value.
        if (sortOrder.equals("Newest"))
            MyUtility.getPrefs(context).edit().putString("sp_sort", "Newest").apply();
        else
            MyUtility.getPrefs(context).edit().putString("sp_sort", "Oldest").apply();

        refreshStatuses();
    }
}
