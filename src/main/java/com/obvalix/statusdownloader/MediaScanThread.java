/*
 * Background thread that lists "jpg" files in one directory, wraps each non-empty file as a
 * MediaItem and hands the list to a PhotoAdapter. run() posts the refresh spinner to the UI
 * thread, scans on the worker, then posts updateUi. updateUi stops the spinner, shows or hides the
 * empty view, updates a tab count in mode 0 or a button in mode 10, and pushes the files to the
 * adapter. The files list is filled on the worker and read only in updateUi, which is posted after
 * scanning ends.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MediaScanThread extends Thread {

    private final Activity activity;
    private final PhotoAdapter adapter;
    /**
     * Created per thread instance and never cleared, so each scan starts empty; a Thread can only
     * be started once anyway.
     */
    private final ArrayList files = new ArrayList<>();
    private final String path;
    private final String extension = "jpg";
    private final SwipeRefreshLayout refreshLayout;
    private final NestedScrollView scrollView;
    private final int mode;

    MediaScanThread(Activity activity, PhotoAdapter adapter, String path, SwipeRefreshLayout refreshLayout, NestedScrollView scrollView, int mode) {
        this.activity = activity;
        this.adapter = adapter;
        this.path = path;
        this.refreshLayout = refreshLayout;
        this.scrollView = scrollView;
        this.mode = mode;
    }

    @SuppressWarnings("unchecked")
    private void addFile(File file){
        MediaItem feedItem = new MediaItem();
        try{
            String name = file.getAbsolutePath();
            // Missing or zero-length files are skipped, and an exception on one file is printed
            // without stopping the rest of the scan.
            if(file.exists() && file.length() > 0){
                feedItem.setFilePath(name);
                feedItem.setSize(file.length());
                feedItem.setFileName(file.getName());
                feedItem.setLastModified(file.lastModified());
                feedItem.setDateText(MyUtility.getTimeAgo(activity, file.lastModified()));
                files.add(feedItem);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Case-sensitive suffix match on the full path with no dot: "photo.jpg" passes, while
     * "photo.JPG" does not.
     */
    private boolean isImage(File file) {
        String name = file.getAbsolutePath();
        return name.endsWith(extension);
    }

    /**
     * Sorts newest first: with f1 modified at 100 and f2 at 200, the result compares 200 with 100,
     * which is positive, so f2 comes before f1.
     */
    private static int compareByDate(File f1, File f2) {
        Long long1 = f1.lastModified();
        return Long.valueOf(f2.lastModified()).compareTo(long1);
    }

    private void updateUi(){
        refreshLayout.setRefreshing(false);
        // The empty-state view is shown exactly when the scan found nothing.
        scrollView.setVisibility(files.size() == 0? View.VISIBLE : View.GONE);
        if(mode == 0){
            Status instance = (Status)Status.getInstance().get();
            instance.updateTabCount("Photo", files.size());
        }else if(mode == 10){
            DownloadsFragment instance = (DownloadsFragment)DownloadsFragment.getInstance().get();
            instance.setFactsButtonVisible(files.size());
        }
        // Modes other than 0 and 10 update only the adapter and the two views above.
        adapter.updateItems(files);
    }

    private void showRefreshing(){
        // The spinner appears only when the adapter is empty, so a rescan of a filled list does
        // not show it.
        if(adapter.getItemCount() == 0){
            refreshLayout.setRefreshing(true);
        }
    }

    protected void scanFiles() {
        // A null or empty path scans nothing, but updateUi still runs and pushes an empty list.
        if (path != null && !path.equals("")) {
            File f = new File(path);
            if (f.isDirectory()) {
                // listFiles returns null when the path cannot be listed, which the next check
                // covers.
                File[] fList = f.listFiles(file -> isImage(file));
                if (fList != null) {
                    // mode 10 takes only the ten newest files
                    if (mode == 10){
                        // Sorting happens only in mode 10, where the ten newest are needed; other
                        // modes keep the listing order.
                        Arrays.sort(fList, (file1, file2) -> compareByDate(file1, file2));
                        int loopLength = Math.min(fList.length, 10);
                        for (int i = 0; i < loopLength; i++) {
                            addFile(fList[i]);
                        }
                    } else {
                        for (File file : fList) {
                            addFile(file);
                        }
                    }
                }
            }
        }
    }

    protected void notifyFinished() {
        activity.runOnUiThread(() -> updateUi());
    }

    void notifyStarted(){
        activity.runOnUiThread(this::showRefreshing);
    }

    @Override
    public void run() {
        // Thread.run() with no Runnable target does nothing, so the work is the three steps below,
        // in order.
        super.run();
        notifyStarted();
        scanFiles();
        notifyFinished();
    }
}
