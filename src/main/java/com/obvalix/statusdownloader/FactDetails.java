/*
 * Shows one fact, chosen by an id from preferences or from a notification intent, with its image,
 * title, tags, like toggle and a related list requested with a limit of five, all loaded by form
 * POSTs to one backend endpoint. handleIntent picks the id and calls reloadFacts, which clears
 * both lists and starts fetchFactDetails; parseFactDetails fills the views from the first item and
 * then starts fetchRelatedFacts, which needs the tag names it has just stored. Download and share
 * both go through showDownloadDialog, which fetches the image bytes, writes them to the configured
 * folder and then offers sharing through FileProvider. Banner and interstitial ads, text-to-speech
 * of the title and fire-and-forget counter updates hang off the same screen.
 */
package com.obvalix.statusdownloader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvalix.statusmaster.R;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views found in onCreate are kept in fields because the network callbacks below fill them in
 * after onCreate has returned.
 */
public class FactDetails extends AppCompatActivity {
    private LinearLayout reloadLayout;

    private FrameLayout adContainer;
    private AdView adView;
    private InterstitialAd interstitialAd;

    private SwipeRefreshLayout refreshLayout;

    private LinearLayout contentLayout;
    private ImageView factImage;
    private TextView tag1View, tag2View, tag3View, tag4View;
    private TextView titleView;
    private ImageView likeUnlikeImage;
    private ImageView downloadingImage;

    private RecyclerView relatedRecycler;
    private FactsAdapter3 relatedAdapter;

    private TextView appTitleView;

    private TextToSpeech speech;

    /**
     * Set in handleIntent; the weak reference points at this activity without keeping it alive
     * after it is destroyed.
     */
    private static WeakReference instance;

    /**
     * Replaced in handleIntent. Each request below reads it when it builds its parameters.
     */
    private String factId = "";
    /**
     * Only the value "MyFirebaseMessagingService" changes behaviour, both in handleIntent and in
     * onBackPressed.
     */
    private String referrer;

    /**
     * Index 0 is the fact on screen. reloadFacts clears the list and parseFactDetails fills it, so
     * every get(0) call needs a loaded fact and throws on an empty list.
     */
    private final ArrayList<MediaItem> facts = new ArrayList<>();
    /**
     * The same list object is passed to each FactsAdapter3, so clearing or appending here changes
     * what the adapter shows once it is notified.
     */
    private final ArrayList relatedFacts = new ArrayList<>();

