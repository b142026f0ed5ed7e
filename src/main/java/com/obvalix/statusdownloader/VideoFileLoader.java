/*
 * Scans one directory on a background thread for files ending in mp4 and hands the resulting media
 * items to a VideoAdapter. run posts the loading spinner to the UI thread, builds the list off the
 * UI thread in loadVideos, then posts updateUi, which sets the empty view and gives the list to
 * the adapter. Files are sorted newest first. With maxFiles 10 only the ten newest are kept and
 * the count goes to DownloadsFragment; with 0 the count goes to the Status tab; any other value
 * loads every file and reports nothing. A Thread can be started only once, so each scan needs a
 * new loader.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class VideoFileLoader extends Thread {

    private final Activity activity;
    private final VideoAdapter adapter;
    private final String directoryPath;
    private final SwipeRefreshLayout refreshLayout;
    private final NestedScrollView emptyView;
    private final int maxFiles;

    /**
     * Filled on the worker thread, and read on the UI thread only after loadVideos has returned,
     * through the posted updateUi.
     */
    private final ArrayList videos = new ArrayList<>();
    private final String fileExtension = "mp4";

    VideoFileLoader(Activity activity, VideoAdapter adapter,  String directoryPath,
                    SwipeRefreshLayout refreshLayout, NestedScrollView emptyView,
                    int maxFiles) {
        this.activity = activity;
        this.adapter = adapter;
        this.directoryPath = directoryPath;
        this.refreshLayout = refreshLayout;
        this.emptyView = emptyView;
        this.maxFiles = maxFiles;

    }


    /**
     * Missing or empty files are skipped. A failure on one file is logged and the scan moves on to
     * the next file.
     */
    private void addVideo(File f) {
        MediaItem video = new MediaItem();
        try {
                String path = f.getAbsolutePath();

                if(f.exists() && f.length()>0) {
                    video.setFilePath(path);
                    video.setSize(f.length());
                    video.setFileName(f.getName());
                    video.setLastModified(f.lastModified());
                    video.setDateText(MyUtility.getTimeAgo(activity, f.lastModified()));

                    // The duration lookup is skipped when the host activity's class is
                    // DownloadedVideos.
                    if (!activity.getClass().getSimpleName().equals("DownloadedVideos")) {
                        video.setDuration(MyUtility.getVideoDuration(path));
                    }
                    videos.add(video);
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isMp4(File file) {
        String fileName = file.getAbsolutePath();
        // Any path ending in those three letters matches, case-sensitively: "a.mp4" passes and
        // "a.MP4" does not.
        return fileName.endsWith(fileExtension);
    }


    private static int compareByModified(File file1, File file2) {
        Long currentMtime = file1.lastModified();
        Long newMtime = file2.lastModified();
        // The reversed comparison sorts newest first. For times 100 and 200, comparing the 100
        // file with the 200 file gives a positive result, so the 200 file comes first.
        return newMtime.compareTo(currentMtime);
    }


    private void updateUi() {
        refreshLayout.setRefreshing(false);
        if(videos.size()==0){
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        if(maxFiles==0){
            Status status = (Status) Status.getInstance().get();
            status.updateTabCount("Video", videos.size());
        } else if(maxFiles==10){
            DownloadsFragment fragment = (DownloadsFragment) DownloadsFragment.getInstance().get();
            int result = videos.size();
            fragment.setVideosButtonVisible(result);
        }

        adapter.replaceItems(videos);
    }

    private void showLoading() {
        // The spinner appears only over an empty adapter, so rescanning a list that already has
        // items shows no spinner.
        if(adapter.getItemCount()==0){
            refreshLayout.setRefreshing(true);
        }
    }

    protected void loadVideos() {

        // A null or empty path leaves videos empty, which updateUi then shows as the empty view.
        if(directoryPath==null || directoryPath.equals("")) return;
        File dir = new File(directoryPath);
        if (dir.isDirectory()) {
            // listFiles returns null on an I/O error, and that case ends up handled like an empty
            // folder.
            File[] files = dir.listFiles(file -> isMp4(file));
            if (files != null) {
                Arrays.sort(files, (f1, f2) -> compareByModified(f1, f2));
                // Sorting before the cut means the ten files kept are the newest ones.
                if (maxFiles == 10) {
                    int limit = Math.min(files.length, 10);
                    for (int i = 0; i < limit; i++) {
                        addVideo(files[i]);
                    }
                } else {
                    for (File f : files) {
                        addVideo(f);
                    }
                }
            }
        }
    }

    protected void postUpdateUi(){
        activity.runOnUiThread(() -> updateUi());
    }

    void postShowLoading() {
        activity.runOnUiThread(() -> showLoading());
    }

    @Override
    public void run() {
        super.run();
        // Both posts queue on the UI thread from this one thread, so showLoading runs before
        // updateUi, and updateUi sees the finished list.
        postShowLoading();
        loadVideos();
        postUpdateUi();
    }


}
