/*
 * Full-screen video player that builds a playlist from the launching intent and plays it in a
 * VideoView, with previous/next, rewind/forward, seek, share, send-to-one-app and download
 * actions. The "referrer" extra chooses the source: a single status file from the "url" extra, or
 * every mp4 in the status or download folder stored in preferences. The "pos" extra picks the
 * first item. playAt switches videos and keeps currentIndex, currentFile, the adapter selection
 * and the title in step. Once a video is prepared, progressUpdater reposts itself every 100 ms to
 * refresh the time labels and seek bar until it is removed. onPause saves the playback position
 * and onResume seeks back to it.
 */
package com.obvalix.statusdownloader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.obvalix.statusmaster.R;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class VideoFullscreen extends AppCompatActivity {
    private VideoView videoView;
    private FrameLayout adContainer;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView titleText;
    private TextView endTimeText;
    private ImageButton playPauseButton;
    private AdView adView;
    private VideoAdapter adapter;
    private Toolbar toolbar;
    private LinearLayout controllerLayout;
    private LinearLayout topLayout;
    private LinearLayout downloadLayout;
    /**
     * Static, so the list is shared by every instance of this activity and outlives it. The Status
     * branch clears it, while the folder branches replace it with a new list.
     */
    private static ArrayList mediaList = new ArrayList();
    /**
     * Null when the intent has no extras. Several methods call equals on it directly and so rely
     * on loadMedia having set it.
     */
    private String referrer;
    private int currentIndex;
    /**
     * Position in milliseconds captured in onPause. It starts at 0, so the first onResume seeks to
     * the start.
     */
    private int savedPosition;
    private final int delayMs = 5000; // 5 seconds
    /**
     * Step used by rewind and fastForward, in milliseconds.
     */
    private final int seekIntervalMs = 5000; // 5 seconds
    /**
     * Used in the share chooser title and the toolbar title, e.g. "Share Video" and "Video
     * Viewer".
     */
    private String shareLabel = "Status" ;
    /**
     * Set by playAt for the current item. Used for FileProvider sharing when the path is not a
     * content URI.
     */
    private File currentFile = null ;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper, the one that
     * runs the activity.
     */
    private final Handler handler = new Handler();

    private void loadMedia() {
        // The adapter is built around the list as it is now. Later it is only used for selection
        // highlighting and is passed to DownloadTask.
        adapter = new VideoAdapter(this , "VideoFullscreen", mediaList , null , null) ;
        adapter.notifyDataSetChanged();

        if (getIntent().getExtras() != null) {
            referrer = getIntent().getExtras().getString("referrer");

            // A single status opened from elsewhere: the list is reduced to that one file and the
            // playback controls are hidden.
            if (referrer != null && referrer.equals("Status")) {
                shareLabel = "Status";
                controllerLayout.setVisibility(View.GONE);
                mediaList.clear();
                adapter.notifyDataSetChanged();

                String filePath = getIntent().getExtras().getString("url");
                File file = new File(filePath);

                // From Android R on, the "url" extra is parsed as a URI and read through
                // DocumentFile. Below R it is read as a plain file path.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    DocumentFile document = DocumentFile.fromSingleUri(this, Uri.parse(filePath));
                    MediaItem feedModel = new MediaItem();
                    feedModel.setFilePath(filePath);
                    feedModel.setSize(document.length());
                    feedModel.setFileName(document.getName());
                    feedModel.setLastModified(document.lastModified());
                    feedModel.setDateText(MyUtility.getTimeAgo(this, document.lastModified()));
                    mediaList.add(feedModel);
                }
                else {
                    MediaItem feedModel = new MediaItem();
                    feedModel.setFilePath(file.getAbsolutePath());
                    feedModel.setSize(file.length());
                    feedModel.setFileName(file.getName());
                    feedModel.setLastModified(file.lastModified());
                    feedModel.setDateText(MyUtility.getTimeAgo(this, file.lastModified()));

                    mediaList.add(feedModel);
                }
            }
            else if (referrer != null && referrer.equals("VideoFragment")) {
                shareLabel = "Status" ;
                String path = MyUtility.getPrefs(this).getString("sp_whatsApp_path", "");
                mediaList = MyUtility.listMediaFiles(this , path, "mp4");
                // Applies the same "Oldest" sort preference so that indexes match the order the
                // list screen used.
                if (MyUtility.getPrefs(this).getString("sp_sort", "").equals("Oldest")) Collections.reverse(mediaList);
            }
            else if (referrer != null && referrer.equals("DownloadsFragmentVideos")) {
                shareLabel = "Video";
                String path = MyUtility.getPrefs(this).getString("sp_download_path", "");
                mediaList = MyUtility.listMediaFiles(this , path, "mp4");
                // Items in the download folder are already saved, so the download action is
                // hidden.
                downloadLayout.setVisibility(View.GONE);
            }
            else if (referrer != null && referrer.equals("DownloadedVideos")) {
                shareLabel = "Video";
                String path = MyUtility.getPrefs(this).getString("sp_download_path", "");
                mediaList = MyUtility.listMediaFiles(this , path, "mp4");
                downloadLayout.setVisibility(View.GONE);
            }

            // Bundle.getInt gives 0 when "pos" is missing, so playback then starts at the first
            // item. Without any extras nothing is loaded or played.
            currentIndex = getIntent().getExtras().getInt("pos");
            playAt(currentIndex);
        }
    }

    private void onPrepared(MediaPlayer mediaPlayer) {
        // The seek bar works on a 0–100 scale, and progressUpdater and onStopTrackingTouch convert
        // between it and milliseconds.
        seekBar.setMax(100);
        scheduleProgressUpdate();
    }

    private void onCompletion(MediaPlayer mediaPlayer) {
        // Advances to the next item automatically. After the last item it only shows the play
        // icon, and a single status closes the screen.
        if (currentIndex + 1 < mediaList.size()) {
            playAt(++currentIndex);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_media_play);
            if (referrer.equals("Status")){
                onBackPressed();
            }
        }
    }

    // UI click handlers
    private void shareVideo(View v) {
        try {
            // ACTION_SEND_MULTIPLE is used with a one-element list holding only the current video.
            // Any exception, including a FileProvider failure, is only printed.
            ArrayList fileUris = new ArrayList() ;
            // On R and above a content URI path is shared as it stands. A plain file path, or any
            // path below R, has currentFile wrapped by FileProvider into a content URI. The read-grant flag lets the
            // receiving app open it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ((MediaItem) mediaList.get(currentIndex)).getFilePath().startsWith("content")){
                fileUris.add(Uri.parse(((MediaItem) mediaList.get(currentIndex)).getFilePath())) ;
            }
            else {
                fileUris.add(FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), currentFile));
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("*/*");
            intent.putExtra("mimeType", "*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            startActivity(Intent.createChooser(intent, "Share " + shareLabel));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Back arrow in the toolbar behaves like the system back action.
     */
    private void closeFromToolbar(View v) {
        onBackPressed();
    }

    private void toggleControls(View v) {
        toggleOverlay();
    }

    private void playPrevious(View v) {
        // Stays on the first item instead of wrapping around.
        if(currentIndex != 0){
            currentIndex--;
            playAt(currentIndex);
        }
    }

    private void rewind(View v) {
        int current = videoView.getCurrentPosition();
        // Clamped at 0: from 3000 ms, 3000 − 5000 would be −2000, so playback seeks to 0.
        videoView.seekTo(Math.max(current - seekIntervalMs, 0));
    }

    private void togglePlayPause(View v) {
        if (videoView.isPlaying()) {
            videoView.pause();
            playPauseButton.setImageResource(R.drawable.ic_media_play);
        } else {
            videoView.start();
            playPauseButton.setImageResource(R.drawable.ic_media_pause);
        }
    }

    private void fastForward(View v) {
        int current = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        // Clamped at the duration: at 58000 ms of 60000, 63000 becomes 60000.
        videoView.seekTo(Math.min(current + seekIntervalMs, duration));
    }

    private void playNext(View v) {
        if (currentIndex + 1 < mediaList.size()) {
            playAt(++currentIndex);
        }
    }

    private void downloadVideo(View v) {
        // Pauses playback, saves the position and shows the play icon before any check runs.
        onPause();
        // The item's size is compared with the free space of the external storage root; if it is
        // larger, a dialog is shown and nothing is downloaded.
        if(((MediaItem) mediaList.get(currentIndex)).getSize() > Environment.getExternalStorageDirectory().getFreeSpace()){
            MyUtility.showIconMessageDialog(this, R.drawable.no_space_large, getString(R.string.no_space_available)) ;
            return ;
        }
        if (MyUtility.hasStoragePermission(this)) {
            File folder = new File(MyUtility.getPrefs(this).getString("sp_download_path", ""));
            // A missing download folder is created first; if mkdirs returns false, no download
            // starts and no message is shown.
            if (!folder.exists()) {
                try {
                    if (folder.mkdirs()) {
                        DownloadTask downloadTask = new DownloadTask(this, adapter, mediaList, MyUtility.getPrefs(this).getString("sp_download_path", ""));
                        downloadTask.start();
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            else {
                DownloadTask downloadTask = new DownloadTask(this, adapter, mediaList, MyUtility.getPrefs(this).getString("sp_download_path", ""));
                downloadTask.start();
            }
        }
        else {
            // Without storage permission, the permission screen is opened instead and the download
            // is not retried automatically.
            Intent intent = new Intent(getApplicationContext(), GrantPermission.class) ;
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent) ;
        }
    }

    private void shareToWhatsApp(View v) {
        try {
            ArrayList fileUris = new ArrayList() ;
            // Chooses the URI the same way as shareVideo.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ((MediaItem) mediaList.get(currentIndex)).getFilePath().startsWith("content")){
                fileUris.add(Uri.parse(((MediaItem) mediaList.get(currentIndex)).getFilePath())) ;
            }
            else {
                fileUris.add(FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), currentFile));
            }

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setType("*/*");
            intent.putExtra("mimeType", "*/*");
            // setPackage sends the intent straight to one app, whose package name comes from a
            // string resource lowercased. If that app is missing, startActivity throws
            // ActivityNotFoundException, which is caught and printed.
            intent.setPackage(getString(R.string.whatsApp_package_name).toLowerCase());
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);

            startActivity(intent);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // --- Media control logic ---
    private void playAt(int index) {
        // currentFile follows the index argument, while the URI below is read at currentIndex;
        // every caller sets currentIndex to the same value first.
        currentFile = new File(((MediaItem) mediaList.get(index)).getFilePath());
        // Stops the previous video before the new URI is set.
        videoView.stopPlayback();

        videoView.setVideoURI(Uri.parse(((MediaItem) mediaList.get(currentIndex)).getFilePath())) ;

        videoView.start();
        playPauseButton.setImageResource(R.drawable.ic_media_pause);

        // Clearing first leaves exactly one highlighted row in the adapter.
        adapter.clearSelection();
        adapter.toggleSelection(index);
        if (referrer != null && referrer.equals("Status")) {
            titleText.setText(shareLabel.concat(" Viewer"));
        }
        else {
            // One-based counter: index 2 of a 10-item list shows " (3/10)".
            String itemCounter = " (" + (currentIndex + 1) + "/" + mediaList.size() + ")";
            titleText.setText(shareLabel.concat(" Viewer").concat(itemCounter));
        }
    }

    public void loadAd() {
        adView = new AdView(this);
        MyUtility.loadBannerAd(this, adContainer, adView, "TopBottom");
    }

    public void toggleOverlay() {
        // In single-status mode the controls are already hidden, so taps do nothing.
        if(!referrer.equals("Status")){
            if (toolbar.getVisibility() == View.VISIBLE) {
                toolbar.setVisibility(View.GONE);
                controllerLayout.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Hidden (GONE) only when the 300 ms fade ends, so the fade stays
                                // visible.
                                controllerLayout.setVisibility(View.GONE);
                            }
                        });

                topLayout.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                topLayout.setVisibility(View.GONE);
                            }
                        });
            }
            else {
                // Views are made visible before fading in, because a GONE view would not show the
                // alpha animation.
                toolbar.setVisibility(View.VISIBLE);
                controllerLayout.setVisibility(View.VISIBLE);
                controllerLayout.animate()
                        .alpha(1f)
                        .setDuration(300)
                        .setListener(null);

                topLayout.setVisibility(View.VISIBLE);
                topLayout.animate()
                        .alpha(1f)
                        .setDuration(300)
                        .setListener(null);
            }
        }
    }

    public void scheduleProgressUpdate() {
        // Posts once. progressUpdater then reposts itself, so every call starts another chain
        // unless the callbacks are removed first, as onStopTrackingTouch does.
        handler.postDelayed(progressUpdater, 100);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Closes the activity after the default back handling.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_fullscreen);

        FrameLayout frameLayout = findViewById(R.id.frameLayout);

        ImageButton previousButton = findViewById(R.id.imageButtonPrevious);
        ImageButton rewindButton = findViewById(R.id.imageButtonRewind);
        playPauseButton = findViewById(R.id.imageButtonPlayPause);
        ImageButton forwardButton = findViewById(R.id.imageButtonForward);
        ImageButton nextButton = findViewById(R.id.imageButtonNext);

        topLayout = findViewById(R.id.linearLayout);
        controllerLayout = findViewById(R.id.linearLayoutController);
        adContainer = findViewById(R.id.ad_view_container);

        downloadLayout = findViewById(R.id.linearLayoutDownload);
        LinearLayout rePostLayout = findViewById(R.id.linearLayoutRePost);
        LinearLayout shareLayout = findViewById(R.id.linearLayoutShare);

        seekBar = findViewById(R.id.seekBarProgress);
        currentTimeText = findViewById(R.id.textViewCurrentTime);
        endTimeText = findViewById(R.id.textViewEnd);

        toolbar = findViewById(R.id.toolbar);
        titleText = toolbar.findViewById(R.id.textViewAppTitle);

        ImageView backImage = toolbar.findViewById(R.id.imageViewBack);

        videoView = findViewById(R.id.videoView);

        // Must run after every view is looked up, because it hides layouts and playAt uses the
        // video view, play button, title and adapter.
        loadMedia() ;
        loadAd() ;

        videoView.setOnPreparedListener(mediaPlayer -> onPrepared(mediaPlayer));
        videoView.setOnCompletionListener(mediaPlayer -> onCompletion(mediaPlayer));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops progress updates while the user drags, so they do not move the thumb under
                // the finger.
                handler.removeCallbacks(progressUpdater);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressUpdater);
                int duration = videoView.getDuration();
                int percent = seekBar.getProgress();
                // Converts the 0–100 thumb position back into milliseconds of the current video
                // before seeking, then resumes the updates.
                int scaled = MyUtility.scaleByPercent(percent, duration);
                videoView.seekTo(scaled);
                scheduleProgressUpdate();
            }
        });

        // Tapping anywhere on the video area shows or hides the toolbar and controls.
        frameLayout.setOnClickListener(v -> toggleControls(v));
        previousButton.setOnClickListener(v -> playPrevious(v));
        rewindButton.setOnClickListener(v -> rewind(v));
        playPauseButton.setOnClickListener(v -> togglePlayPause(v));
        forwardButton.setOnClickListener(v -> fastForward(v));
        nextButton.setOnClickListener(v -> playNext(v));
        downloadLayout.setOnClickListener(v -> downloadVideo(v));
        rePostLayout.setOnClickListener(v -> shareToWhatsApp(v));
        shareLayout.setOnClickListener(v -> shareVideo(v));
        backImage.setOnClickListener(v -> closeFromToolbar(v));
    }

    @Override
    public void onDestroy() {
        if(adView != null){
            adView.destroy();
        }
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        // Removing pending posts keeps progressUpdater from touching views after the activity is
        // destroyed.
        handler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if(adView != null){
            adView.pause();
        }
        // Saved before pausing so onResume can continue from the same point.
        savedPosition = videoView.getCurrentPosition();
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        playPauseButton.setImageResource(R.drawable.ic_media_play);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        if (videoView != null) {
            // Also runs on the first resume after onCreate, where savedPosition is still 0.
            videoView.seekTo(savedPosition);
            videoView.start();
            playPauseButton.setImageResource(R.drawable.ic_media_pause);
        }
    }

    // Progress updater runnable
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long duration = videoView.getDuration();
            long current = videoView.getCurrentPosition();
            currentTimeText.setText(MyUtility.formatDuration(current));
            endTimeText.setText(MyUtility.formatDuration(duration));
            // The result goes straight to the seek bar, so it must lie on the 0–100 scale set in
            // onPrepared.
            int percent = MyUtility.percentOf(current, duration);
            seekBar.setProgress(percent);
            // Reposts itself every 100 ms until handler.removeCallbacks removes it.
            handler.postDelayed(this, 100);
        }
    };
}