    /**
     * Set from the comma-split tags and sent by fetchRelatedFacts. A name that was never set stays
     * null, and the string concatenation there sends it as the text "null".
     */
    private String tag1Name, tag2Name, tag3Name, tag4Name;
    /**
     * Written by saveDownloadedFile and read by the share handlers, so sharing needs a completed
     * save first.
     */
    private File downloadedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fact_details);
        Button buttonReload = findViewById(R.id.buttonReload);
        ImageView imageViewDownload = findViewById(R.id.imageViewDownload);
        ImageView imageViewShare = findViewById(R.id.imageViewShare);
        ImageView imageViewSpeak = findViewById(R.id.imageViewSpeak);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView textViewAppTitle = toolbar.findViewById(R.id.textViewAppTitle);
        ImageView imageViewBack = toolbar.findViewById(R.id.imageViewBack);
        contentLayout = findViewById(R.id.linearLayout);
        reloadLayout = findViewById(R.id.linearLayoutReload);
        adContainer = findViewById(R.id.ad_view_container);
        factImage = findViewById(R.id.imageView);
        likeUnlikeImage = findViewById(R.id.imageViewLikeUnlike);
        tag1View = findViewById(R.id.textViewTag1);
        tag2View = findViewById(R.id.textViewTag2);
        tag3View = findViewById(R.id.textViewTag3);
        tag4View = findViewById(R.id.textViewTag4);
        titleView = findViewById(R.id.textViewTitle);
        relatedRecycler = findViewById(R.id.recyclerViewRelated);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        appTitleView = textViewAppTitle;

        // handleIntent must run after every view field above is assigned, because it sets the
        // title and reloadFacts touches the refresh, content and reload views.
        handleIntent(getIntent());
        // reloadFacts has already loaded a banner through loadBannerAd, so this call creates a
        // second AdView, and adView keeps only this latest one.
        loadBannerAd();

        // Pull-to-refresh and the reload button both run the full reload, and each one sends
        // another view-count update.
        refreshLayout.setOnRefreshListener(this::reloadFacts);

        buttonReload.setOnClickListener(this::onReloadClicked);
        likeUnlikeImage.setOnClickListener(this::onLikeButtonClicked);
        imageViewDownload.setOnClickListener(this::onDownloadClicked);
        // Created after handleIntent. onTtsInit picks the language once the engine reports that it
        // has finished starting.
        speech = new TextToSpeech(getApplicationContext(), this::onTtsInit);
        imageViewShare.setOnClickListener(this::onShareClicked);
        imageViewSpeak.setOnClickListener(this::onSpeakClicked);
        tag1View.setOnClickListener(this::onTag1Clicked);
        tag2View.setOnClickListener(this::onTag2Clicked);
        tag3View.setOnClickListener(this::onTag3Clicked);
        tag4View.setOnClickListener(this::onTag4Clicked);
        imageViewBack.setOnClickListener(this::onBackClicked);
    }

    /**
     * Called from onCreate and onNewIntent. The id and name default to the values stored in
     * preferences, and only an intent whose referrer extra is "MyFirebaseMessagingService"
     * replaces them with its own extras. Because of the "" + getString pattern, a missing extra
     * becomes the text "null".
     */
    private void handleIntent(Intent intent) {
        instance = new WeakReference<>(this);
        factId = "" + MyUtility.getPrefs(this).getString("sp_id", "");
        String text = "" + MyUtility.getPrefs(this).getString("sp_name", "");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            referrer = extras.getString("referrer");
            if (referrer != null) {
                if (referrer.equals("MyFirebaseMessagingService")) {
                    factId = "" + extras.getString("sp_id");
                    text = "" + extras.getString("sp_name");
                }
            }
        }
        // Example: a name of "Space" gives the title "Space Fact".
        appTitleView.setText(text.concat(" Fact"));

        // Every intent, new or reused, triggers a full reload for the chosen id.
        reloadFacts();
    }

    /**
     * Sends the saved image with a message and a store link, either to one app by package name or,
     * for "Others", through the system chooser. Any exception is caught and only printed, so the
     * user is not told, for example when no activity matches or FileProvider cannot map the file.
     */
    public void shareFile(File file, String packageName) {
        try {
            String text = getString(R.string.download_best_facts_message);
            String link = "https://play.google.com/store/apps/details?id=" + MyUtility.getPackageInfo(this).packageName;
            String message = text.concat(" ").concat(link);
            ArrayList<Uri> files = new ArrayList<>();
            // Other apps receive this content URI rather than the raw path, and the read grant on
            // the intent lets the target app open it.
            Uri contentUri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), file);
            files.add(contentUri);

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE); // action to perform
            // setFlags replaces all flags on the intent, leaving only the read grant.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("*/*"); // any application can handle this file
            intent.putExtra("mimeType", "*/*");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

            // "Others" is a sentinel passed by onOthersClicked. Any other value is used as a real
            // package name, so the share goes straight to that app.
            if (packageName.equals("Others")) {
                intent = Intent.createChooser(intent, "Share Fact");
            } else {
                intent.setPackage(packageName);
            }
            this.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onReloadClicked(View view) {
        reloadFacts();
    }

    /**
     * Branches on the like state of facts.get(0), so a tap before the fact has loaded throws. The
     * icon flips at once, but the stored state changes only in the success callback, so a tap
     * before the server answers takes the same branch again. For signed-out users the icon is set
     * back. If MainActivity is still alive behind its weak reference, its login flow starts.
     */
    private void onLikeButtonClicked(View view) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (facts.get(0).getLikeState().equals("1")) {
            if (currentUser != null) {
                Glide.with(this).load(R.drawable.heart_unlike).transition(DrawableTransitionOptions.withCrossFade()).into(likeUnlikeImage);
                String factId = facts.get(0).getFactId();
                if (MyUtility.isNetworkConnected(this)) {
                    // Example: a likes value of "12" becomes "11". A likes value that is not an
                    // integer throws NumberFormatException, and nothing here catches it.
                    int number = Integer.parseInt("" + facts.get(0).getLikes());
                    number--;
                    String total = "" + number;
                    facts.get(0).setLikes("" + total);
                    // Sends type insertUserFactLikes. Success sets the state to "0". The error
                    // handler is empty, so a failure leaves the count already decremented and the
                    // state unchanged.
                    LikeFactRequest request = new LikeFactRequest(this, Request.Method.POST, "https://www.facts-backend.example/fetchdata", this::onUnlikeSuccess, FactDetails::onUnlikeError, factId);
                    Volley.newRequestQueue(this).add(request);
                } else {
                    // When offline, the count change and the request are both skipped and the icon
                    // returns to the liked heart.
                    MyUtility.showToast(this, getString(R.string.check_connections));
                    Glide.with(this).load(R.drawable.heart_like).transition(DrawableTransitionOptions.withCrossFade()).into(likeUnlikeImage);
                }
            } else {
                Glide.with(this).load(R.drawable.heart_like).transition(DrawableTransitionOptions.withCrossFade()).into(likeUnlikeImage);
                if (MainActivity.getActivityRef() != null && MainActivity.getActivityRef().get() != null) {
                    ((MainActivity) MainActivity.getActivityRef().get()).onLoginClick();
                }
            }
        } else {
            // Mirrors the branch above for any state other than "1": the count goes up and success
            // sets the state to "1".
            if (currentUser != null) {
                Glide.with(this).load(R.drawable.heart_like).transition(DrawableTransitionOptions.withCrossFade()).into(likeUnlikeImage);
                likeUnlikeImage.invalidate();
                String factId = facts.get(0).getFactId();
                if (MyUtility.isNetworkConnected(this)) {
                    // Example: a likes value of "12" becomes "13".
                    int number = Integer.parseInt("" + facts.get(0).getLikes());
                    number++;
                    String total = "" + number;
                    facts.get(0).setLikes("" + total);
                    // UnlikeFactRequest sends the same parameters as LikeFactRequest, including
                    // the type insertUserFactLikes.
                    UnlikeFactRequest request = new UnlikeFactRequest(this, Request.Method.POST, "https://www.facts-backend.example/fetchdata", this::onLikeSuccess, FactDetails::onLikeError, factId);
                    Volley.newRequestQueue(this).add(request);
                } else {
                    MyUtility.showToast(this, getString(R.string.check_connections));
                    Glide.with(this).load(R.drawable.heart_unlike).transition(DrawableTransitionOptions.withCrossFade()).into(likeUnlikeImage);
                }
            } else {
                Glide.with(this).load(R.drawable.heart_unlike).transition(DrawableTransitionOptions.withCrossFade()).into(likeUnlikeImage);
                if (MainActivity.getActivityRef() != null && MainActivity.getActivityRef().get() != null) {
                    ((MainActivity) MainActivity.getActivityRef().get()).onLoginClick();
                }
            }
        }
    }

    private static void onLikeError(VolleyError error) {
    }

    private void onLikeSuccess(String response) {
        facts.get(0).setLikeState("1");
    }

    private static void onUnlikeError(VolleyError error) {
    }

    private void onUnlikeSuccess(String response) {
        facts.get(0).setLikeState("0");
    }

    /**
     * Any status other than ERROR counts as ready. A language preference of "0" selects English,
     * and every other value, including the unset default, selects the tag "hin".
     */
    private void onTtsInit(int status) {
        if (status != TextToSpeech.ERROR) {
            if (MyUtility.getPrefs(this).getString("sp_language", "").equals("0")) {
                speech.setLanguage(Locale.ENGLISH);
            } else {
                speech.setLanguage(Locale.forLanguageTag("hin"));
            }
        }
    }

    /**
     * Mode 0 means download and mode 1 means share. Both modes fetch and save the image before
     * anything else happens.
     */
    private void onDownloadClicked(View view) {
        showDownloadDialog(0);
    }

    private void onShareClicked(View view) {
        showDownloadDialog(1);
    }

    private void onSpeakClicked(View view) {
        // QUEUE_FLUSH drops anything still being spoken and reads the current title, which is the
        // Hindi title when the language is not "0".
        speech.speak("" + titleView.getText().toString(), TextToSpeech.QUEUE_FLUSH, null, null);
    }

    /**
     * Each tag handler stores the tapped tag's text under "sp_name" before it starts TopicsFacts.
     * A tag view that parseFactDetails did not fill passes whatever text it already held.
     */
    private void onTag1Clicked(View view) {
        MyUtility.getPrefs(this).edit().putString("sp_name", "" + tag1View.getText().toString()).apply();
        Intent myIntent = new Intent(this, TopicsFacts.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(myIntent);
    }

    private void onTag2Clicked(View view) {
        MyUtility.getPrefs(this).edit().putString("sp_name", "" + tag2View.getText().toString()).apply();
        Intent myIntent = new Intent(this, TopicsFacts.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(myIntent);
    }

    private void onTag3Clicked(View view) {
        MyUtility.getPrefs(this).edit().putString("sp_name", "" + tag3View.getText().toString()).apply();
        Intent myIntent = new Intent(this, TopicsFacts.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(myIntent);
    }

    private void onTag4Clicked(View view) {
        MyUtility.getPrefs(this).edit().putString("sp_name", "" + tag4View.getText().toString()).apply();
        Intent myIntent = new Intent(this, TopicsFacts.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(myIntent);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (referrer != null && referrer.equals("MyFirebaseMessagingService")) {
            MyUtility.getPrefs(this).edit().putString("sp_fcm_facts", "0").apply();
            Intent myIntent = new Intent(this, MainActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(myIntent);
        }
        finish();
    }

    /**
     * Each call makes a new AdView and overwrites adView, so only the latest one receives the
     * pause, resume and destroy calls below.
     */
    public void loadBannerAd() {
        adView = new AdView(this);
        MyUtility.loadBannerAd(this, adContainer, adView, "TopBottom");
    }

    /**
     * Loads asynchronously, and the ad is stored only when onAdLoaded runs. Both dismissal and
     * failure to show clear the field, so showInterstitial loads a fresh ad next time instead of
     * reusing a spent one.
     */
    public void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.ad_interstitial_unit_code), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        FactDetails.this.interstitialAd = interstitialAd;
                        FactDetails.this.interstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        FactDetails.this.interstitialAd = null;
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                        FactDetails.this.interstitialAd = null;
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                    }
                                });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // A failed load leaves no ad, so the next showInterstitial call starts
                        // another load.
                        interstitialAd = null;
                    }
                });
    }

    /**
     * Shows an ad only if one is already loaded. Otherwise it starts a load, so this call shows
     * nothing and a later call can show the loaded ad.
     */
    private void showInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.show(FactDetails.this);
        } else {
            loadInterstitial();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // With the activity reused, the new intent goes through the same id selection and full
        // reload as onCreate.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Needs storage permission, otherwise it opens GrantPermission, and a connection, otherwise it
     * only shows a toast. The dialog ignores back presses and outside taps. Cancel, relabelled
     * after saving, is the only way out. The bytes are requested here and saved in
     * saveDownloadedFile. A failed request only prints its error and leaves the dialog open on its
     * progress state.
     */
    public void showDownloadDialog(int shareMode) {
        if (MyUtility.hasStoragePermission(this)) {
            if (MyUtility.isNetworkConnected(this)) {
                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.MyBottomSheetDialog);
                View view = View.inflate(this, R.layout.download_progress, null);
                bottomSheetDialog.setCancelable(false);
                bottomSheetDialog.setContentView(view);
                // After setContentView the view's parent is the sheet container, so this opens the
                // sheet at full height straight away.
                BottomSheetBehavior.from((View) view.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
                bottomSheetDialog.show();

                Button buttonCancel = view.findViewById(R.id.buttonCancel);
                FrameLayout adViewContainer = view.findViewById(R.id.ad_view_container);
                // Kept in a field so onShowCompletion can change this dialog's image after the
                // delayed completion. Opening a new dialog overwrites it.
                downloadingImage = view.findViewById(R.id.imageViewDownloading);
                ImageView imageViewWhatsApp = view.findViewById(R.id.imageViewWhatsApp);
                ImageView imageViewFacebook = view.findViewById(R.id.imageViewFacebook);
                ImageView imageViewInstagram = view.findViewById(R.id.imageViewInstagram);
                ImageView imageViewOthers = view.findViewById(R.id.imageViewOthers);
                LinearLayout linearLayoutShare = view.findViewById(R.id.linearLayoutShare);
                TextView textViewDownloadingStatus = view.findViewById(R.id.textViewDownloadingStatus);

                if (shareMode == 1) {
                    textViewDownloadingStatus.setText(R.string.sharing);
                    Glide.with(this).load(R.drawable.sharing).into(downloadingImage);
                } else {
                    textViewDownloadingStatus.setText(R.string.downloading_fact);
                    Glide.with(this).load(R.drawable.downloading).into(downloadingImage);
                }
                MyUtility.loadBannerAd(this, adViewContainer, new AdView(this), "Medium");
                // Starts an interstitial load now, so one may be ready when Done is pressed.
                loadInterstitial();

                imageViewWhatsApp.setOnClickListener(this::onWhatsAppClicked);
                imageViewFacebook.setOnClickListener(this::onFacebookClicked);
                imageViewInstagram.setOnClickListener(this::onInstagramClicked);
                imageViewOthers.setOnClickListener(this::onOthersClicked);

                buttonCancel.setOnClickListener(view1 -> onCancelClicked(bottomSheetDialog, buttonCancel, view1));

                // Uses the same folder rule as parseFactDetails: language "0" uses /facts/, any
                // other value uses /facts/hindi/, followed by the image name.
                String url = "https://www.facts-backend.example/images" + (MyUtility.getPrefs(this).getString("sp_language", "").equals("0") ? "/facts/" : "/facts/hindi/") + facts.get(0).getImageUrl();
                // The null params make getParams return null, so this GET carries no body.
                BytesRequest request = new BytesRequest(Request.Method.GET, url, response -> {
                    saveDownloadedFile(buttonCancel, shareMode, linearLayoutShare, textViewDownloadingStatus, bottomSheetDialog, (byte[]) response);
                }, Throwable::printStackTrace, null);
                // Uses a separate queue on HurlStack. The listener receives the raw bytes that
                // BytesRequest passes on.
                Volley.newRequestQueue(getApplicationContext(), new HurlStack()).add(request);
            } else {
                MyUtility.showToast(this, getString(R.string.check_connections));
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), GrantPermission.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    private void onWhatsAppClicked(View view) {
        // The lower-cased resource string is used for both the install check and the setPackage
        // target.
        if (MyUtility.isPackageInstalled(this, getString(R.string.whatsApp_package_name).toLowerCase())) {
            shareFile(downloadedFile, getString(R.string.whatsApp_package_name).toLowerCase());
        } else {
            MyUtility.showToast(this, "WhatsApp not installed on your device!");
        }
    }

    private void onFacebookClicked(View view) {
        if (MyUtility.isPackageInstalled(this, getString(R.string.facebook_package_name).toLowerCase())) {
            shareFile(downloadedFile, getString(R.string.facebook_package_name).toLowerCase());
        } else {
            MyUtility.showToast(this, "Facebook not installed on your device!");
        }
    }

    private void onInstagramClicked(View view) {
        if (MyUtility.isPackageInstalled(this, getString(R.string.instagram_package_name).toLowerCase())) {
            shareFile(downloadedFile, getString(R.string.instagram_package_name).toLowerCase());
        } else {
            MyUtility.showToast(this, "Instagram not installed on your device!");
        }
    }

    private void onOthersClicked(View view) {
        // "Others" skips the install check and goes through the chooser.
        shareFile(downloadedFile, "Others");
    }

    /**
     * Always dismisses the dialog. The follow-up runs only when the button text equals the literal
     * "Done", which is true after onShowCompletion only if R.string.done reads exactly that. The
     * interstitial needs a connection, but the rate dialog appears either way.
     */
    private void onCancelClicked(BottomSheetDialog bottomSheetDialog, Button buttonCancel, View view) {
        bottomSheetDialog.dismiss();
        if (buttonCancel.getText().toString().equals("Done")) {
            if (MyUtility.isNetworkConnected(this)) {
                showInterstitial();
            }
            MyUtility.showRateUsDialog(FactDetails.this);
        }
    }

    /**
     * A null body does nothing and leaves the dialog open. The folder comes from
     * "sp_download_facts_path" and is created if it is absent. A failed mkdirs is only logged, and
     * the exists check afterwards decides between saving and showing a toast. Any exception,
     * including a rejected name or a write error, is caught and printed, leaving the dialog on its
     * progress state.
     */
    private void saveDownloadedFile(Button buttonCancel, int shareMode, LinearLayout linearLayoutShare, TextView textViewDownloadingStatus, BottomSheetDialog bottomSheetDialog, byte[] response) {
        try {
            if (response != null) {
                String name = facts.get(0).getImageUrl();
                String downloadsPath = "" + MyUtility.getPrefs(FactDetails.this).getString("sp_download_facts_path", "");
                File directory = new File(downloadsPath);
                if (!directory.exists()) {
                    try {
                        if (!directory.mkdirs()) {
                            Log.e("", "Directory creation failed.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (directory.exists()) {
                    File targetFile;
                    // Joins the parts with exactly one separator. For example, "/x/Facts" with
                    // "a.jpg" gives "/x/Facts/a.jpg", and "/x/Facts/" gives the same result.
                    if (downloadsPath.endsWith(File.separator)) {
                        targetFile = new File(downloadsPath + name);
                    } else {
                        targetFile = new File(downloadsPath + File.separator + name);
                    }
                    // Runs before downloadedFile is set and before anything is written, so a name
                    // that resolves outside the folder leaves both untouched.
                    requireInsideDirectory(directory, targetFile);
                    downloadedFile = targetFile;
                    FileOutputStream outputStream = new FileOutputStream(downloadedFile);
                    outputStream.write(response);
                    outputStream.close();

                    // The completion UI waits 2000 ms. Handler() binds to the calling thread's
                    // looper, which is the main thread where Volley delivers responses.
                    new Handler().postDelayed(() -> onShowCompletion(buttonCancel, shareMode, linearLayoutShare, textViewDownloadingStatus), 2000);
                } else {
                    bottomSheetDialog.dismiss();
                    MyUtility.showToast(FactDetails.this, "Directory Error!");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The added trailing
     * separator stops a sibling such as "/a/bc" from passing as inside "/a/b". Example: folder
     * "/a/b" with the name "../c.jpg" resolves to "/a/c.jpg", which lacks the prefix "/a/b/", so
     * IOException is thrown.
     */
    private static void requireInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + file.getName());
        }
    }

    /**
     * Share mode reveals the share buttons, hides the progress image and counts a share. Download
     * mode shows a check image and counts a download. In both modes the button becomes Done, which
     * enables the follow-up in onCancelClicked.
     */
    private void onShowCompletion(Button buttonCancel, int shareMode, LinearLayout linearLayoutShare, TextView textViewDownloadingStatus) {
        buttonCancel.setText(R.string.done);
        if (shareMode == 1) {
            linearLayoutShare.setVisibility(View.VISIBLE);
            textViewDownloadingStatus.setText(getResources().getString(R.string.share_fact));
            downloadingImage.setVisibility(View.GONE);
            updateShareCount();
        } else {
            textViewDownloadingStatus.setText(getString(R.string.download_completed));
            Glide.with(this).load(R.drawable.checked).into(downloadingImage);
            updateDownloadCount();
        }
    }

    /**
     * Sends a form-encoded POST, and getParams runs when the request is sent, so factId and the
     * user id are read at that point. The reload row is hidden now and shown again only by
     * onFetchError.
     */
    public void fetchFactDetails() {
        reloadLayout.setVisibility(View.GONE);
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.facts-backend.example/fetchdata", this::parseFactDetails, this::onFetchError) {
            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return params;
            }

            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("type", "selectFactsById");
                params.put("user_id", "" + MyUtility.getPrefs(FactDetails.this).getString("sp_user_id", ""));
                params.put("id", "" + factId);

                return params;
            }
        };
        Volley.newRequestQueue(this).add(request);
    }

    /**
     * facts was cleared by reloadFacts, so index 0 is the first item of this response. The spinner
     * stops and content shows before parsing, even if parsing fails. An empty result hides the
     * content again, as there is no fact to show.
     */
    private void parseFactDetails(String response) {
        refreshLayout.setRefreshing(false);
        contentLayout.setVisibility(View.VISIBLE);
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("jsonResult");
            // Every item is stored, but only index 0 drives the views below.
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                MediaItem mediaItem = new MediaItem();
                // getString throws JSONException for a missing key. The catch skips the rest, so
                // the views are not filled and related facts are not fetched, even though the
                // content stays visible.
                mediaItem.setFactId(jsonObject.getString("fact_id"));
                mediaItem.setTitle(jsonObject.getString("title"));
                mediaItem.setTags(jsonObject.getString("tags"));
                mediaItem.setImageUrl(jsonObject.getString("image"));
                mediaItem.setViews(jsonObject.getString("views"));
                mediaItem.setLikes(jsonObject.getString("likes"));
                mediaItem.setLikeState(jsonObject.getString("like_unlike"));
                mediaItem.setTitleHindi(jsonObject.getString("title_hindi"));
                facts.add(mediaItem);
            }
            if (facts.isEmpty()) {
                contentLayout.setVisibility(View.GONE);
                return;
            }

            if (MyUtility.getPrefs(this).getString("sp_language", "").equals("0")) {
                Glide.with(this).load("https://www.facts-backend.example/images".concat("/facts/").concat(facts.get(0).getImageUrl())).transition(DrawableTransitionOptions.withCrossFade()).into(factImage);
            } else {
                Glide.with(this).load("https://www.facts-backend.example/images".concat("/facts/hindi/").concat(facts.get(0).getImageUrl())).transition(DrawableTransitionOptions.withCrossFade()).into(factImage);
            }
            if (facts.get(0).getLikeState().equals("1")) {
                Glide.with(this).load(R.drawable.heart_like).transition(DrawableTransitionOptions.withCrossFade()).into(likeUnlikeImage);
            } else {
                Glide.with(this).load(R.drawable.heart_unlike).transition(DrawableTransitionOptions.withCrossFade()).into(likeUnlikeImage);
            }
            // Language "0" shows the title. Any other language shows the value returned by
            // getTitleHindi.
            if (MyUtility.getPrefs(this).getString("sp_language", "").equals("0")) {
                titleView.setText(facts.get(0).getTitle());
            } else {
                titleView.setText(facts.get(0).getTitleHindi());
            }

            // split(",") on an empty tags string still gives one empty item, so tag1 is always
            // set. When there are fewer than four tags, the later views and names keep their
            // earlier values.
            String[] items = facts.get(0).getTags().split(",");
            if (items.length > 0) {
                tag1View.setText(items[0]);
                tag1Name = "" + items[0];
            }
            if (items.length > 1) {
                tag2View.setText(items[1]);
                tag2Name = "" + items[1];
            }
            if (items.length > 2) {
                tag3View.setText(items[2]);
                tag3Name = "" + items[2];
            }
            if (items.length > 3) {
                tag4View.setText(items[3]);
                tag4Name = "" + items[3];
            }
            // Called only after the tag names are set, because the related query sends them.
            fetchRelatedFacts();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any error shows the reload button and stops the spinner.
     */
    private void onFetchError(VolleyError error) {
        reloadLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);
    }

    // Uncached request that hands the raw response body to the listener as bytes
    static class BytesRequest extends Request {
        /**
         * Receives the byte array from deliverBytes on the delivery thread.
         */
        private final Response.Listener listener;
        /**
         * Returned unchanged by getParams. When it is null, Volley sends no body.
         */
        private final Map params;
        /**
         * Set during parsing on Volley's worker thread, before the response is delivered.
         */
        public Map responseHeaders;

        public BytesRequest(int method, String url, Response.Listener listener, Response.ErrorListener errorListener, HashMap params) {
            super(method, url, errorListener);
            setShouldCache(false);
            this.listener = listener;
            this.params = params;
        }

        @Override
        protected Map getParams() {
            return params;
        }

        @Override
        protected Response parseNetworkResponse(NetworkResponse response) {
            responseHeaders = response.headers;
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

        protected void deliverBytes(byte[] bytes) {
            listener.onResponse(bytes);
        }

        @Override
        protected void deliverResponse(Object response) {
            deliverBytes((byte[]) response);
        }
    }

    /**
     * Fire-and-forget POST of updateFactDownloads for the current factId. Both callbacks are
     * empty, so the result and any error are ignored.
     */
    public void updateDownloadCount() {
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.facts-backend.example/fetchdata", FactDetails::onDownloadCountUpdated, FactDetails::onDownloadCountError) {
            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return params;
            }

            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("type", "updateFactDownloads");
                params.put("fact_id", "" + factId);
                return params;
            }
        };
        Volley.newRequestQueue(FactDetails.this).add(request);
    }

    private static void onDownloadCountUpdated(String response) {
    }

    private static void onDownloadCountError(VolleyError error) {
    }

    /**
     * Rebuilds the adapter over the shared relatedFacts list on every call. It then asks for facts
     * related by the four tag names, sending next "0" and limit "5" along with the current fact
     * and user ids.
     */
    public void fetchRelatedFacts() {
        relatedAdapter = new FactsAdapter3(this, relatedFacts);
        relatedRecycler.setItemViewCacheSize(20);
        relatedRecycler.setDrawingCacheEnabled(true);
        relatedRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        relatedRecycler.setAdapter(relatedAdapter);
        // With nested scrolling off, the list does not take part in nested scrolling with its
        // parent.
        ViewCompat.setNestedScrollingEnabled(relatedRecycler, false);

        StringRequest request = new StringRequest(Request.Method.POST, "https://www.facts-backend.example/fetchdata", this::parseRelatedFacts, FactDetails::onRelatedError) {
            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return params;
            }

            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("type", "selectFactsRelatedByTags");
                params.put("user_id", "" + MyUtility.getPrefs(FactDetails.this).getString("sp_user_id", ""));
                params.put("fact_id", "" + factId);
                params.put("tag1", "" + tag1Name);
                params.put("tag2", "" + tag2Name);
                params.put("tag3", "" + tag3Name);
                params.put("tag4", "" + tag4Name);
                params.put("next", "0");
                params.put("limit", "5");
                return params;
            }
        };
        Volley.newRequestQueue(this).add(request);
    }

    /**
     * Each item is announced with notifyItemInserted at its new last position. Unlike
     * parseFactDetails, this method reads no Hindi title. A JSON error stops the loop but keeps
     * the items already added and shown.
     */
    private void parseRelatedFacts(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("jsonResult");
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                MediaItem mediaItem = new MediaItem();
                mediaItem.setFactId(jsonObject.getString("fact_id"));
                mediaItem.setTitle(jsonObject.getString("title"));
                mediaItem.setTags(jsonObject.getString("tags"));
                mediaItem.setImageUrl(jsonObject.getString("image"));
                mediaItem.setViews(jsonObject.getString("views"));
                mediaItem.setLikes(jsonObject.getString("likes"));
                mediaItem.setLikeState(jsonObject.getString("like_unlike"));
                relatedFacts.add(mediaItem);
                relatedAdapter.notifyItemInserted(relatedFacts.size() - 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void onRelatedError(VolleyError error) {
    }

    /**
     * Called from onShowCompletion in share mode. It follows the same fire-and-forget pattern with
     * type updateFactShare.
     */
    public void updateShareCount() {
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.facts-backend.example/fetchdata", FactDetails::onShareCountUpdated, FactDetails::onShareCountError) {
            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return params;
            }

            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("type", "updateFactShare");
                params.put("fact_id", "" + factId);
                return params;
            }
        };
        Volley.newRequestQueue(FactDetails.this).add(request);
    }

    private static void onShareCountUpdated(String response) {
    }

    private static void onShareCountError(VolleyError error) {
    }

    /**
     * Sent on every reloadFacts call, so each pull-to-refresh or reload tap counts another view.
     */
    public void updateViewCount() {
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.facts-backend.example/fetchdata", FactDetails::onViewCountUpdated, FactDetails::onViewCountError) {
            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return params;
            }

            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("type", "updateFactViews");
                params.put("fact_id", "" + factId);
                return params;
            }
        };
        Volley.newRequestQueue(FactDetails.this).add(request);
    }

    private static void onViewCountUpdated(String response) {
    }

    private static void onViewCountError(VolleyError error) {
    }

    /**
     * parseFactDetails relies on both lists being cleared here first. The adapter is null before
     * the first related fetch. After that it must be told the list was emptied, so it drops its
     * stale rows. Then it starts the detail fetch, a view count and a new banner.
     */
    void reloadFacts() {
        refreshLayout.setRefreshing(true);
        contentLayout.setVisibility(View.GONE);
        facts.clear();
        relatedFacts.clear();
        if (relatedAdapter != null) {
            relatedAdapter.notifyDataSetChanged();
        }
        fetchFactDetails();
        updateViewCount();
        loadBannerAd();
    }

    @Override
    public void onDestroy() {
        // Only the AdView currently held in adView is destroyed, before the superclass teardown.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes after the superclass, the reverse of the order used in onPause.
        if (adView != null) {
            adView.resume();
        }
    }
}
