/*
 * Copies the media items selected in a PhotoAdapter into a destination folder on a worker thread,
 * while a bottom-sheet dialog shows progress and ads. run queues showDialog on the UI thread,
 * copies each selected item through copyFile, then queues onDownloadDone. onDownloadDone refreshes
 * the downloads fragment at once and switches the dialog to its finished state two seconds later.
 * The worker and the UI thread share the cancelled and failed flags and the two counters: the
 * cancel button sets cancelled, copyFile sets failed, and the dialog reads them. Every UI step
 * goes through runOnUiThread, so the dialog's views are assigned before any progress update reads
 * them.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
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
import com.bumptech.glide.Glide;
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

public class DownloadTask2 extends Thread {
    private final Activity activity;
    private final PhotoAdapter selection;
    private final ArrayList items;
    private final String destinationPath;
    /**
     * Copy buffer of 1024 bytes, reused for every file; only the worker thread uses it.
     */
    private final byte[] buffer = new byte[1024];
    private BottomSheetDialog bottomSheet;
    private Button cancelButton;
    private ImageView thumbImage;
    private TextView statusText;
    private FrameLayout adContainer;
    private LinearLayout offlineAdLayout;
    /**
     * Set by the cancel button on the UI thread and checked after each read in the copy loops.
     * Once true it stays true, so every later file in the batch is created, stops after its first
     * read and is deleted.
     */
    private boolean cancelled = false;
    /**
     * Set when any copy throws and never reset, so one failure makes the finished dialog report
     * failure for the whole batch.
     */
    private boolean failed = false;
    private InterstitialAd interstitialAd;
    /**
     * Counts files started, not finished: downloadAll raises it before each copy, so the progress
     * text reads 1/3 while the first of three files is copying.
     */
    private int completedCount = 0;
    private int totalCount = 0;
    private View progressView;

    DownloadTask2(Activity activity, PhotoAdapter selection, ArrayList items, String destinationPath) {
        this.activity = activity;
        this.selection = selection;
        this.items = items;
        this.destinationPath = destinationPath;
    }

    private void loadBannerAd() {
        AdView adView = new AdView(activity);
        MyUtility.loadBannerAd(activity, adContainer, adView, "Medium");
    }

    /**
     * Copies one item to destinationPath under the item's file name, looked up in items by
     * position. On Android 11 and later sourcePath is parsed as a content URI and read through a
     * read-only file descriptor. Earlier versions open it as a plain file path and also post a
     * progress update for each chunk. Any exception marks the batch failed and closes whatever was
     * opened.
     */
    private void copyFile(String sourcePath, int position) {
        InputStream in = null;
        OutputStream out = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            final int sdk_int = Build.VERSION.SDK_INT;
            if (sdk_int >= Build.VERSION_CODES.R) {
                // On Android 11 and later the source is read through the content resolver
                String nameOfFile = ((MediaItem) items.get(position)).getFileName();

                File destinationFile;
                // A separator is added only when destinationPath lacks one, so "/x/Status/" and
                // "/x/Status" with the name "a.jpg" both give "/x/Status/a.jpg".
                if (destinationPath != null && destinationPath.endsWith(File.separator))
                    destinationFile = new File(destinationPath + nameOfFile);
                else
                    destinationFile = new File(destinationPath + File.separator + nameOfFile);


                parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(Uri.parse(sourcePath), "r");
                in = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                out = new FileOutputStream(destinationFile);


                // The stop test runs after each read, so a cancel takes effect at the next
                // 1024-byte chunk and the chunk just read is not written. The loop stops on cancel
                // only when the delete succeeds.
                int bytesRead;
                // This path reads until read() returns 0 or less; on cancel the partial file is
                // deleted, as below.
                while ((bytesRead = in.read(buffer)) > 0 && !(cancelled && destinationFile.delete()))
                    out.write(buffer, 0, bytesRead);

                // Closing here happens only on success; when something throws, the catch block
                // closes the streams instead.
                in.close();
                out.close();
                parcelFileDescriptor.close();
            } else {
                File sourceLocation = new File(sourcePath);

                String nameOfFile = ((MediaItem) items.get(position)).getFileName();
                File destinationFile;
                if (destinationPath != null && destinationPath.endsWith(File.separator))
                    destinationFile = new File(destinationPath + nameOfFile);
                else
                    destinationFile = new File(destinationPath + File.separator + nameOfFile);

                int bytesRead;
                in = new FileInputStream(sourceLocation);

                out = new FileOutputStream(destinationFile);

                // Copy the bits from instream to outstream; on cancel the partial file is deleted
                while ((bytesRead = in.read(buffer)) != -1 && !(cancelled && destinationFile.delete())) {
                    // Posted once per chunk, so a large file queues many identical UI updates.
                    activity.runOnUiThread(this::updateProgress);
                    out.write(buffer, 0, bytesRead);
                }

                try {
                    in.close();
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
            MyUtility.closeQuietly(in, out, parcelFileDescriptor);
        }
    }

    /**
     * Switches the dialog to its finished state: the status text and icon follow failed, the
     * downloads fragment's Photos section scrolls to the top, and the button becomes Done. The
     * offline ad is hidden when a network is available. When offline it is shown only if the given
     * companion package is not installed; otherwise its visibility is left as it was.
     */
    private void showCompleted() {
        if (MyUtility.isNetworkConnected(activity))
            offlineAdLayout.setVisibility(View.GONE);
        else if (!MyUtility.isPackageInstalled(activity, "com.obvalix.backupit")) {
            offlineAdLayout.setVisibility(View.VISIBLE);
        }

        statusText.setText(activity.getString(failed ? R.string.download_failed : R.string.download_completed));
        Glide.with(activity).load(failed ? R.drawable.ic_close : R.drawable.checked).into(thumbImage);
        ((DownloadsFragment) DownloadsFragment.getInstance().get()).scrollSectionToTop("Photos");
        cancelButton.setText(R.string.done);
    }

    private void onDownloadDone() {
        // The Handler binds to the UI thread's looper because onDownloadDone is only reached
        // through runOnUiThread. The finished state appears two seconds later, while the fragment
        // restarts its downloads immediately.
        new Handler().postDelayed(this::showCompleted, 2000);
        ((DownloadsFragment) DownloadsFragment.getInstance().get()).startDownloads();
    }

    /**
     * One button serves both states, and the sheet is dismissed first either way. Before
     * completion a click sets cancelled, which the worker sees at its next chunk. After
     * completion, detected by comparing the button text with the literal "Done", it shows an
     * interstitial when online and then the rate dialog.
     */
    private void onCancelClick(View v) {
        bottomSheet.dismiss();
        if (cancelButton.getText().toString().equals("Done")) {
            if (MyUtility.isNetworkConnected(activity)) {
                showInterstitial();
            }
            MyUtility.showRateUsDialog(activity);
        } else {
            cancelled = true;
        }
    }

    private void onOfflineAdClick(View v) {
        MyUtility.openContactOption(activity, "backupit");
    }

    /**
     * Builds the non-cancelable sheet and expands it fully, then looks up the views inside the
     * inflated layout. Ads start loading here, so an interstitial may be ready by the time Done is
     * pressed.
     */
    private void showDialog() {
        bottomSheet = new BottomSheetDialog(activity, R.style.MyBottomSheetDialog);
        progressView = View.inflate(activity, R.layout.download_progress, null);
        bottomSheet.setCancelable(false);
        bottomSheet.setContentView(progressView);
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) progressView.getParent());
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheet.show();

        adContainer = progressView.findViewById(R.id.ad_view_container);
        cancelButton = progressView.findViewById(R.id.buttonCancel);
        thumbImage = progressView.findViewById(R.id.imageViewDownloading);
        offlineAdLayout = progressView.findViewById(R.id.linearLayoutOfflineAd);
        statusText = progressView.findViewById(R.id.textViewDownloadingStatus);

        Glide.with(activity).load(R.drawable.downloading).into(thumbImage);
        loadBannerAd();
        loadInterstitial();

        cancelButton.setOnClickListener(this::onCancelClick);
        offlineAdLayout.setOnClickListener(this::onOfflineAdClick);
    }

    /**
     * Shows a loaded ad; if none is ready it starts a load for the next call instead of waiting.
     */
    private void showInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.show(activity);
        } else {
            loadInterstitial();
        }
    }

    /**
     * Walks the selection from the highest key down and copies each position whose value is true.
     * totalCount counts every entry, including any false ones. Example: true entries for 2, 5 and
     * 7 are copied as 7, then 5, then 2, with progress 1/3, 2/3 and 3/3. Exceptions here are only
     * logged, so run still reaches onStartDownload.
     */
    protected void downloadAll() {
        try {
            SparseBooleanArray selectedItems = selection.getSelectedItems();
            totalCount = selectedItems.size();
            for (int ix = selectedItems.size() - 1; ix >= 0; ix--) {
                int position = selectedItems.keyAt(ix);
                if (selectedItems.valueAt(ix)) {
                    completedCount++;
                    copyFile(((MediaItem) items.get(position)).getFilePath(), position);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every outcome except a successful load clears interstitialAd, so showInterstitial never
     * reuses an ad that was dismissed or failed to show.
     */
    public void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity, activity.getString(R.string.ad_interstitial_unit_code), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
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

    /**
     * Called after all copies; it queues the finish steps on the UI thread.
     */
    protected void onStartDownload() {
        activity.runOnUiThread(this::onDownloadDone);
    }

    void showDialogOnUi() {
        activity.runOnUiThread(this::showDialog);
    }

    /**
     * The order matters. The dialog is queued before any copy starts, so queued progress updates
     * run after its views are assigned, and the finish step is queued last.
     */
    @Override
    public void run() {
        super.run();
        showDialogOnUi();
        downloadAll();
        onStartDownload();
    }

    /**
     * Runs on the UI thread. With one selected item it shows the plain status; otherwise it
     * appends a tab and completed/total, for example "\t2/5", with File.separator supplying the
     * slash.
     */
    void updateProgress() {
        if (selection.getSelectedCount() == 1)
            statusText.setText(activity.getString(R.string.downloading_status));
        else {
            String count = completedCount + File.separator + totalCount;
            statusText.setText(activity.getString(R.string.downloading_status).concat("\t").concat(count));
        }
    }

}
