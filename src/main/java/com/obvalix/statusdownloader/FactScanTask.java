/*
 * Scans one folder on a worker thread for files whose paths end in "jpg" and hands them to a
 * PhotoAdapter as MediaItems. run posts showLoading to the UI thread, builds the list on the
 * worker thread, then posts publishResults. publishResults stops the spinner, toggles the empty
 * view, reports the count to Status (mode 0) or DownloadsFragment (mode 10) and passes the list to
 * the adapter. Mode 10 keeps only the ten newest files; other modes keep every match in listing
 * order.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FactScanTask extends Thread {

    private final Activity activity;
    /**
     * Written only by loadFiles on the worker thread. publishResults reads it on the UI thread and
     * is posted only after loading has returned.
     */
    private final ArrayList results;
    private final PhotoAdapter adapter;
    private final String extension = "jpg";
    private final String folderPath;
    private final SwipeRefreshLayout refreshLayout;
    private final NestedScrollView emptyView;
    private final int mode;

    FactScanTask(Activity activity, PhotoAdapter adapter, String folderPath, SwipeRefreshLayout refreshLayout, NestedScrollView emptyView, int mode) {
        this.results = new ArrayList<>();
        this.activity = activity;
        this.adapter = adapter;
        this.folderPath = folderPath;
        this.refreshLayout = refreshLayout;
        this.emptyView = emptyView;
        this.mode = mode;
    }

    /**
     * Files that no longer exist or have zero length are skipped. Any exception while reading a
     * file is printed and leaves out only that file, so one bad file does not stop the scan.
     */
    private void addFile(File file) {
        MediaItem dataItem = new MediaItem();
        String path;
        try {
            path = file.getAbsolutePath();

            if (file.exists() && file.length() > 0) {

                dataItem.setFilePath(path);
                dataItem.setSize(file.length());
                dataItem.setFileName(file.getName());
                dataItem.setLastModified(file.lastModified());
                dataItem.setDateText(MyUtility.getTimeAgo(activity, file.lastModified()));
                results.add(dataItem);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-sensitive suffix test on the full path: "a.jpg" matches, while "a.JPG" and "a.jpeg" do
     * not.
     */
    private boolean isJpeg(File pathname) {
        return pathname.getAbsolutePath().endsWith(extension);
    }

    // Newest files first
    private static int compareByModified(File a, File b) {
        Long aModified = a.lastModified();
        // Compares b to a to reverse the order. With a modified at 200 and b at 100, comparing 100
        // to 200 is negative, so a sorts first.
        return Long.valueOf(b.lastModified()).compareTo(aModified);
    }

    private void publishResults() {
        refreshLayout.setRefreshing(false);
        emptyView.setVisibility(results.size() == 0 ? View.VISIBLE : View.GONE);

        if (mode == 0) {
            ((Status) Status.getInstance().get()).updateTabCount("Photo", results.size());
        } else if (mode == 10) {
            ((DownloadsFragment) DownloadsFragment.getInstance().get()).setQuotesButtonVisible(results.size());
        }

        adapter.updateItems(results);
    }

    private void showLoading() {
        if (adapter.getItemCount() == 0) {
            refreshLayout.setRefreshing(true);
        }
    }

    protected void loadFiles() {
        if (folderPath != null && !folderPath.equals("")) {
            File dir = new File(folderPath);
            if (dir.isDirectory()) {
                File[] filesList = dir.listFiles(this::isJpeg);
                if (filesList != null) {
                    if (mode == 10) {
                        Arrays.sort(filesList, FactScanTask::compareByModified);
                        // Caps the count without running past the array: 25 matches give 10 and 4
                        // matches give 4.
                        int maxItems = Math.min(filesList.length, 10);
                        for (int i = 0; i < maxItems; i++) {
                            addFile(filesList[i]);
                        }
                    } else {
                        for (File file : filesList) {
                            addFile(file);
                        }
                    }
                }
            }
        }
    }

    protected void postResults() {
        activity.runOnUiThread(this::publishResults);
    }

    void postLoading() {
        activity.runOnUiThread(this::showLoading);
    }

    @Override
    public void run() {
        // The task is built without a Runnable, so Thread.run here does nothing.
        super.run();

        postLoading();
        loadFiles();
        postResults();
    }
}
