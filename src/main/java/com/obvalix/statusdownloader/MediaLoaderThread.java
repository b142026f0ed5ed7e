/*
 * Scans one folder on a background thread for images whose names end in "jpg", builds a MediaItem
 * per non-empty file sorted newest first, and hands the list to PhotoAdapter on the UI thread.
 * Below Android 11, or when the path contains "Status Master", the path is read as a plain
 * directory with File; otherwise it is parsed as a storage-access tree URI and read with
 * DocumentFile. Mode 10 keeps only the 10 newest files and updates the downloads screen, while
 * mode 0 updates the Status photo tab count and can reverse the order for the "Oldest" setting.
 * run shows the loading state, collects, optionally reverses and then posts the results.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.documentfile.provider.DocumentFile;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MediaLoaderThread extends Thread {

    private final Activity activity;
    private final PhotoAdapter adapter;
    private final String path;
    /**
     * Matched as a plain suffix with no dot, so any name ending in "jpg" is taken.
     */
    private final String extension = "jpg";
    /**
     * Filled only on this thread and passed to the adapter once, after collection ends.
     */
    private final ArrayList results = new ArrayList<>();
    private final SwipeRefreshLayout swipeRefresh;
    private final NestedScrollView scrollView;
    /**
     * 10 limits the scan to the 10 newest files and 0 drives the Status tab count and sort option;
     * other values list every file and update neither counter.
     */
    private final int mode;

    MediaLoaderThread(Activity activity, PhotoAdapter adapter, String path, SwipeRefreshLayout swipeRefresh, NestedScrollView scrollView, int mode) {
        this.activity = activity;
        this.adapter = adapter;
        this.path = path;
        this.swipeRefresh = swipeRefresh;
        this.scrollView = scrollView;
        this.mode = mode;
    }

    protected void collectMedia() {
        // A null or empty path leaves results empty, so updateViews shows the empty state.
        if (path == null || path.equals(""))
            return;
        //Below Android 11, or the app's own folder
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || path.contains("Status Master")) {
            File folder = new File(path);
            if (folder.isDirectory()) {
                File[] list = folder.listFiles(file -> isJpg(file));
                // listFiles returns null when the folder cannot be read, which leaves results
                // empty.
                if (list != null) {
                    Arrays.sort(list, (first, second) -> compareFilesByDate(first, second));
                    if (mode == 10) {
                        // With 4 files length is 4; with 25 only the 10 newest are added, since
                        // the array is already sorted newest first.
                        int length = Math.min(list.length, 10);
                        for (int i = 0; i < length; i++) {
                            addFile(list[i]);
                        }
                    } else {
                        for (File file : list) {
                            addFile(file);
                        }
                    }
                }
            }
        } else {
            //Android 11 & up
            DocumentFile dir = DocumentFile.fromTreeUri(activity, Uri.parse(path));
            // Assumes fromTreeUri returned a document for the parsed URI; only a directory is
            // scanned.
            if (dir.isDirectory()) {
                ArrayList list = filterByExtension(dir, extension);
                // Copied into an array so Arrays.sort can order it the same way as the File
                // branch.
                DocumentFile[] result = (DocumentFile[]) list.toArray(new DocumentFile[list.size()]);
                Arrays.sort(result, (first, second) -> compareDocumentsByDate(first, second));
                if (mode == 10) {
                    int length = Math.min(result.length, 10);
                    for (int i = 0; i < length; i++) {
                        addDocument(result[i]);
                    }
                } else {
                    for (DocumentFile file : result) {
                        addDocument(file);
                    }
                }
            }
        }
    }

    /**
     * Compares second to first, so larger timestamps come first: first at 200 and second at 100
     * gives a negative result, putting first ahead.
     */
    private static int compareFilesByDate(File first, File second) {
        Long a = first.lastModified();
        return (Long.valueOf(second.lastModified())).compareTo(a);
    }

    private static int compareDocumentsByDate(DocumentFile first, DocumentFile second) {
        Long a = first.lastModified();
        return (Long.valueOf(second.lastModified())).compareTo(a);
    }

    public ArrayList filterByExtension(DocumentFile dir, final String mExt) {
        final DocumentFile[] files = dir.listFiles();
        final ArrayList filterfiles = new ArrayList<>();
        for (DocumentFile file : files) {
            // Tests the whole URI string, not the display name, so the match depends on how the
            // URI ends.
            if (file.getUri().toString().endsWith(mExt)) {
                filterfiles.add(file);
            }
        }
        return filterfiles;
    }

    private boolean isJpg(File file) {
        return file.getAbsolutePath().endsWith(extension);
    }

    private void addFile(File file) {

        MediaItem item = new MediaItem();

        try {
            String filePath = file.getAbsolutePath();
            // Missing and zero-length files are skipped; an exception from one file is printed and
            // only that file is left out.
            if (file.exists()) {
                if (file.length() > 0) {
                    item.setFilePath(filePath);
                    item.setSize(file.length());
                    item.setFileName(file.getName());
                    item.setLastModified(file.lastModified());
                    item.setDateText(MyUtility.getTimeAgo(activity, file.lastModified()));
                    results.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addDocument(DocumentFile file) {

        MediaItem item = new MediaItem();

        try {
            String filePath = file.getUri().toString();
            if (file.exists()) {
                if (file.length() > 0) {
                    item.setFilePath(filePath);
                    item.setSize(file.length());
                    item.setFileName(file.getName());
                    item.setLastModified(file.lastModified());
                    item.setDateText(MyUtility.getTimeAgo(activity, file.lastModified()));
                    results.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run on the UI thread, which postResults ensures.
     */
    private void updateViews() {
        swipeRefresh.setRefreshing(false);
        // The scroll view is shown only when nothing was found and hidden otherwise.
        scrollView.setVisibility(results.size() == 0 ? View.VISIBLE : View.GONE);
        //update counter
        if (mode == 0) {
            ((Status) Status.getInstance().get()).updateTabCount("Photo", results.size());
        } else if (mode == 10) {
            ((DownloadsFragment) DownloadsFragment.getInstance().get()).setPhotosButtonVisible(results.size());
        }
        // Called last, after the counters, with the full results list.
        adapter.updateItems(results);
    }

    protected void postResults() {
        activity.runOnUiThread(this::updateViews);
    }

    private void showLoading() {
        // The spinner appears only when the adapter is still empty, so refreshing an existing grid
        // does not show it.
        if (adapter.getItemCount() == 0) {
            swipeRefresh.setRefreshing(true);
        }
    }

    void postLoading() {
        activity.runOnUiThread(this::showLoading);
    }

    @Override
    public void run() {
        super.run();
        postLoading();
        collectMedia();
        // Reversal applies only in mode 0; since collection sorts newest first, "Oldest" turns
        // that into oldest first, and any other setting keeps newest first.
        if (mode == 0 && MyUtility.getPrefs(activity).getString("sp_sort", "").equals("Oldest")) Collections.reverse(results);
        postResults();
    }
}
