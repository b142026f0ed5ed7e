/*
 * Copies the media items checked in a VideoAdapter selection into a save directory on a worker
 * thread, while a bottom-sheet dialog shows progress, a banner ad and, at the end, a success or
 * failure state. run posts showProgressDialog to the UI thread, copies each selected item with
 * copyItem, then posts showCompletionAfterDelay. All UI work goes through runOnUiThread onto the
 * same main queue, so the dialog views exist before any progress text is posted. The worker and
 * the UI share cancelled (set by the cancel button, read between chunks), failed (set by copyItem,
 * read at completion) and the two counters shown in the progress text.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obvalix.statusmaster.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DownloadTask extends Thread {
    final private Activity activity;
    final private VideoAdapter selection;
    final private ArrayList items;
    /**
     * One 1 KB buffer is reused for every chunk of every copy, because items are copied one after
     * another on this thread rather than in parallel.
     */
    final private byte[] buffer = new byte[1024];
    final private String saveDirectory;
    private BottomSheetDialog progressDialog;
    /**
     * Set on the UI thread by the cancel button; each copy loop checks it before writing the next
     * chunk.
     */
    private boolean cancelled = false;
    /**
     * Set when copyItem throws and read by showCompletion to pick the failed or completed text and
     * icon.
     */
    private boolean failed = false;
    /**
     * Incremented just before each selected item is copied, so while the first of three items
     * copies the text reads 1/3.
     */
    private int copiedCount = 0;
    /**
     * Number of entries in the selection array, including entries whose value is false.
     */
    private int totalCount = 0;
    private FrameLayout adContainer;
    private Button cancelButton;
    private ImageView statusImage;
    private View progressView;
    private InterstitialAd interstitialAd;
    private TextView statusText;
    private LinearLayout offlineAdLayout;

    /**
     * items is indexed by the adapter positions taken from the selection, so it must be the same
     * list the adapter shows.
     */
    DownloadTask(Activity activity, VideoAdapter selection, ArrayList items, String saveDirectory) {
        this.activity = activity;
        this.selection = selection;
        this.items = items;
        this.saveDirectory = saveDirectory;
    }

    private void loadBannerAd() {
        AdView bannerAd = new AdView(activity);
        MyUtility.loadBannerAd(activity, adContainer, bannerAd, "Medium");
    }

    /**
     * Copies spath into saveDirectory under the file name of the item at index. On Android 11 (R)
     * and later, spath is parsed as a content Uri and read through the ContentResolver. Below that
     * it is a plain file path. Any exception is printed, the open streams are closed and that item
     * is skipped; the completion view then reports the download as failed.
     */
    private void copyItem(String spath, int index) {
        String dpath = saveDirectory;
        InputStream fis = null;
        OutputStream fos = null;
        ParcelFileDescriptor pfd = null;
        File dest;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String filename = ((MediaItem) items.get(index)).getFileName();
                // Both branches build the destination the same way: with saveDirectory "/x/Saved/"
                // or "/x/Saved" and file name "a.mp4", the result is "/x/Saved/a.mp4" either way.
                if (dpath != null && dpath.endsWith(File.separator)) {
                    dest = new File(saveDirectory + filename);
                } else {
                    dest = new File(saveDirectory + File.separator + filename);
                }
                ContentResolver cr = activity.getContentResolver();
                Uri uri = Uri.parse(spath);
                // The source is opened read-only through its content Uri, and the FileInputStream
                // reads from that descriptor.
                pfd = cr.openFileDescriptor(uri, "r");
                fis = new FileInputStream(pfd.getFileDescriptor());
                fos = new FileOutputStream(dest);
                int len;
                // This loop posts no progress text. On cancel it stops as the loop below does.
                while ((len = fis.read(buffer)) > 0) {
                    if (cancelled) {
                        // On cancel the partly written file is deleted and the loop exits; the
                        // streams are still closed below.
                        if (dest.delete()) {
                            break;
                        }
                    }
                    fos.write(buffer, 0, len);
                }
                // In this branch a failing close reaches the outer catch and marks the download as
                // failed.
                fis.close();
                fos.close();
                pfd.close();
            } else {
                File file = new File(spath);
                String filename = ((MediaItem) items.get(index)).getFileName();
                if (dpath != null && dpath.endsWith(File.separator)) {
                    dest = new File(saveDirectory + filename);
                } else {
                    dest = new File(saveDirectory + File.separator + filename);
                }
                fis = new FileInputStream(file);
                fos = new FileOutputStream(dest);
                int len;
                // Reads until end of stream, writing each chunk of up to 1024 bytes.
                while ((len = fis.read(buffer)) != -1) {
                    if (cancelled) {
                        if (dest.delete()) {
                            break;
                        }
                    }
                    // Posts one progress update per chunk, so a 1 MB file queues about a thousand
                    // UI updates.
                    activity.runOnUiThread(this::updateProgressText);
                    fos.write(buffer, 0, len);
                }
                // Close errors here are caught on their own, so they are printed without setting
                // failed.
                try {
                    fis.close();
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception ends only this item; downloadSelected goes on with the next one.
            failed = true;
            MyUtility.closeQuietly(fis, fos, pfd);
        }
    }

    private void showCompletion() {
        // Online, the offline promotion is hidden; offline, it is shown only when the promoted
        // package is not installed; offline with it installed, its visibility stays as the layout
        // set it.
        if (MyUtility.isNetworkConnected(activity)) {
            offlineAdLayout.setVisibility(View.GONE);
        } else if (!MyUtility.isPackageInstalled(activity, "com.obvalix.backupit")) {
            offlineAdLayout.setVisibility(View.VISIBLE);
        }
        statusText.setText(activity.getString(failed ? R.string.download_failed : R.string.download_completed));
        com.bumptech.glide.Glide.with(activity).load(failed ? R.drawable.ic_close : R.drawable.checked).into(statusImage);
        DownloadsFragment tracker = (DownloadsFragment) DownloadsFragment.getInstance().get();
        tracker.scrollSectionToTop("Videos");
        // From here on, onCancelClick reads this text to treat a click as finishing rather than
        // cancelling.
        cancelButton.setText(R.string.done);
    }

    private void showCompletionAfterDelay() {
        // This runs through runOnUiThread, so the Handler is bound to the UI thread; the result
        // appears 2000 ms later, while startDownloads below is called at once.
        new Handler().postDelayed(this::showCompletion, 2000);
        DownloadsFragment tracker = (DownloadsFragment) DownloadsFragment.getInstance().get();
        tracker.startDownloads();
    }

    private void onCancelClick(View v) {
        // The sheet closes on every click, whether it cancels or finishes.
        progressDialog.dismiss();
        String buttonText = cancelButton.getText().toString();
        // The role of the button is taken from its text: only the exact text "Done" counts as
        // finished, anything else as a cancel request.
        if (buttonText.equals("Done")) {
            if (MyUtility.isNetworkConnected(activity)) {
                showInterstitialAd();
            }
            MyUtility.showRateUsDialog(activity);
        } else {
            // The worker sees this before its next chunk, deletes the partial file and stops that
            // item; items after it also stop at their first chunk.
            cancelled = true;
        }
        // When shown over the VideoFullscreen screen, matched by simple class name, that
        // activity's onResume is called directly after the sheet closes.
        if (activity.getClass().getSimpleName().equals("VideoFullscreen"))
            ((VideoFullscreen) activity).onResume();
    }

    private void onOfflineAdClick(View v) {
        MyUtility.openContactOption(activity, "backupit");
    }

    private void showProgressDialog() {
        progressDialog = new BottomSheetDialog(activity, R.style.MyBottomSheetDialog);
        progressView = View.inflate(activity, R.layout.download_progress, null);
        // Not cancelable, so back presses and outside touches cannot close the sheet; only the
        // button can.
        progressDialog.setCancelable(false);
        progressDialog.setContentView(progressView);
        // The content view has a parent only after setContentView; that parent's behavior is set
        // to expanded so the whole sheet shows at once.
        View parent = (View) progressView.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        progressDialog.show();
        adContainer = progressView.findViewById(R.id.ad_view_container);
        cancelButton = progressView.findViewById(R.id.buttonCancel);
        statusImage = progressView.findViewById(R.id.imageViewDownloading);
        offlineAdLayout = progressView.findViewById(R.id.linearLayoutOfflineAd);
        statusText = progressView.findViewById(R.id.textViewDownloadingStatus);
        com.bumptech.glide.Glide.with(activity).load(R.drawable.downloading).into(statusImage);
        loadBannerAd();
        loadInterstitialAd();
        // Listeners are attached last, after every view field they use has been found.
        cancelButton.setOnClickListener(this::onCancelClick);
        offlineAdLayout.setOnClickListener(this::onOfflineAdClick);
    }

    private void showInterstitialAd() {
        // With no loaded ad nothing is shown, and a new load starts for a later call.
        if (interstitialAd != null) {
            interstitialAd.show(activity);
        } else {
            loadInterstitialAd();
        }
    }

    protected void downloadSelected() {
        try {
            SparseBooleanArray ids = selection.getSelectedItems();
            // totalCount counts every entry, while copiedCount counts only entries whose value is
            // true: for entries {2: true, 5: false, 7: true} the total is 3, item 7 is copied
            // before item 2, and copiedCount ends at 2.
            totalCount = ids.size();
            int size = ids.size();
            for (int i = size - 1; i >= 0; i--) {
                int position = ids.keyAt(i);
                boolean isSelected = ids.valueAt(i);
                if (isSelected) {
                    copiedCount++;
                    copyItem(((MediaItem) items.get(position)).getFilePath(), position);
                }
            }
        } catch (Exception e) {
            // An exception here, such as a failed cast, stops the remaining items without setting
            // failed.
            e.printStackTrace();
        }
    }

    public void loadInterstitialAd() {
        AdRequest request = new AdRequest.Builder().build();
        InterstitialAd.load(activity, activity.getString(R.string.ad_interstitial_unit_code),
                request, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        // The loaded ad is kept until it is dismissed or fails to show, then
                        // cleared so showInterstitialAd loads a fresh one instead of reusing it.
                        interstitialAd = ad;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        interstitialAd = null;
                    }
                });
    }

    protected void notifyFinished() {
        activity.runOnUiThread(this::showCompletionAfterDelay);
    }

    void showProgressUi() {
        activity.runOnUiThread(this::showProgressDialog);
    }

    @Override
    public void run() {
        // The order matters: the dialog is posted before copying starts, and completion is posted
        // only after every selected item has been tried.
        super.run();
        showProgressUi();
        downloadSelected();
        notifyFinished();
    }

    void updateProgressText() {
        // With one selected item the text has no counter; otherwise a tab and "copied/total"
        // follow, using File.separator as the slash, e.g. "2/5".
        if (selection.getSelectedCount() == 1) {
            statusText.setText(activity.getString(R.string.downloading_status));
        } else {
            String count = copiedCount + File.separator + totalCount;
            String text = activity.getString(R.string.downloading_status) + "\t" + count;
            statusText.setText(text);
        }
    }
}
