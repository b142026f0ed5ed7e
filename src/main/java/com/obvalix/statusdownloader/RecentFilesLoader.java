/*
 * Collects up to ten of the newest jpg and mp4 files from one folder on a background thread and
 * hands them to a StatusThumbAdapter on the UI thread. run first calls loadRecentFiles, which
 * reads the folder as a document tree URI on Android 11 and later or as a plain filesystem path
 * before that, sorts the entries newest first and turns each into a MediaItem. postUpdate then
 * queues updateUi, which calls MainActivity.checkWhatsAppFolders and passes the list to the
 * adapter. The items list is filled only on the loader thread, before that hand-off.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class RecentFilesLoader extends Thread {
    private final Activity activity;
    private final ArrayList items = new ArrayList();
    private final StatusThumbAdapter adapter;
    private final String path;
    private final int limit;

    RecentFilesLoader(Activity activity, StatusThumbAdapter adapter, String path, int limit) {
        this.activity = activity;
        this.adapter = adapter;
        this.path = path;
        this.limit = limit;
    }

    /**
     * Missing or zero-length files are skipped; any exception while reading is printed and the
     * file is left out.
     */
    private void addFile(File file) {
        MediaItem item = new MediaItem();
        try {
            String filePath = file.getAbsolutePath();
            if (file.exists() && file.length() > 0) {
                item.setFilePath(filePath);
                item.setSize(file.length());
                item.setFileName(file.getName());
                item.setLastModified(file.lastModified());
                item.setDateText(MyUtility.getTimeAgo(activity, file.lastModified()));
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addDocumentFile(DocumentFile document) {
        MediaItem item = new MediaItem();

        try {

            String filePath = document.getUri().toString();
            if (document.exists() && document.length() > 0) {
                item.setFilePath(filePath);
                item.setSize(document.length());
                item.setFileName(document.getName());
                item.setLastModified(document.lastModified());
                item.setDateText(MyUtility.getTimeAgo(activity, document.lastModified()));
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Newest first: for times 100 and 200, 200.compareTo(100) is positive, so the second, newer
     * document sorts ahead.
     */
    private static int compareDocumentsByDateDesc(DocumentFile document1, DocumentFile document2) {
        Long last1 = document1.lastModified();
        Long last2 = document2.lastModified();
        return last2.compareTo(last1);
    }

    /**
     * Matches only on how the path ends, so a name ending in "jpg" without a dot also qualifies,
     * while "jpeg" or upper-case "JPG" do not.
     */
    private static boolean isMediaFile(File f) {
        return f.getAbsolutePath().endsWith("jpg") || f.getAbsolutePath().endsWith("mp4");
    }

    private static int compareFilesByDateDesc(File file1, File file2) {
        Long last1 = file1.lastModified();
        Long last2 = file2.lastModified();
        return last2.compareTo(last1);
    }

    /**
     * Runs on the UI thread; the activity has to be a MainActivity or the cast throws.
     */
    private void updateUi() {
        ((MainActivity) activity).checkWhatsAppFolders();
        adapter.setItems(items);
        adapter.notifyItemInserted((items.size()));
    }

    /**
     * An empty or null path returns at once, and nothing is collected unless limit is exactly 10;
     * either way items stays empty for the update.
     */
    protected void loadRecentFiles() {

        if (path == null || path.equals("")) {
            return;
        }

        // Android 11+ reads the folder through a document tree URI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            // On this branch path has to hold a tree URI string rather than a file path.
            DocumentFile treeDocumentFile = DocumentFile.fromTreeUri(activity, Uri.parse(path));

            if (treeDocumentFile.isDirectory()) {
                ArrayList children = filterMedia(treeDocumentFile);

                DocumentFile[] files = (DocumentFile[]) children.toArray(new DocumentFile[children.size()]);

                if (limit == 10) {
                    Arrays.sort(files, (d1, d2) -> compareDocumentsByDateDesc(d1, d2));
                    int length = Math.min(files.length, 10);
                    for (int i = 0; i < length; i++) {
                        addDocumentFile(files[i]);
                    }
                }
            }
        } else {

            File f = new File(path);
            if (f.isDirectory()) {
                // listFiles returns null when the directory can't be read, which the next check
                // handles.
                File[] files = f.listFiles(file -> isMediaFile(file));
                if (files != null && limit == 10) {
                    Arrays.sort(files, (file1, file2) -> compareFilesByDateDesc(file1, file2));
                    int length = Math.min(files.length, 10);
                    for (int i = 0; i < length; i++) {
                        addFile(files[i]);
                    }
                }
            }
        }

    }

    /**
     * Tests the URI string rather than the display name; "jpg" matches without a dot, while mp4
     * needs ".mp4".
     */
    public ArrayList filterMedia(DocumentFile dir) {
        DocumentFile[] children = dir.listFiles();
        ArrayList filterList = new ArrayList();
        for (DocumentFile file : children) {
            if (file.getUri().toString().endsWith("jpg") || file.getUri().toString().endsWith(".mp4")) {
                filterList.add(file);
            }
        }
        return filterList;
    }

    /**
     * Moves to the UI thread, since the adapter and the activity's views may only be touched
     * there.
     */
    protected void postUpdate() {
        activity.runOnUiThread(() -> updateUi());
    }

    /**
     * loadRecentFiles finishes before postUpdate runs, so updateUi sees the fully built list.
     */
    @Override
    public void run() {
        super.run();
        loadRecentFiles();
        postUpdate();
    }
}
