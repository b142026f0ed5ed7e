/*
 * Shows media items one at a time in a swipeable full-screen pager, with actions to download,
 * repost, set as and share the visible item, and a timed slideshow. loadMedia fills the static
 * mediaFiles list from a folder held in preferences, picked by the "referrer" extra, then opens
 * the pager at the "pos" extra. updatePage runs for every newly shown page: it sets currentFile,
 * the adapter's single selection and the title counter, and restarts the timers, so the action
 * handlers depend on it having run for the visible page. The slideshow uses two Timers, a 100 ms
 * one that fills the progress bar and a 1500 ms one that posts advanceSlide through a Handler,
 * both doing nothing unless playing is true.
 */
package com.obvalix.statusdownloader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.obvalix.statusmaster.R;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class PhotoFullscreen extends AppCompatActivity {

    private Toolbar toolbar;
    private LinearLayout controlsLayout;
    private ImageView playPauseButton;
    private FrameLayout adContainer;
    private AdView adView;
    private RelativeLayout slideshowLayout;
    private LinearLayout downloadLayout;
    private PhotoAdapter mediaAdapter;
    private ProgressBar progressBar;
    private ViewPagerFixed viewPager;
    private TextView titleText;
    /**
     * Gates both timer tasks; set true by the play button and advanceSlide, and false only by
     * stopSlideshow.
     */
    private boolean playing = false;
    /**
     * Set by updatePage from the current item's path; the three share-style actions wrap it in a
     * FileProvider URI.
     */
    private File currentFile = null;
    /**
     * Index of the shown item: first taken from the "pos" extra, then kept in step by
     * onPageSelected and by advanceSlide's increment.
     */
    private int position;
    /**
     * Count of 100 ms progress ticks, reset to 0 by restartSlideshow; with the bar's max of 30, a
     * full bar stands for 3 s of ticks.
     */
    private int progress = 0;
    /**
     * Chosen by referrer in loadMedia and used both in the toolbar title and in the share chooser
     * title.
     */
    private String title = "Status";
    private Handler handler;
    /**
     * Replaced by each restartSlideshow; the cancel code acts only when both are non-null.
     */
    private Timer slideTimer, progressTimer;
    private Runnable slideRunnable;
    /**
     * Raw list whose elements are cast to MediaItem wherever they are read; being static, it
     * belongs to the class rather than to one activity instance.
     */
    private static ArrayList mediaFiles = new ArrayList<>();

    /**
     * Leaving the screen cancels the slideshow timers and clears the keep-screen-on flag.
     */
    public void onBackPressed() {
        super.onBackPressed();
        stopSlideshow();
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_fullscreen);
        playPauseButton = findViewById(R.id.imageViewPlayPause);
        controlsLayout = findViewById(R.id.linearLayout);
        adContainer = findViewById(R.id.ad_view_container);
        downloadLayout = findViewById(R.id.linearLayoutDownload);
        LinearLayout rePostLayout = findViewById(R.id.linearLayoutRePost);
        LinearLayout setAsLayout = findViewById(R.id.linearLayoutSetAs);
        LinearLayout shareLayout = findViewById(R.id.linearLayoutShare);
        progressBar = findViewById(R.id.progressBar);
        slideshowLayout = findViewById(R.id.relativeLayoutSlideshow);
        toolbar = findViewById(R.id.toolbar);
        titleText = toolbar.findViewById(R.id.textViewAppTitle);
        ImageView back = toolbar.findViewById(R.id.imageViewBack);
        viewPager = findViewById(R.id.viewPager);
        // Must follow the findViewById calls, since loadMedia hides downloadLayout and writes
        // titleText through updatePage.
        loadMedia();
        loadAd();
        back.setOnClickListener(view -> onBackClick(view));
        downloadLayout.setOnClickListener(view -> onDownloadClick(view));
        rePostLayout.setOnClickListener(v -> onWhatsAppShareClick(v));
        setAsLayout.setOnClickListener(view -> onSetAsClick(view));
        shareLayout.setOnClickListener(view -> onShareClick(view));
        // Each page is scaled by its offset from the centre; see applyPageScale.
        viewPager.setPageTransformer(false, (page, position) -> applyPageScale(page, position));
        playPauseButton.setOnClickListener(view -> onPlayPauseClick(view));
    }

    private void loadMedia() {
        // The slideshow panel starts hidden; only toggleToolbar shows it.
        slideshowLayout.setVisibility(View.GONE);
        mediaAdapter = new PhotoAdapter(PhotoFullscreen.this, "PhotoFullscreen", mediaFiles, null, null);
        mediaAdapter.notifyDataSetChanged();
        Bundle extras = getIntent().getExtras();
        // Without extras nothing is loaded and the pager gets no adapter.
        if (extras != null) {
            String referrer = extras.getString("referrer");
            // Any referrer not matched below leaves mediaFiles holding its earlier contents while
            // the title stays "Status".
            if (referrer != null && referrer.equals("HomeFragment")) {
                title = "Status";
                // Passes an empty extension filter, where every other branch passes "jpg".
                mediaFiles = MyUtility.listMediaFiles(PhotoFullscreen.this, MyUtility.getPrefs(PhotoFullscreen.this).getString("sp_whatsApp_path", ""), "");
            } else if (referrer != null && referrer.equals("PhotoFragment")) {
                title = "Status";
                mediaFiles = MyUtility.listMediaFiles(PhotoFullscreen.this, MyUtility.getPrefs(PhotoFullscreen.this).getString("sp_whatsApp_path", ""), "jpg");
                // Reverses the listed order when the sort preference is "Oldest"; other sort
                // values keep the order listMediaFiles returns.
                if (MyUtility.getPrefs(PhotoFullscreen.this).getString("sp_sort", "").equals("Oldest")) Collections.reverse(mediaFiles);
            } else if (referrer != null && referrer.equals("DownloadsFragmentPhotos")) {
                title = "Photo";
                mediaFiles = MyUtility.listMediaFiles(PhotoFullscreen.this, MyUtility.getPrefs(PhotoFullscreen.this).getString("sp_download_path", ""), "jpg");
                // The download action is hidden for every referrer that lists a download folder.
                downloadLayout.setVisibility(View.GONE);
            }
            else if (referrer != null && referrer.equals("DownloadsFragmentQuotes")) {
                title = "Quote";
                mediaFiles = MyUtility.listMediaFiles(PhotoFullscreen.this, MyUtility.getPrefs(PhotoFullscreen.this).getString("sp_download_quotes_path", ""), "jpg");
                downloadLayout.setVisibility(View.GONE);
            }
            else if (referrer != null && referrer.equals("DownloadsFragmentFacts")) {
                title = "Fact";
                mediaFiles = MyUtility.listMediaFiles(PhotoFullscreen.this, MyUtility.getPrefs(PhotoFullscreen.this).getString("sp_download_facts_path", ""), "jpg");
                downloadLayout.setVisibility(View.GONE);
            }
            else if (referrer != null && referrer.equals("DownloadedPhotos")) {
                title = "Photo";
                mediaFiles = MyUtility.listMediaFiles(PhotoFullscreen.this, MyUtility.getPrefs(PhotoFullscreen.this).getString("sp_download_path", ""), "jpg");
                downloadLayout.setVisibility(View.GONE);
            }
            else if (referrer != null && referrer.equals("DownloadedQuotes")) {
                title = "Quote";
                mediaFiles = MyUtility.listMediaFiles(PhotoFullscreen.this, MyUtility.getPrefs(PhotoFullscreen.this).getString("sp_download_quotes_path", ""), "jpg");
                downloadLayout.setVisibility(View.GONE);
            }
            else if (referrer != null && referrer.equals("DownloadedFacts")) {
                title = "Fact";
                mediaFiles = MyUtility.listMediaFiles(PhotoFullscreen.this, MyUtility.getPrefs(PhotoFullscreen.this).getString("sp_download_facts_path", ""), "jpg");
                downloadLayout.setVisibility(View.GONE);
            }
            // Bundle.getInt returns 0 when "pos" is absent, so the pager then opens on the first
            // item.
            position = extras.getInt("pos");
            MediaPagerAdapter mediaPagerAdapter = new MediaPagerAdapter(PhotoFullscreen.this, mediaFiles);
            viewPager.setAdapter(mediaPagerAdapter);
            // The listener is added before the jump, so moving to a non-zero index reports a
            // selection and runs updatePage. At index 0 the pager is already on that page and
            // reports nothing, so the explicit call below is what sets currentFile and the title.
            viewPager.addOnPageChangeListener(pageChangeListener);
            jumpToPage(position);
            updatePage(position);
        }
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Checks run in order: free space first, then storage permission, then the download folder.
     * Example: a 5 MB item with 2 MB free on external storage shows the no-space dialog and
     * nothing else. When the folder is missing and mkdirs returns false, no task starts and no
     * message is shown. The adapter passed in carries the single selection set by updatePage.
     */
    private void onDownloadClick(View view) {
        if (((MediaItem) mediaFiles.get(position)).getSize() > Environment.getExternalStorageDirectory().getFreeSpace()) {
            MyUtility.showIconMessageDialog(PhotoFullscreen.this, R.drawable.no_space_large, getString(R.string.no_space_available));
        } else if (MyUtility.hasStoragePermission(PhotoFullscreen.this)) {
            File file = new File(MyUtility.getPrefs(PhotoFullscreen.this).getString("sp_download_path", ""));
            if (!file.exists()) {
                try {
                    boolean result = file.mkdirs();
                    if (result)
                        new DownloadTask2(PhotoFullscreen.this, mediaAdapter, mediaFiles, MyUtility.getPrefs(PhotoFullscreen.this).getString("sp_download_path", "")).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                new DownloadTask2(PhotoFullscreen.this, mediaAdapter, mediaFiles, MyUtility.getPrefs(PhotoFullscreen.this).getString("sp_download_path", "")).start();
            }
        } else {
            // Without permission the GrantPermission screen opens instead, and the download is not
            // retried here.
            Intent i = new Intent(PhotoFullscreen.this, GrantPermission.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
        }
    }

    /**
     * Sends one URI inside an ACTION_SEND_MULTIPLE list, limited by setPackage to the lower-cased
     * package named in resources. Failures such as no installed app for that package or a path the
     * FileProvider rejects are caught and shown as a toast.
     */
    private void onWhatsAppShareClick(View view) {
        try {
            ArrayList<Uri> bmpUris = new ArrayList<>();
            Uri imageUri;
            // From Android 11 a content URI path is parsed as a URI directly. Plain file paths, and
            // every path on earlier versions, wrap currentFile through the FileProvider authority,
            // which relies on updatePage having set currentFile.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ((MediaItem) mediaFiles.get(position)).getFilePath().startsWith("content")) {
                imageUri = Uri.parse(((MediaItem) mediaFiles.get(position)).getFilePath());
            } else
                imageUri = FileProvider.getUriForFile(PhotoFullscreen.this, getString(R.string.file_provider_authority), currentFile);
            bmpUris.add(imageUri);
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("*/*");
            shareIntent.putExtra("mimeType", "*/*");
            shareIntent.setPackage(getString(R.string.whatsApp_package_name).toLowerCase());
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, bmpUris);
            startActivity(shareIntent);
        } catch (Exception e) {
            e.printStackTrace();
            MyUtility.showToast(PhotoFullscreen.this, "" + e.getMessage());
        }
    }

    /**
     * Offers the current item through ACTION_ATTACH_DATA in a "Set As" chooser, building the URI
     * by the same rule as the repost action.
     */
    private void onSetAsClick(View view) {
        try {
            Uri mediaUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ((MediaItem) mediaFiles.get(position)).getFilePath().startsWith("content")) {
                mediaUri = Uri.parse(((MediaItem) mediaFiles.get(position)).getFilePath());
            } else
                mediaUri = FileProvider.getUriForFile(PhotoFullscreen.this, getString(R.string.file_provider_authority), currentFile);
            Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
            setAsIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            setAsIntent.setDataAndType(mediaUri, "*/*");
            setAsIntent.putExtra("mimeType", "*/*");
            startActivity(Intent.createChooser(setAsIntent, "Set As"));
        } catch (Exception e) {
            e.printStackTrace();
            MyUtility.showToast(PhotoFullscreen.this, "" + e.getMessage());
        }
    }

    /**
     * Same as the repost action but without a target package, so any app can receive it; the
     * chooser title uses the referrer title, for example "Share Quote".
     */
    private void onShareClick(View view) {
        try {
            ArrayList<Uri> bmpUris = new ArrayList<>();
            Uri imageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ((MediaItem) mediaFiles.get(position)).getFilePath().startsWith("content")) {
                imageUri = Uri.parse(((MediaItem) mediaFiles.get(position)).getFilePath());
            } else
                imageUri = FileProvider.getUriForFile(PhotoFullscreen.this, getString(R.string.file_provider_authority), currentFile);
            bmpUris.add(imageUri);
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("*/*");
            shareIntent.putExtra("mimeType", "*/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, bmpUris);
            startActivity(Intent.createChooser(shareIntent, "Share " + title));
        } catch (Exception e) {
            e.printStackTrace();
            MyUtility.showToast(PhotoFullscreen.this, "" + e.getMessage());
        }
    }

    /**
     * Only page selection is acted on; it keeps position and the page state in step with swipes
     * and with advanceSlide.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int pos) {
            position = pos;
            updatePage(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Worked values: position 0 (centred) gives |0 − 1| / 2 + 0.5 = 1.0, position ±0.5 gives 0.75
     * and ±1 (fully off screen) gives 0.5.
     */
    private static void applyPageScale(View view, float position) {
        float scale = Math.abs(Math.abs(position) - 1) / 2 + 0.5f;
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    private void onPlayPauseClick(View view) {
        // The button's tag holds the play state, so the layout must give it a tag before the first
        // tap. A "play" tag starts the slideshow; any other tag goes to toggleToolbar, which, when
        // the toolbar is hidden, restores it and stops the slideshow.
        if (playPauseButton.getTag().toString().equals("play")) {
            playPauseButton.setImageResource(R.drawable.stop);
            playPauseButton.setTag("stop");
            playing = true;
            // Keeps the display awake while the slideshow plays; stopSlideshow clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            restartSlideshow();
        } else {
            toggleToolbar();
        }
    }

    private void jumpToPage(int index) {
        // Jumps without animation, unlike advanceSlide's smooth scroll.
        viewPager.setCurrentItem(index, false);
    }

    private void updatePage(int index) {
        // Every item gets a File, even a content path; on Android 11 and later the actions parse
        // content paths directly instead of using this File.
        currentFile = new File("" + ((MediaItem) mediaFiles.get(index)).getFilePath());
        mediaAdapter.clearSelection();
        mediaAdapter.toggleSelection(index);
        // Every page change restarts both timers, so each slide gets a full 1500 ms and the bar
        // starts again from 0.
        restartSlideshow();
        // The counter is 1-based and reads the field position, so callers must have set it first:
        // position 2 of 10 items shows "Status Viewer (3/10)".
        String positionNum = " (" + (position + 1) + "/" + mediaFiles.size() + ")";
        titleText.setText(title + " Viewer" + positionNum);
    }

    public void loadAd() {
        // The AdView is kept in a field so onPause, onResume and onDestroy can forward lifecycle
        // calls to it.
        adView = new AdView(PhotoFullscreen.this);
        MyUtility.loadBannerAd(PhotoFullscreen.this, adContainer, adView, "TopBottom");
    }

    public void stopSlideshow() {
        // Acts only once restartSlideshow has created both timers. Cancelled timers stay non-null,
        // so later calls repeat the reset, and Timer.cancel may be called more than once.
        if (progressTimer != null && slideTimer != null) {
            playPauseButton.setImageResource(R.drawable.play);
            playPauseButton.setTag("play");
            playing = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressBar.setProgress(0);
            progressTimer.cancel();
            slideTimer.cancel();
        }
    }

    public void toggleToolbar() {
        // Hiding removes the toolbar at once, fades the controls over 300 ms and only then swaps
        // them for the slideshow panel. Showing slides the panel out first and swaps back when
        // that animation ends.
        if (toolbar.getVisibility() == View.VISIBLE) {
            toolbar.setVisibility(View.GONE);
            controlsLayout.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            controlsLayout.setVisibility(View.GONE);
                            slideshowLayout.setVisibility(View.VISIBLE);
                            slideshowLayout.startAnimation(AnimationUtils.loadAnimation(PhotoFullscreen.this,
                                    R.anim.slide_left));
                        }
                    });
        } else {
            toolbar.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(PhotoFullscreen.this, R.anim.slide_right);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    slideshowLayout.setVisibility(View.GONE);
                    controlsLayout.setVisibility(View.VISIBLE);
                    // The animator returned by animate() keeps its listener between calls, so
                    // clearing it here stops the end-of-fade swap from running again after this
                    // instant return to full opacity.
                    controlsLayout.animate()
                            .alpha(1f)
                            .setDuration(0)
                            .setListener(null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            slideshowLayout.startAnimation(animation);
            // Runs right away, not after the slide-out animation ends.
            stopSlideshow();
        }
    }

    /**
     * The task first runs 100 ms after scheduling and then every 100 ms; ticks while not playing
     * leave both the bar and the count unchanged.
     */
    public void startProgressTimer() {
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (playing) {
                    progressBar.setProgress(progress);
                    progress++;
                }
            }
        }, 100, 100);
    }

    /**
     * Called from updatePage and the play button; the old pair is cancelled before the new one is
     * made, so only one pair of schedules runs at a time. The timers run even when not playing,
     * since their tasks check the flag.
     */
    public void restartSlideshow() {
        progress = 0;
        progressBar.setMax(30);
        if (progressTimer != null && slideTimer != null) {
            progressBar.setProgress(0);
            progressTimer.cancel();
            slideTimer.cancel();
        }
        startProgressTimer();
        startSlideTimer();
    }

    public void startSlideTimer() {
        // The Handler belongs to the thread that calls this, so advanceSlide runs on that thread's
        // looper rather than on the Timer's thread.
        handler = new Handler();
        slideRunnable = this::advanceSlide;
        slideTimer = new Timer();
        // First fires 1500 ms after scheduling and then every 1500 ms while the timer lives.
        slideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (playing) handler.post(slideRunnable);
            }
        }, 1500, 1500);
    }

    private void advanceSlide() {
        // Advances while position is before the last item. On the last item, the toolbar is
        // restored, which stops the slideshow.
        if (position != mediaFiles.size() - 1) {
            playPauseButton.setImageResource(R.drawable.stop);
            playPauseButton.setTag("stop");
            playing = true;
            // Incrementing before the scroll gives onPageSelected the same index, and the page
            // change then restarts both timers through updatePage.
            viewPager.setCurrentItem(++position, true);
        } else {
            toggleToolbar();
        }
    }

    public void onDestroy() {
        // The ad is released before the slideshow stops and before the superclass teardown.
        if (adView != null) adView.destroy();
        stopSlideshow();
        super.onDestroy();
    }

    public void onPause() {
        if (adView != null) adView.pause();
        // Leaving the screen while playing restores the controls and stops the slideshow; onResume
        // does not start it again.
        if (playing) toggleToolbar();
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }
}
