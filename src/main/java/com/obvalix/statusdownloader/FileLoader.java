/*
 * Scans one folder on a background thread for videos whose path ends in mp4, turns each non-empty
 * match into a MediaItem, and hands the list to a VideoAdapter on the UI thread. run() first posts
 * a spinner if the adapter is empty, then loadFiles() fills the private items list off the main
 * thread, may reverse it, and postResults() delivers it. On Android R and later, unless the path
 * contains "Status Master", the folder is read as a document tree URI; otherwise it is read as a
 * plain directory. Both branches sort newest first and, in mode 10, keep at most ten files.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import androidx.documentfile.provider.DocumentFile;

public class FileLoader extends Thread {

    private final Activity activity;
    private final String folderPath;
    /**
     * Matched as a plain suffix of the whole path or URI string, so no dot is required before it.
     */
    private final String extension = "mp4";
    private final VideoAdapter adapter;
    /**
     * Written by the loader thread in loadFiles() and read on the UI thread only after
     * postResults() is queued at the end of run().
     */
    private final ArrayList items = new ArrayList<>();
    private final SwipeRefreshLayout refreshLayout;
    private final NestedScrollView scrollView;
    /**
     * 0 reports the count to the Status tab and allows the "Oldest" reverse; 10 caps the list at
     * the ten newest files and reports to DownloadsFragment; other values only fill the adapter.
     */
    private final int mode;

    FileLoader(Activity activity, VideoAdapter adapter, String folderPath, SwipeRefreshLayout refreshLayout, NestedScrollView scrollView, int mode) {
        this.activity = activity;
        this.adapter = adapter;
        this.folderPath = folderPath;
        this.refreshLayout = refreshLayout;
        this.scrollView = scrollView;
        this.mode = mode;
    }

    /**
     * Skips missing or zero-length files, and reads the video duration only when the host
     * activity's simple class name is not "DownloadedVideos". An exception drops just this file,
     * so the rest of the scan goes on.
     */
    private void addFileItem(File file) {
        MediaItem item = new MediaItem();
        try {
            String path = file.getAbsolutePath();
            if (file.exists() && file.length() > 0) {
                item.setFilePath(path);
                item.setSize(file.length());
                item.setFileName(file.getName());
                item.setLastModified(file.lastModified());
                // The time-ago text is computed once here at scan time and stored as a string.
                String date = MyUtility.getTimeAgo(activity, file.lastModified());
                item.setDateText(date);
                if (!activity.getClass().getSimpleName().equals("DownloadedVideos"))
                    item.setDuration(MyUtility.getVideoDuration(path));
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same checks as addFileItem but for tree documents: the stored path is the content URI
     * string, and no duration is read.
     */
    private void addDocumentItem(DocumentFile doc) {
        MediaItem item = new MediaItem();
        try {
            String path = doc.getUri().toString();
            if (doc.exists() && doc.length() > 0) {
                item.setFilePath(path);
                item.setSize(doc.length());
                item.setFileName(doc.getName());
                item.setLastModified(doc.lastModified());
                String date = MyUtility.getTimeAgo(activity, doc.lastModified());
                item.setDateText(date);
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //////sort docs by last modified
    private static int compareByDate(DocumentFile a, DocumentFile b) {
        // Arguments are swapped so larger timestamps come first: a document modified at 2000 sorts
        // before one modified at 1000.
        return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
    }

    /**
     * String.endsWith is case-sensitive, so only a lowercase mp4 ending matches.
     */
    private boolean isMp4(File pathName) {
        String path = pathName.getAbsolutePath();
        return path.endsWith(extension);
    }

    /**
     * Same newest-first ordering as compareByDate, for plain files.
     */
    private static int compareFilesByDate(File a, File b) {
        return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
    }

    /**
     * Runs on the UI thread: stops the spinner, makes scrollView visible only when nothing was
     * found and hides it otherwise, reports the count for modes 0 and 10, then hands over the
     * items.
     */
    private void showResults() {
        refreshLayout.setRefreshing(false);
        scrollView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
        // The singleton weak references are dereferenced directly, so the target screen must still
        // exist when results arrive.
        if (mode == 0) {
            ((Status) Status.getInstance().get()).updateTabCount("Video", items.size());
        } else if (mode == 10) {
            ((DownloadsFragment) DownloadsFragment.getInstance().get()).setVideosButtonVisible(items.size());
        }
        adapter.replaceItems(items);
    }

    /**
     * Shows the spinner only when the adapter is still empty; a reload over existing items keeps
     * them visible without it.
     */
    private void showLoadingIfEmpty() {
        if (adapter.getItemCount() == 0) refreshLayout.setRefreshing(true);
    }

    protected void loadFiles() {
        // A null or empty path leaves items empty, so showResults still runs and reports zero.
        if (folderPath == null || folderPath.equals("")) return;
        // From Android R the path must be a tree URI string for DocumentFile.fromTreeUri; paths
        // containing "Status Master" stay on the File branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !folderPath.contains("Status Master")) {
            DocumentFile dir = DocumentFile.fromTreeUri(activity, Uri.parse(folderPath));
            if (dir.isDirectory()) {
                ArrayList<DocumentFile> filteredDocs = filterByExtension(dir, extension);
                DocumentFile[] docs = filteredDocs.toArray(new DocumentFile[filteredDocs.size()]);
                Arrays.sort(docs, (a, b) -> compareByDate(a, b));
                // mode 10 only takes the ten newest videos
                if (mode == 10) {
                    // With 25 matches min is 10, so only docs[0] to docs[9], the ten newest after
                    // sorting, are added; with 4 matches all four are added.
                    int min = Math.min(docs.length, 10);
                    for (int i = 0; i < min; i++) {
                        addDocumentItem(docs[i]);
                    }
                } else {
                    for (DocumentFile doc : docs) {
                        addDocumentItem(doc);
                    }
                }
            }
        } else {
            File dir = new File(folderPath);
            if (dir.isDirectory()) {
                // listFiles returns null when the directory cannot be read, which the next check
                // handles by adding nothing.
                File[] list = dir.listFiles((File pathName) -> isMp4(pathName));
                if (list != null) {
                    Arrays.sort(list, (File a, File b) -> compareFilesByDate(a, b));
                    if (mode == 10) {
                        // Same ten-newest cap as the document branch.
                        int min = Math.min(list.length, 10);
                        for (int i = 0; i < min; i++) {
                            File file = list[i];
                            addFileItem(file);
                        }
                    } else {
                        for (File file : list) {
                            addFileItem(file);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists only the tree's direct children, so subfolders are not searched, and keeps each child
     * whose URI string ends in the given extension.
     */
    public ArrayList<DocumentFile> filterByExtension(DocumentFile source, final String extension) {
        final DocumentFile[] files = source.listFiles();
        final ArrayList<DocumentFile> result = new ArrayList<DocumentFile>();
        for (DocumentFile file : files)
            if (file.getUri().toString().endsWith(extension))
                result.add(file);
        return result;
    }


    /**
     * Both post methods go through runOnUiThread because view and adapter calls must not run on
     * this worker thread.
     */
    protected void postResults() {
        activity.runOnUiThread(() -> showResults());
    }

    void postLoadingIndicator() {
        activity.runOnUiThread(() -> showLoadingIfEmpty());
    }

    /**
     * Order matters: the spinner is posted before the blocking scan, and any reverse happens
     * before posting so the UI receives the final order.
     */
    @Override
    public void run() {
        super.run();
        postLoadingIndicator();
        loadFiles();
        // Reversing the newest-first list gives oldest first; this happens only in mode 0 when the
        // "sp_sort" preference is "Oldest".
        if (mode == 0 && MyUtility.getPrefs(activity).getString("sp_sort", "").equals("Oldest")) Collections.reverse(items);
        postResults();
    }

}
