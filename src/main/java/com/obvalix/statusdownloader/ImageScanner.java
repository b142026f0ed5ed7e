/*
 * Scans one folder on a background thread for files whose path ends in jpg, orders them newest
 * first, and passes them to a PhotoAdapter on the UI thread. run posts showLoading, scans, and
 * then posts updateUi, so the spinner appears before the scan and the adapter update lands after
 * it. Each instance fills its own found list, and as a Thread it can be started only once, so each
 * rescan needs a new scanner.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ImageScanner extends Thread {

    private final PhotoAdapter adapter;
    private final Activity activity;
    private final ArrayList<MediaItem> found = new ArrayList<>();
    private final String folderPath;
    private final SwipeRefreshLayout swipeRefresh;
    private final NestedScrollView emptyView;
    /**
     * A limit of exactly 10 keeps only the ten newest files and also reports the count to
     * DownloadsFragment.setQuotesButtonVisible. Any other value keeps every matching file.
     */
    private final int limit;
    private final String extension = "jpg";

    ImageScanner(Activity activity, PhotoAdapter adapter, String path, SwipeRefreshLayout swipeRefresh,
                 NestedScrollView emptyView, int limit) {
        this.activity = activity;
        this.adapter = adapter;
        this.folderPath = path;
        this.swipeRefresh = swipeRefresh;
        this.emptyView = emptyView;
        this.limit = limit;

    }


    @Override
    public void run() {
        super.run();

        showProgress();

        scan();

        postUpdate();
    }

    protected void scan() {

        File downloadDir = new File(folderPath);

        //If directory is not found
        if (!downloadDir.exists()) {

            try {
                // A missing folder is created together with any missing parents and then scanned.
                // If creation fails, found stays empty and updateUi shows the empty view.
                boolean isMade = downloadDir.mkdirs();

                if (isMade)
                    scanDirectory(downloadDir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //If directory is found
        else
            scanDirectory(downloadDir);
    }


    private void scanDirectory(File directory) {

        if (directory.isDirectory()) {
            File[] files = directory.listFiles(this::isJpeg);

            if (files != null) {
                // The list is sorted before the cut, so the first ten entries are the ten newest.
                Arrays.sort(files, ImageScanner::compareByModified); //sort the files

                if (limit == 10) {
                    //show only the top 10 files
                    int minLength = Math.min(files.length, 10);

                    for (int index = 0; index < minLength; index++) {
                        File file = files[index];
                        addFile(file);
                    }
                } else {
                    for (File file : files) {
                        addFile(file);
                    }
                }
            }
        }
    }

    private void addFile(File file) {
        final MediaItem item = new MediaItem();

        try {
            String path = file.getAbsolutePath();

            // Files that have vanished or are zero bytes long are skipped.
            if (file.exists() && file.length() > 0) {
                item.setFilePath(path);
                item.setSize(file.length());
                item.setFileName(file.getName());
                item.setLastModified(file.lastModified());
                item.setDateText(MyUtility.getTimeAgo(activity, file.lastModified()));
                found.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private boolean isJpeg(File f) {
        // The suffix test is case-sensitive and runs on the full path: a.jpg matches, while a.jpeg
        // and a.JPG do not.
        return f.getAbsolutePath().endsWith(extension);
    }

    private static int compareByModified(File f1, File f2) {
        Long mtime1 = f1.lastModified();
        Long mtime2 = f2.lastModified();

        // Sorts in descending order. If f1 was modified at 100 and f2 at 200, 200.compareTo(100)
        // is positive, so f2 sorts first.
        return mtime2.compareTo(mtime1);
    }

    private void updateUi() {

        swipeRefresh.setRefreshing(false);

        if (found.size() == 0) emptyView.setVisibility(View.VISIBLE);
        else emptyView.setVisibility(View.GONE);

        if (limit == 10)
            ((DownloadsFragment) DownloadsFragment.getInstance().get()).setQuotesButtonVisible(found.size());

        adapter.updateItems(found);
    }

    private void showLoading() {

        // The spinner appears only when the adapter is empty, so rescanning a filled list does not
        // show it.
        if (adapter.getItemCount() == 0)
            swipeRefresh.setRefreshing(true);
    }

    protected void postUpdate() {

        activity.runOnUiThread(this::updateUi);
    }

    void showProgress() {

        activity.runOnUiThread(this::showLoading);
    }

}
