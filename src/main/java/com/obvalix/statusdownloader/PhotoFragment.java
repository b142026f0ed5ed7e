/*
 * Fragment listing status photos from the folder in the "sp_whatsApp_path" preference. A tap opens
 * a fullscreen view, and a long press starts a multi-select action mode with download, share and
 * select-all. Loading runs on a MediaLoaderThread started from reload() on every onResume and on
 * swipe-to-refresh, but only while nothing is selected. Selection state lives in the PhotoAdapter;
 * this fragment keeps the actionMode field in step with it, disabling swipe-refresh during
 * selection and re-enabling it in onDestroyActionMode. A static weak reference to the most recent
 * instance is exposed through getInstance.
 */
package com.obvalix.statusdownloader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvalix.statusmaster.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PhotoFragment extends Fragment {
    /**
     * Set in setupRecycler, so getInstance returns null until a view has been created; being weak,
     * it does not keep a destroyed fragment alive.
     */
    private static WeakReference fragmentRef;
    private Context context;
    private PhotoAdapter adapter;
    private AutoFitRecyclerView recyclerView;
    /**
     * The same list object is handed to the PhotoAdapter and to DownloadTask2, and selected
     * positions from the adapter are used directly as indexes into it.
     */
    private final ArrayList mediaList = new ArrayList<>();
    private ActionMode actionMode;
    private MediaLoaderThread loader = null;
    private NestedScrollView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyText;

    private void setupRecycler(){
        fragmentRef = new WeakReference(this);
        setHasOptionsMenu(true);
        emptyText.setText(getString(R.string.photos_empty));
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setHasFixedSize(true);
        adapter = new PhotoAdapter(requireActivity(), "PhotoFragment", mediaList, recyclerView, emptyView);
        recyclerView.setAdapter(adapter);
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);
        // This loader is built but not started; onResume calls reload(), which builds and starts a
        // fresh one.
        loader = new MediaLoaderThread(requireActivity(), adapter, MyUtility.getPrefs(context).getString("sp_whatsApp_path", ""), refreshLayout, emptyView, 0);
    }

    private void onHelpClick(View view){
        MyUtility.showCloseDialog(context);
    }

    /**
     * Indexes 0 to 3 follow the order of actionmode_menu; startSelection hides all four until the
     * first toggle calls showActionItems.
     */
    private void hideActionItems(){
        if (actionMode != null) {
            actionMode.getMenu().getItem(0).setVisible(false);
            actionMode.getMenu().getItem(1).setVisible(false);
            actionMode.getMenu().getItem(2).setVisible(false);
            actionMode.getMenu().getItem(3).setVisible(false);
        }
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.actionmode_menu, menu);

            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed here.
            return false;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.ab_download:
                    // Adds up the sizes of the selected items so the total can be checked against
                    // free space before anything starts; for example, three 2 MB items need 6 MB
                    // free.
                    SparseBooleanArray selected = adapter.getSelectedItems();
                    long size = 0;
                    for (int i = (selected.size() - 1); i >= 0; i--) {
                        int pos = selected.keyAt(i);
                        if (selected.valueAt(i)) {
                            size += ((MediaItem) mediaList.get(pos)).getSize();
                        }
                    }
                    if(size > Environment.getExternalStorageDirectory().getFreeSpace()){
                        MyUtility.showIconMessageDialog(context, R.drawable.no_space_large, getString(R.string.no_space_available));
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !MyUtility.hasStoragePermission((Activity) context)) {
                        Intent intent = new Intent(context, GrantPermission.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    } else {
                        File folder = new File(MyUtility.getPrefs(context).getString("sp_download_path", ""));
                        boolean success = true;
                        // mkdir creates only the last path segment, and the download starts only
                        // if it reports success.
                        if (!folder.exists()) {
                            try {
                                success = folder.mkdir();
                                if(success){
                                    DownloadTask2 downloadTask = new DownloadTask2(requireActivity(), adapter, mediaList, MyUtility.getPrefs(context).getString("sp_download_path", ""));
                                    downloadTask.start();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            DownloadTask2 downloadTask = new DownloadTask2(requireActivity(), adapter, mediaList, MyUtility.getPrefs(context).getString("sp_download_path", ""));
                            downloadTask.start();
                        }
                    }
                    return true;
                case R.id.ab_share:
                    try {
                        Intent intent = null;
                        Uri bmpUri = null;
                        ArrayList files = new ArrayList();
                        selected = adapter.getSelectedItems();
                        for (int i = (selected.size() - 1); i >= 0; i--) {
                            int pos = selected.keyAt(i);
                            if (selected.valueAt(i)) {
                                File f = new File(((MediaItem) mediaList.get(pos)).getFilePath());
                                // On Android 11 and later the URI is parsed straight from the file
                                // path string; earlier versions build a content URI through
                                // FileProvider with the authority from resources.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    bmpUri = Uri.parse(((MediaItem) mediaList.get(pos)).getFilePath());
                                } else {
                                    bmpUri = FileProvider.getUriForFile(requireActivity(), getString(R.string.file_provider_authority), f);
                                }
                                files.add(bmpUri);
                                // The intent is rebuilt on every matching item around the growing
                                // files list, so the one handed to the chooser carries all
                                // selected URIs.
                                intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setType("*/*");
                                intent.putExtra("mimeType", "*/*");
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

                            }
                        }
                        startActivity(Intent.createChooser(intent, "Share Status"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                case R.id.ab_select_all:
                    // The action's own title decides the branch, so it must be the exact string
                    // "Select All" for select-all to run.
                    if (item.getTitle().equals("Select All")) {
                        // Clearing first makes each toggle below set a mark rather than flip one
                        // that was already set.
                        adapter.clearSelection();
                        for (int i = 0; i < mediaList.size(); i++) {
                            if (((MediaItem) mediaList.get(i)).getFilePath() != null){
                                adapter.toggleSelection(i);
                            }
                        }
                        actionMode.setTitle(adapter.getSelectedCount() + " " + getResources().getString(R.string.selected));
                        showActionItems();
                        item.setTitle("Deselect All");
                    }else{
                        adapter.clearSelection();
                        // Deselecting everything also ends the action mode, which runs
                        // onDestroyActionMode.
                        finishSelection();
                    }
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing leftover selection here matters because reload() does nothing while any
            // item is selected.
            actionMode = null;
            refreshLayout.setEnabled(true);
            if(adapter.getSelectedItems().size() > 0){
                adapter.clearSelection();
            }
        }
    };

    public static WeakReference getInstance(){
        return fragmentRef;
    }

    /**
     * actionMode must already be non-null, since its title and menu are updated unconditionally.
     */
    private void toggleSelection(int pos) {
        refreshLayout.setEnabled(false);
        adapter.toggleSelection(pos);
        actionMode.setTitle(adapter.getSelectedCount() + " " + getResources().getString(R.string.selected));

        // Removing the last mark ends selection; otherwise item 3's title follows the count, e.g.
        // 5 of 5 selected shows "Deselect All", 4 of 5 shows "Select All".
        if (adapter.getSelectedCount() == 0) {
            finishSelection();
        } else {
            if (adapter.getSelectedCount() == mediaList.size()){
                actionMode.getMenu().getItem(3).setTitle("Deselect All");
            } else {
                actionMode.getMenu().getItem(3).setTitle("Select All");
            }

            showActionItems();
        }
    }

    private void showActionItems() {
        if (actionMode != null) {
            actionMode.getMenu().getItem(0).setVisible(true);
            actionMode.getMenu().getItem(1).setVisible(true);
            // Item 2 stays hidden in both show and hide.
            actionMode.getMenu().getItem(2).setVisible(false);
            actionMode.getMenu().getItem(3).setVisible(true);
        }
    }

    /**
     * Does nothing if a mode is already active; an empty list shows a toast instead of starting
     * one.
     */
    void startSelection(){
        if (actionMode == null) {
            if(mediaList.size() == 0){
                MyUtility.showToast(context, getString(R.string.photos_empty));
            } else if (context != null) {
                actionMode = ((Activity) context).startActionMode(actionModeCallback);
                if (actionMode != null){
                    actionMode.setTitle(adapter.getSelectedCount() + " " + getResources().getString(R.string.selected));
                }
                hideActionItems();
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
        View view = inflater.inflate(R.layout.photo_fragment, container, false);
        Button buttonHelp = view.findViewById(R.id.buttonHelp);
        emptyView = view.findViewById(R.id.nestedScrollViewEmpty);
        recyclerView = view.findViewById(R.id.recyclerView);
        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        emptyText = view.findViewById(R.id.textViewEmpty);
        setupRecycler();
        refreshLayout.setOnRefreshListener(this::reload);
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(context, recyclerView, new RecyclerItemTouchListener.TouchCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // Outside selection, a tap opens PhotoFullscreen with the referrer, the tapped
                // position and a type in the extras; during selection, it toggles that item.
                if (actionMode == null){
                    Intent intent = new Intent(context, PhotoFullscreen.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("referrer", "PhotoFragment");
                    bundle.putInt("pos", position);
                    bundle.putString("type", "WhatsApp");
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }else{
                    toggleSelection(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // If selection is already active, startSelection does nothing and the long press
                // just toggles the item.
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                startSelection();
                toggleSelection(position);
            }
        }));
        buttonHelp.setOnClickListener(this::onHelpClick);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached activity; methods reading
        // context expect to run only while attached.
        context = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        // Any change in menu visibility ends an open action mode, so selection never carries over
        // when this fragment's menu is shown or hidden.
        if (actionMode != null){
            actionMode.finish();
        }
        super.setMenuVisibility(visible);
    }

    void finishSelection(){
        if (actionMode != null){
            actionMode.finish();
        }
    }

    public void reload(){
        // Skipped while items are selected so selected positions keep pointing at the same
        // entries; each call starts a new thread without stopping an earlier one.
        if(adapter.getSelectedCount() == 0){
            loader = new MediaLoaderThread(requireActivity(), adapter, MyUtility.getPrefs(context).getString("sp_whatsApp_path", ""), refreshLayout, emptyView, 0);
            loader.start();
        }
    }

    /**
     * Any value other than "Newest" is stored as "Oldest". The list is reloaded here, and the
     * loader orders it by that value.
     */
    void saveSortOrder(String sort){
        SharedPreferences.Editor editor;
        if(sort.equals("Newest")){
            editor = MyUtility.getPrefs(context).edit();
        }else{
            editor = MyUtility.getPrefs(context).edit();
            sort = "Oldest";
        }
        // apply() writes asynchronously, but the in-memory preferences already hold the new value
        // when reload() runs next.
        editor.putString("sp_sort", sort).apply();
        reload();
    }
}
