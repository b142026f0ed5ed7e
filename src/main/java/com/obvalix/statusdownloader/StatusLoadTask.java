/*
 * Scans a directory on a worker thread for files whose path ends in "jpg", newest first, turns
 * each non-empty one into a MediaItem and hands the list to a PhotoAdapter on the UI thread. run
 * shows the refresh spinner if the adapter is empty, scans, then publishes. Publishing stops the
 * spinner, shows an empty view when nothing was found and, with limit 10, passes the count to the
 * DownloadsFragment. The item list is filled only on the worker and read on the UI thread after
 * the scan ends.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class StatusLoadTask extends Thread {
    final private Activity activity;
    final private PhotoAdapter adapter;
    final private NestedScrollView emptyLayout;
    final private String directory;
    final private String extension = "jpg";
    final private ArrayList items = new ArrayList();
    /**
     * Only the value 10 caps the number of files; any other value loads all of them.
     */
    final private int limit;
    final private SwipeRefreshLayout refreshLayout;

    StatusLoadTask(Activity activity, PhotoAdapter adapter, String directory, SwipeRefreshLayout refreshLayout, NestedScrollView emptyLayout, int limit) {
        this.activity = activity;
        this.adapter = adapter;
        this.directory = directory;
        this.refreshLayout = refreshLayout;
        this.emptyLayout = emptyLayout;
        this.limit = limit;
    }

    private void loadFiles(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles(this::isJpgFile);
            if (files != null) {
                int filesCount = files.length;
                Arrays.sort(files, StatusLoadTask::compareByModified);
                // The cap is applied before addItem filters, so with limit 10 and two empty files
                // among the ten newest, eight items are shown.
                if (limit == 10) filesCount = Math.min(files.length, 10);
                for (int i = 0; i < filesCount; i++) {
                    addItem(files[i]);
                }
            }
        }
    }

    private void addItem(File file) {
        MediaItem item = new MediaItem();
        try {
            String path = file.getAbsolutePath();
            if (file.exists()) {
                long size = file.length();
                // Files of zero length are skipped, as are files that no longer exist when read.
                if (size > 0) {
                    item.setFilePath(path);
                    item.setSize(size);
                    String name = file.getName();
                    item.setFileName(name);
                    long lastModified = file.lastModified();
                    item.setLastModified(lastModified);
                    item.setDateText(MyUtility.getTimeAgo(activity, lastModified));
                    items.add(item);
                }
            }

        } catch (Exception e) {
            // An error drops only this file; the scan goes on with the rest.
            e.printStackTrace();
        }
    }

    private boolean isJpgFile(File path) {
        // A case-sensitive suffix test with no dot: "a.jpg" matches, but "a.JPG" and "a.jpeg" do
        // not.
        return path.getAbsolutePath().endsWith(extension);
    }

    private static int compareByModified(File f1, File f2) {
        Long d1 = f1.lastModified();
        Long d2 = f2.lastModified();
        // The reversed comparison sorts newest first: a file modified at 2000 comes before one
        // modified at 1000.
        return d2.compareTo(d1);
    }

    private void publishResults() {
        refreshLayout.setRefreshing(false);
        emptyLayout.setVisibility((items.size() == 0) ? View.VISIBLE : View.GONE);
        if (limit == 10) {
            DownloadsFragment tracker = (DownloadsFragment) DownloadsFragment.getInstance().get();
            tracker.setFactsButtonVisible(items.size());
        }
        adapter.updateItems(items);
    }

    private void showRefreshing() {
        // The spinner shows only when the adapter is empty; a reload over items already shown runs
        // without it.
        if (adapter.getItemCount() == 0) refreshLayout.setRefreshing(true);
    }

    protected void scanDirectory() {
        File downloadDir = new File(directory);
        if (!downloadDir.exists()) {
            try {
                // A newly created directory yields no files, and if mkdirs fails nothing is
                // loaded, so the empty view shows either way.
                if (downloadDir.mkdirs()) loadFiles(downloadDir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            loadFiles(downloadDir);
        }
    }

    protected void notifyUi() {
        activity.runOnUiThread(this::publishResults);
    }

    void showLoading() {
        activity.runOnUiThread(this::showRefreshing);
    }

    @Override
    public void run() {
        super.run();
        showLoading();
        scanDirectory();
        notifyUi();
    }
}
