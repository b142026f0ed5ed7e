/*
 * Shows one quote chosen by id and lets the user like it, hear it, download or share its image,
 * and browse related quotes. handleIntent takes the id from prefs, or from notification extras,
 * and refreshQuote clears the lists and starts the detail fetch, a view-count update and a banner
 * load. bindQuoteDetails parses the reply into quotes and fills the views, then fetchRelatedQuotes
 * queries by the parsed tags. The like, speak, author and download handlers read quotes.get(0), so
 * they need a completed bind. For downloads, ImageBytesRequest fetches the bytes and
 * saveQuoteImage writes them, setting shareFile for the share buttons.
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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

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

import static com.obvalix.statusdownloader.MyUtility.getPrefs;
import static com.obvalix.statusdownloader.MyUtility.hasStoragePermission;
import static com.obvalix.statusdownloader.MyUtility.isNetworkConnected;
import static com.obvalix.statusdownloader.MyUtility.showRateUsDialog;
import static com.obvalix.statusdownloader.MyUtility.showToast;
import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

public class QuoteDetails extends AppCompatActivity {
    /**
     * quoteId starts empty and is replaced by handleIntent before any request reads it; referrer
     * stays null unless the intent carries extras with a referrer entry.
     */
    private String quoteId = "", referrer;
    /**
     * Set from the comma-split tags of the shown quote and sent to the related-quotes query; a
     * slot with no tag keeps its earlier value, and one never set is sent as the text null.
     */
    private String firstTag, secondTag, thirdTag, fourthTag;
    /**
     * Filled by bindQuoteDetails from the selectQuotesById reply and emptied by refreshQuote; the
     * screen shows and acts on index 0 only.
     */
    private final ArrayList<MediaItem> quotes = new ArrayList<>();
    /**
     * Backs relatedAdapter; refreshQuote empties it and appendRelatedQuotes adds to it, one insert
     * notice per item.
     */
    private final ArrayList<MediaItem> relatedQuotes = new ArrayList<>();
    private ImageView quoteImageView, likeIconView, downloadingIconView;
    private LinearLayout contentLayout, reloadLayout;
    private TextView appTitleView, authorNameView, quoteTitleView, tag1View, tag2View, tag3View, tag4View;
    /**
     * Set by saveQuoteImage only after the target passes isInsideDirectory; the WhatsApp,
     * Facebook, Instagram and Others buttons all send this file.
     */
    private File shareFile;
    private RecyclerView relatedRecyclerView;
    private QuoteAdapter3 relatedAdapter;
    private TextToSpeech tts;
    private AdView adView;
    private FrameLayout adContainer;
    /**
     * Holds a loaded ad until it is dismissed or fails to show, then returns to null, so each
     * loaded ad is shown at most once.
     */
    private InterstitialAd interstitialAd;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set to this activity in handleIntent; the weak hold lets a finished activity be collected
     * while the static slot remains.
     */
    private static WeakReference activityRef;

    private void onReloadClick(View view) {
        refreshQuote();
    }

    /**
     * Runs only on a successful reply to the request sent from the liked branch of onLikeClick;
     * the like count was already lowered there, before sending.
     */
    private void onUnlikeResponse(String response) {
        quotes.get(0).setLikeState("0");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Only a screen opened from a notification resets the sp_fcm_quotes flag and brings
        // MainActivity forward; CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the
        // task instead of stacking a new one.
        if (referrer != null && referrer.equals("MyFirebaseMessagingService")) {
            getPrefs(this).edit().putString("sp_fcm_quotes", "0").apply();
            Intent activityIntent = new Intent(this, MainActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(activityIntent);
        }
        finish();
    }

    private void openAuthorQuotes(View view) {
        // Author id, name, description and image reach AuthorQuotes through prefs, not intent
        // extras, so all four writes come before the start.
        getPrefs(this).edit().putString("sp_id", String.valueOf(quotes.get(0).getAuthorId())).apply();
        getPrefs(this).edit().putString("sp_name", String.valueOf(quotes.get(0).getAuthorName())).apply();
        getPrefs(this).edit().putString("sp_author_description", String.valueOf(quotes.get(0).getDescription())).apply();
        getPrefs(this).edit().putString("sp_author_image", String.valueOf(quotes.get(0).getAuthorImage())).apply();

        Intent authorQuotes = new Intent(this, AuthorQuotes.class);
        authorQuotes.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(authorQuotes);
    }

    private void openFirstTagQuotes(View view) {
        // The tag text goes to TopicsQuotes under sp_name, the same key handleIntent reads as the
        // title; the other three tag handlers do the same with their own views.
        getPrefs(this).edit().putString("sp_name", "" + tag1View.getText().toString()).apply();

        Intent topicsQuotes = new Intent(this, TopicsQuotes.class);
        topicsQuotes.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(topicsQuotes);
    }

    /**
     * The reply to the view-count update is not read.
     */
    private static void onViewsUpdated(String response) {

    }

    private void openSecondTagQuotes(View view) {
        getPrefs(this).edit().putString("sp_name", "" + tag2View.getText().toString()).apply();

        Intent topicsQuotes = new Intent(this, TopicsQuotes.class);
        topicsQuotes.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(topicsQuotes);
    }

    private void openThirdTagQuotes(View view) {
        getPrefs(this).edit().putString("sp_name", "" + tag3View.getText().toString()).apply();

        Intent topicsQuotes = new Intent(this, TopicsQuotes.class);
        topicsQuotes.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(topicsQuotes);
    }

    private void openFourthTagQuotes(View view) {
        getPrefs(this).edit().putString("sp_name", "" + tag4View.getText().toString()).apply();

        Intent topicsQuotes = new Intent(this, TopicsQuotes.class);
        topicsQuotes.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(topicsQuotes);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private static void onUnlikeError(VolleyError volleyError) {

    }

    /**
     * Runs only on a successful reply to the request sent from the not-liked branch; until it
     * arrives the model still holds "0".
     */
    private void onLikeResponse(String response) {
        quotes.get(0).setLikeState("1");
    }

    /**
     * A failed like or unlike changes nothing here; the count and icon keep the values onLikeClick
     * set.
     */
    private static void onLikeError(VolleyError volleyError) {

    }

    private void onLikeClick(View view) {
        // The Firebase user only decides whether a request is sent; the request itself carries the
        // sp_user_id stored in prefs.
        final FirebaseAuth fAuth = FirebaseAuth.getInstance();
        final FirebaseUser fUser = fAuth.getCurrentUser();

        Integer heartLike = R.drawable.heart_like;
        Integer heartUnlike = R.drawable.heart_unlike;

        // The branch follows the shown quote's like state, "1" meaning liked; the icon flips first
        // and is put back if the device is offline or no user is signed in.
        if (quotes.get(0).getLikeState().equals("1")) { // already liked
            if (fUser != null) {
                Glide.with(this).load(heartUnlike).transition(withCrossFade()).into(likeIconView);

                String quoteid = quotes.get(0).getQuoteId();

                if (isNetworkConnected(this)) {
                    // The count is stored as a string: likes "12" becomes "11". It changes before
                    // the reply, and a value that is not an integer throws NumberFormatException.
                    int tempLikes = Integer.parseInt("" + quotes.get(0).getLikes()) - 1;
                    quotes.get(0).setLikes("" + tempLikes);

                    // In this branch the request built is LikeRequest, and its success handler,
                    // onUnlikeResponse, sets the state to "0".
                    LikeRequest unlikeRequest = new LikeRequest(this, Request.Method.POST, "https://www.quotes.example/fetchdata",
                            response -> onUnlikeResponse((String) (response)),
                            error -> onUnlikeError(error),
                            quoteid);

                    // Volley.newRequestQueue creates and starts a new queue on each click.
                    Volley.newRequestQueue(this).add(unlikeRequest);
                } else {
                    showToast(this, getString(R.string.check_connections));
                    Glide.with(this).load(heartLike).transition(withCrossFade()).into(likeIconView);
                }
            } else {
                // Signed out: the icon is restored and login is requested from MainActivity, while
                // one is alive (a screen opened from a notification may have none).
                Glide.with(this).load(heartLike).transition(withCrossFade()).into(likeIconView);
                if (MainActivity.getActivityRef() != null && MainActivity.getActivityRef().get() != null) {
                    ((MainActivity) MainActivity.getActivityRef().get()).onLoginClick();
                }
            }
        } else { // not liked
            if (fUser != null) {
                Glide.with(this).load(heartLike).transition(withCrossFade()).into(likeIconView);
                likeIconView.invalidate();

                final String quoteid = quotes.get(0).getQuoteId();

                if (isNetworkConnected(this)) {
                    // Likes "12" becomes "13" here, before the server replies.
                    int tempLikes = Integer.parseInt("" + quotes.get(0).getLikes()) + 1;
                    quotes.get(0).setLikes("" + tempLikes);

                    // Here UnlikeRequest carries the like, and onLikeResponse sets the state to
                    // "1" only once the reply arrives; until then a second tap takes this branch
                    // again.
                    UnlikeRequest likeRequest = new UnlikeRequest(this, Request.Method.POST, "https://www.quotes.example/fetchdata",
                            response -> onLikeResponse((String) (response)),
                            error -> onLikeError(error),
                            quoteid);

                    Volley.newRequestQueue(this).add(likeRequest);
                } else {
                    showToast(this, getString(R.string.check_connections));
                    Glide.with(this).load(heartUnlike).transition(withCrossFade()).into(likeIconView);
                }
            } else {
                // Signed out, as in the liked branch: the unliked icon is restored and login is
                // requested from a live MainActivity.
                Glide.with(this).load(heartUnlike).transition(withCrossFade()).into(likeIconView);
                if (MainActivity.getActivityRef() != null && MainActivity.getActivityRef().get() != null) {
                    ((MainActivity) MainActivity.getActivityRef().get()).onLoginClick();
                }
            }
        }
    }

    private void onDownloadClick(View view) {
        // 0 selects the download path; onShareClick passes 1 for sharing.
        startDownloadOrShare(0);
    }

    private void onSpeechInitialized(int status) {
        // Any status but ERROR sets the voice language: sp_language "0" selects English, and any
        // other stored value, or none, selects the hin tag.
        if (status != TextToSpeech.ERROR) {
            if (getPrefs(QuoteDetails.this).getString("sp_language", "").equals("0")) {
                tts.setLanguage(Locale.ENGLISH);
            } else {
                tts.setLanguage(Locale.forLanguageTag("hin"));
            }
        }
    }

    private void onShareClick(View view) {
        startDownloadOrShare(1);
    }

    private void onSpeakClick(View view) {
        // The spoken text is the title as shown, so it follows the language chosen in
        // bindQuoteDetails; QUEUE_FLUSH drops any speech still playing.
        tts.speak(quoteTitleView.getText().toString() + " Quote By " + quotes.get(0).getAuthorName(), TextToSpeech.QUEUE_FLUSH, null, null);
    }

    private void showInterstitialAd() {
        // With no ad loaded this only starts a load; nothing shows now, and a later call can show
        // the loaded ad.
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            loadInterstitialAd();
        }
    }

    private void handleIntent(Intent intent) {
        activityRef = new WeakReference(this);
        // Prefs give the default id and title; a notification intent overrides both from its
        // extras, where a missing extra becomes the text null.
        quoteId = "" + getPrefs(this).getString("sp_id", "");
        String quote = "" + getPrefs(this).getString("sp_name", "");

        Bundle extras = intent.getExtras();
        if (extras != null) {
            referrer = extras.getString("referrer");
            if (referrer != null && referrer.equals("MyFirebaseMessagingService")) {
                quoteId = "" + extras.getString("sp_id");
                quote = "" + extras.getString("sp_name");
            }
        }

        // With sp_name "Love" the toolbar reads "Love Quote".
        appTitleView.setText(quote.concat(" Quote"));
        // Follows the quoteId update; the requests read the field in getParams, which Volley calls
        // when it sends, not when it enqueues.
        refreshQuote();
    }

    private void onWhatsAppClick(View view) {
        // The package name comes from a string resource, lower-cased, and must be installed; the
        // Facebook and Instagram handlers follow the same pattern.
        if (MyUtility.isPackageInstalled(this, getString(R.string.whatsApp_package_name).toLowerCase())) {
            shareQuoteImage(shareFile, getString(R.string.whatsApp_package_name).toLowerCase());
        } else {
            showToast(this, "WhatsApp not installed on your device!");
        }
    }

    private void onFacebookClick(View view) {
        if (MyUtility.isPackageInstalled(this, getString(R.string.facebook_package_name).toLowerCase())) {
            shareQuoteImage(shareFile, getString(R.string.facebook_package_name).toLowerCase());
        } else {
            showToast(this, "Facebook not installed on your device!");
        }
    }

    private void onInstagramClick(View view) {
        if (MyUtility.isPackageInstalled(this, getString(R.string.instagram_package_name).toLowerCase())) {
            shareQuoteImage(shareFile, getString(R.string.instagram_package_name).toLowerCase());
        } else {
            showToast(this, "Instagram not installed on your device!");
        }
    }

    private void onOthersClick(View view) {
        // Others opens the system chooser instead of targeting one app.
        shareQuoteImage(shareFile, "Others");
    }

    private void onDownloadDoneClick(BottomSheetDialog bottomSheetDialog, Button buttonCancel, View view) {
        // The sheet closes on any press; the ad and rating dialog follow only after the label has
        // become Done.
        bottomSheetDialog.dismiss();

        String buttonText = buttonCancel.getText().toString();
        // The literal must match the text of R.string.done, which onDownloadFinished sets, or this
        // branch never runs.
        if (buttonText.equals("Done")) {
            // Offline, the interstitial is skipped but the rating dialog still shows.
            if (isNetworkConnected(this)) {
                showInterstitialAd();
            }
            showRateUsDialog(this);
        }
    }

    /**
     * Runs 2 s after the file is saved. action == 1 (share) reveals the share targets and bumps the
     * share count. Any other value shows the check mark and bumps the download count.
     */
    private void onDownloadFinished(Button buttonCancel, int action, LinearLayout linearLayoutShare, TextView textViewDownloadingStatus) {
        // Changing the label is what later lets onDownloadDoneClick show the ad and rating dialog.
        buttonCancel.setText(R.string.done);

        if (action == 1) {
            linearLayoutShare.setVisibility(View.VISIBLE);
            textViewDownloadingStatus.setText(getResources().getString(R.string.share_quote));
            // For a share, the progress icon is hidden and the row of app buttons takes its place.
            downloadingIconView.setVisibility(View.GONE);
            updateShareCount();
        } else {
            textViewDownloadingStatus.setText(getString(R.string.download_completed));
            Glide.with(this).load(R.drawable.checked).into(downloadingIconView);
            updateDownloadCount();
        }
    }

    private void saveQuoteImage(Button buttonCancel, int action, LinearLayout linearLayoutShare, TextView textViewDownloadingStatus, BottomSheetDialog bottomSheetDialog, byte[] response) {
        // A null body does nothing, so the sheet stays open until its button is pressed.
        if (response != null) {
            try {
                // The image field from the server becomes the file name, so the target is checked
                // below before any write.
                String filename = quotes.get(0).getImageUrl();
                String path = "" + getPrefs(this).getString("sp_download_quotes_path", "");

                File directory = new File(path);
                // A failed mkdirs is only logged; the second exists check below decides what
                // happens.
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
                    // Joins path and name with one separator: "/x/Quotes" with "a.jpg" gives
                    // "/x/Quotes/a.jpg", and so does "/x/Quotes/".
                    if (path.endsWith(File.separator)) {
                        targetFile = new File(path + filename);
                    } else {
                        targetFile = new File(path + File.separator + filename);
                    }

                    // A name such as "../a.jpg" resolves outside the folder, so the sheet closes
                    // and nothing is written.
                    if (!isInsideDirectory(directory, targetFile)) {
                        bottomSheetDialog.dismiss();
                        Log.e("", "Invalid file name.");
                        return;
                    }
                    shareFile = targetFile;

                    // shareFile is already set when the write starts; an IOException jumps to the
                    // catch below and leaves the sheet open.
                    FileOutputStream fileOutputStream = new FileOutputStream(shareFile);
                    fileOutputStream.write(response);
                    fileOutputStream.close();

                    // Volley delivers responses on the main thread, so this Handler posts to the
                    // main looper; the progress state stays on screen for 2000 ms before
                    // onDownloadFinished.
                    new Handler().postDelayed(() -> onDownloadFinished(buttonCancel, action, linearLayoutShare, textViewDownloadingStatus), 2000);
                } else {
                    bottomSheetDialog.dismiss();
                    showToast(this, "Directory Error!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links. The added separator
     * stops a sibling such as "/x/QuotesOld/a.jpg" from passing as inside "/x/Quotes".
     * getCanonicalPath can throw IOException, which saveQuoteImage catches.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String dirPath = directory.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Appends to quotes, which refreshQuote has cleared, and fills the UI from the first entry. An
     * empty jsonResult hides the content again, as there is no quote to show. A missing key throws
     * JSONException and stops binding.
     */
    private void bindQuoteDetails(String response) {
        // The spinner stops on any reply, before parsing, so a malformed body still ends the
        // refresh.
        refreshLayout.setRefreshing(false);
        contentLayout.setVisibility(View.VISIBLE);

        try {
            // A body without jsonResult throws here, leaving the content visible with whatever the
            // views held before.
            JSONArray jsonArray = new JSONObject(response).getJSONArray("jsonResult");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                MediaItem model = new MediaItem();
                model.setQuoteId(jsonObject.getString("quote_id"));
                model.setAuthorId(jsonObject.getString("author_id"));
                model.setTitle(jsonObject.getString("title"));
                model.setTags(jsonObject.getString("tags"));
                model.setImageUrl(jsonObject.getString("image"));
                model.setViews(jsonObject.getString("views"));
                model.setLikes(jsonObject.getString("likes"));
                model.setAuthorName(jsonObject.getString("author_name"));
                model.setDescription(jsonObject.getString("description"));
                model.setAuthorImage(jsonObject.getString("author_image"));
                model.setLikeState(jsonObject.getString("like_unlike"));
                model.setTitleHindi(jsonObject.getString("title_hindi"));

                quotes.add(model);
            }
            if (quotes.isEmpty()) {
                contentLayout.setVisibility(View.GONE);
                return;
            }

            // sp_language "0" loads from the quotes folder and any other value from quotes/hindi;
            // startDownloadOrShare builds the same address for the download.
            if (getPrefs(QuoteDetails.this).getString("sp_language", "").equals("0")) {
                Glide.with(this).load("https://www.quotes.example/images".concat("/quotes/").concat(quotes.get(0).getImageUrl())).transition(withCrossFade()).into(quoteImageView);
            } else {
                Glide.with(this).load("https://www.quotes.example/images".concat("/quotes/hindi/").concat(quotes.get(0).getImageUrl())).transition(withCrossFade()).into(quoteImageView);
            }


            // The icon mirrors like_unlike from the reply; onLikeClick later reads the same value
            // from the model to pick its branch.
            if (quotes.get(0).getLikeState().equals("1")) {
                Glide.with(this).load(R.drawable.heart_like).transition(withCrossFade()).into(likeIconView);
            } else {
                Glide.with(this).load(R.drawable.heart_unlike).transition(withCrossFade()).into(likeIconView);
            }

            authorNameView.setText(quotes.get(0).getAuthorName());

            if (getPrefs(QuoteDetails.this).getString("sp_language", "").equals("0")) {
                quoteTitleView.setText(quotes.get(0).getTitle());
            } else {
                quoteTitleView.setText(quotes.get(0).getTitleHindi());
            }

            // split drops trailing empty pieces, so "love,life" gives two tags, filling tag1 and
            // tag2 while the other two views and fields keep what they had.
            String[] tags = quotes.get(0).getTags().split(",");
            if (tags.length > 0) {
                tag1View.setText(tags[0]);
                firstTag = "" + tags[0];
            }

            if (tags.length > 1) {
                tag2View.setText(tags[1]);
                secondTag = "" + tags[1];
            }

            if (tags.length > 2) {
                tag3View.setText(tags[2]);
                thirdTag = "" + tags[2];
            }

            if (tags.length > 3) {
                tag4View.setText(tags[3]);
                fourthTag = "" + tags[3];
            }

            // Related quotes are fetched only after the tags are parsed, because that request
            // sends them.
            fetchRelatedQuotes();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any error shows the reload panel and stops the refresh indicator.
     */
    private void onLoadError(VolleyError volleyError) {
        reloadLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);
    }

    private static void onDownloadUpdated(String response) {

    }

    private static void onDownloadUpdateError(VolleyError volleyError) {

    }

    private void appendRelatedQuotes(String response) {
        // A key missing from one item stops parsing there; items added before it stay in the list
        // and adapter.
        try {
            JSONArray jsonArray = new JSONObject(response).getJSONArray("jsonResult");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                MediaItem model = new MediaItem();
                model.setQuoteId(jsonObject.getString("quote_id"));
                model.setAuthorId(jsonObject.getString("author_id"));
                model.setTitle(jsonObject.getString("title"));
                model.setTags(jsonObject.getString("tags"));
                model.setImageUrl(jsonObject.getString("image"));
                model.setViews(jsonObject.getString("views"));
                model.setLikes(jsonObject.getString("likes"));
                model.setAuthorName(jsonObject.getString("author_name"));
                model.setDescription(jsonObject.getString("description"));
                model.setAuthorImage(jsonObject.getString("author_image"));
                model.setLikeState(jsonObject.getString("like_unlike"));

                relatedQuotes.add(model);
                // One insert notice per item keeps adapter positions in step with the list as it
                // grows.
                relatedAdapter.notifyItemInserted(relatedQuotes.size() - 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void onRelatedError(VolleyError volleyError) {

    }

    private static void onShareUpdated(String response) {

    }

    private static void onShareUpdateError(VolleyError volleyError) {

    }

    private static void onViewsUpdateError(VolleyError volleyError) {

    }

    public void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // The load is asynchronous; the field is set only in onAdLoaded, so showInterstitialAd may
        // still find it null right after this call.
        InterstitialAd.load(this, getString(R.string.ad_interstitial_unit_code), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitial) {
                        interstitialAd = interstitial;
                        // Clearing the field on dismiss or on show failure means the next
                        // showInterstitialAd starts a new load.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {

                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // A failed load leaves nothing to show until another load succeeds.
                        interstitialAd = null;
                    }
                });
    }

    public void loadBannerAd() {
        // Each call replaces the field with a new AdView; onPause, onResume and onDestroy act only
        // on the one held last.
        adView = new AdView(this);
        MyUtility.loadBannerAd(this, adContainer, adView, "TopBottom");
    }

    /**
     * action is 0 for download and 1 for share. Without storage permission, this only opens
     * GrantPermission. Offline, it only shows a toast. The sheet cannot be cancelled, so it closes
     * through its button or through the dismiss calls in saveQuoteImage.
     */
    public void startDownloadOrShare(int action) {
        if (hasStoragePermission(this)) {
            if (isNetworkConnected(this)) {
                // Not cancellable and expanded at once, so the whole progress layout is visible
                // and the sheet closes only through its button or saveQuoteImage.
                final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.MyBottomSheetDialog);
                View sheetView = View.inflate(this, R.layout.download_progress, null);
                bottomSheetDialog.setCancelable(false);
                bottomSheetDialog.setContentView(sheetView);
                // The sheet's parent exists only after setContentView, so this call must follow
                // it.
                BottomSheetBehavior.from((View) sheetView.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
                bottomSheetDialog.show();

                final Button buttonCancel = sheetView.findViewById(R.id.buttonCancel);
                FrameLayout adViewContainer = sheetView.findViewById(R.id.ad_view_container);
                // Kept in a field because onDownloadFinished changes it later; each new sheet
                // replaces it.
                downloadingIconView = sheetView.findViewById(R.id.imageViewDownloading);
                ImageView imageViewWhatsApp = sheetView.findViewById(R.id.imageViewWhatsApp);
                ImageView imageViewFacebook = sheetView.findViewById(R.id.imageViewFacebook);
                ImageView imageViewInstagram = sheetView.findViewById(R.id.imageViewInstagram);
                ImageView imageViewOthers = sheetView.findViewById(R.id.imageViewOthers);
                LinearLayout linearLayoutShare = sheetView.findViewById(R.id.linearLayoutShare);
                TextView textViewDownloadingStatus = sheetView.findViewById(R.id.textViewDownloadingStatus);

                if (action == 1)
                    textViewDownloadingStatus.setText(R.string.sharing);
                else {
                    textViewDownloadingStatus.setText(R.string.downloading_quote);
                }

                if (action == 1)
                    Glide.with(this).load(R.drawable.sharing).into(downloadingIconView);
                else {
                    Glide.with(this).load(R.drawable.downloading).into(downloadingIconView);
                }

                MyUtility.loadBannerAd(this, adViewContainer, new AdView(this), "Medium");
                // Preloads an interstitial so that the Done press can show one.
                loadInterstitialAd();

                imageViewWhatsApp.setOnClickListener(view -> onWhatsAppClick(view));
                imageViewFacebook.setOnClickListener(view -> onFacebookClick(view));
                imageViewInstagram.setOnClickListener(view -> onInstagramClick(view));
                imageViewOthers.setOnClickListener(view -> onOthersClick(view));

                // The same button cancels at first and acts as Done once onDownloadFinished
                // relabels it.
                buttonCancel.setOnClickListener(view -> onDownloadDoneClick(bottomSheetDialog, buttonCancel, view));

                // Same folder choice as bindQuoteDetails; it reads quotes.get(0), so the quote
                // must already be bound.
                String url = "https://www.quotes.example/images".concat(getPrefs(this).getString("sp_language", "").equals("0") ? "/quotes/" : "/quotes/hindi/").concat(quotes.get(0).getImageUrl());

                // No params are passed; the error listener only prints, so a failed download
                // leaves the sheet open until its button is pressed.
                ImageBytesRequest imageRequest = new ImageBytesRequest(Request.Method.GET, url,
                        response -> saveQuoteImage(buttonCancel, action, linearLayoutShare, textViewDownloadingStatus, bottomSheetDialog, (byte[]) response),
                        throwable -> throwable.printStackTrace(),
                        null);

                // The image request uses its own queue with a separate HurlStack.
                Volley.newRequestQueue(getApplicationContext(), new HurlStack()).add(imageRequest);
            } else {
                showToast(this, getString(R.string.check_connections));
            }
        } else {
            // Permission is asked for in GrantPermission; nothing here retries, so the user taps
            // download or share again.
            Intent intent = new Intent(getApplicationContext(), GrantPermission.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    public void fetchQuoteDetails() {
        // Hides the reload panel so an earlier failure is not left on screen while this attempt
        // runs.
        reloadLayout.setVisibility(View.GONE);

        StringRequest quoteDetailsMsg = new StringRequest(Request.Method.POST, "https://www.quotes.example/fetchdata",
                response -> bindQuoteDetails(response),
                error -> onLoadError(error)) {
            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return params;
            }

            @Override
            protected Map getParams() {
                // Runs when Volley builds the body, so it reads quoteId and the stored user id at
                // send time.
                Map params = new HashMap();
                params.put("type", "selectQuotesById");
                params.put("user_id", "" + getPrefs(QuoteDetails.this).getString("sp_user_id", ""));
                params.put("id", "" + quoteId);
                return params;
            }
        };

        Volley.newRequestQueue(this).add(quoteDetailsMsg);
    }

    public void updateDownloadCount() {
        // Sent from onDownloadFinished after a download completes; its reply is not read.
        StringRequest downloadMsg = new StringRequest(Request.Method.POST, "https://www.quotes.example/fetchdata",
                response -> onDownloadUpdated(response),
                error -> onDownloadUpdateError(error)) {
            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return params;
            }

            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("type", "updateDownloads");
                params.put("quote_id", "" + quoteId);
                return params;
            }
        };

        Volley.newRequestQueue(this).add(downloadMsg);
    }

    public void fetchRelatedQuotes() {
        // A new adapter is bound on each call, over the same relatedQuotes list that refreshQuote
        // emptied.
        relatedAdapter = new QuoteAdapter3(QuoteDetails.this, relatedQuotes);
        relatedRecyclerView.setItemViewCacheSize(20);
        relatedRecyclerView.setDrawingCacheEnabled(true);
        relatedRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        relatedRecyclerView.setAdapter(relatedAdapter);
        // With nested scrolling off, the list scrolls with the outer page instead of on its own.
        ViewCompat.setNestedScrollingEnabled(relatedRecyclerView, false);

        StringRequest relatedMsg = new StringRequest(Request.Method.POST, "https://www.quotes.example/fetchdata",
                response -> appendRelatedQuotes(response),
                error -> onRelatedError(error)) {
            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return params;
            }

            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("type", "selectQuotesRelatedByTags");
                params.put("user_id", "" + getPrefs(QuoteDetails.this).getString("sp_user_id", ""));
                params.put("quote_id", "" + quoteId);
                params.put("tag1", "" + firstTag);
                params.put("tag2", "" + secondTag);
                params.put("tag3", "" + thirdTag);
                params.put("tag4", "" + fourthTag);
                params.put("next", "0");
                params.put("limit", "5");
                return params;
            }
        };

        Volley.newRequestQueue(this).add(relatedMsg);
    }

    public void updateShareCount() {
        // Sent from onDownloadFinished for a share once the file is saved, before the user picks
        // any app.
        StringRequest shareMsg = new StringRequest(Request.Method.POST, "https://www.quotes.example/fetchdata",
                response -> onShareUpdated(response),
                error -> onShareUpdateError(error)) {
            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return params;
            }

            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("type", "updateShare");
                params.put("quote_id", "" + quoteId);
                return params;
            }
        };

        Volley.newRequestQueue(this).add(shareMsg);
    }

    public void updateViewCount() {
        // Called from every refreshQuote, so a swipe refresh or reload press also sends a view
        // update.
        StringRequest viewsMsg = new StringRequest(Request.Method.POST, "https://www.quotes.example/fetchdata",
                response -> onViewsUpdated(response),
                error -> onViewsUpdateError(error)) {
            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return params;
            }

            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("type", "updateViews");
                params.put("quote_id", "" + quoteId);
                return params;
            }
        };

        Volley.newRequestQueue(this).add(viewsMsg);
    }

    public void shareQuoteImage(File shareFile, String packageName) {
        try {

            String shareMessage = getString(R.string.download_best_quotes_message);
            // The text sent with the image is the download message plus a store link built from
            // this app's package name.
            String shareLink = "https://play.google.com/store/apps/details?id=" + MyUtility.getPackageInfo(this).packageName;
            String textMsg = shareMessage.concat(" ").concat(shareLink);

            ArrayList<Uri> uris = new ArrayList<>();
            // FileProvider turns the file into a content URI under the authority from resources; a
            // file outside its configured paths throws, which the catch prints.
            Uri u = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), shareFile);
            uris.add(u);

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // setFlags replaces any earlier flags; the read grant lets the receiving app open the
            // URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("*/*");
            intent.putExtra("mimeType", "*/*");
            intent.putExtra(Intent.EXTRA_TEXT, textMsg);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            // A named package targets that app directly; if it cannot take the intent,
            // startActivity throws and the catch prints it.
            if (packageName.equals("Others")) {
                Intent chooserIntent = Intent.createChooser(intent, "Share Quote");
                startActivity(chooserIntent);
            } else {
                intent.setPackage(packageName);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void refreshQuote() {
        // Lists are emptied and the adapter told before the fetch, so the replies fill empty lists
        // and no stale item stays on screen.
        refreshLayout.setRefreshing(true);
        contentLayout.setVisibility(View.GONE);
        quotes.clear();
        relatedQuotes.clear();
        // relatedAdapter is null until the first fetchRelatedQuotes call.
        if (relatedAdapter != null) {
            relatedAdapter.notifyDataSetChanged();
        }
        fetchQuoteDetails();
        updateViewCount();
        loadBannerAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quote_details);

        // Views are looked up before handleIntent, which sets the title and runs refreshQuote
        // against the refresh, content and reload views.
        Button buttonReload = findViewById(R.id.buttonReload);
        adContainer = findViewById(R.id.ad_view_container);
        quoteImageView = findViewById(R.id.imageViewAuthor);
        contentLayout = findViewById(R.id.linearLayout);
        likeIconView = findViewById(R.id.imageViewLikeUnlike);
        reloadLayout = findViewById(R.id.linearLayoutReload);
        ImageView downloadButton = findViewById(R.id.imageViewDownload);
        ImageView shareButton = findViewById(R.id.imageViewShare);
        ImageView speakerButton = findViewById(R.id.imageViewSpeak);
        relatedRecyclerView = findViewById(R.id.recyclerViewRelated);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        tag1View = findViewById(R.id.textViewTag1);
        tag2View = findViewById(R.id.textViewTag2);
        tag3View = findViewById(R.id.textViewTag3);
        tag4View = findViewById(R.id.textViewTag4);
        authorNameView = findViewById(R.id.textViewAuthorName);
        quoteTitleView = findViewById(R.id.textViewTitle);

        Toolbar toolbar = findViewById(R.id.toolbar);
        appTitleView = toolbar.findViewById(R.id.textViewAppTitle);
        ImageView backIconView = toolbar.findViewById(R.id.imageViewBack);

        handleIntent(getIntent());
        // refreshQuote inside handleIntent has already loaded a banner; this call replaces adView
        // with another one.
        loadBannerAd();

        refreshLayout.setOnRefreshListener(this::refreshQuote);

        buttonReload.setOnClickListener(view -> onReloadClick(view));
        likeIconView.setOnClickListener(view -> onLikeClick(view));
        downloadButton.setOnClickListener(view -> onDownloadClick(view));
        // The engine starts asynchronously; onSpeechInitialized sets its language when ready.
        tts = new TextToSpeech(getApplicationContext(), status -> onSpeechInitialized(status));
        shareButton.setOnClickListener(view -> onShareClick(view));
        speakerButton.setOnClickListener(view -> onSpeakClick(view));
        authorNameView.setOnClickListener(view -> openAuthorQuotes(view));
        tag1View.setOnClickListener(view -> openFirstTagQuotes(view));
        tag2View.setOnClickListener(view -> openSecondTagQuotes(view));
        tag3View.setOnClickListener(view -> openThirdTagQuotes(view));
        tag4View.setOnClickListener(view -> openFourthTagQuotes(view));
        backIconView.setOnClickListener(view -> onBackClick(view));
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to this running activity reloads with its id and title, as
        // onCreate does.
        handleIntent(intent);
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
        if (adView != null) {
            adView.resume();
        }
    }

    // Uncached request that hands the raw response bytes of the quote image to the listener.
    static class ImageBytesRequest extends Request {
        private final Response.Listener listener;
        private final Map params;
        public Map responseHeaders;

        public ImageBytesRequest(int method, String url, Response.Listener listener, Response.ErrorListener errorListener, HashMap params) {
            super(method, url, errorListener);

            // Caching is off, so each download goes to the network.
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
            // Headers are kept on the request; the body bytes are passed on unchanged as the
            // result.
            responseHeaders = response.headers;
            return Response.success(
                    response.data,
                    HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(Object response) {
            // The cast matches parseNetworkResponse, whose result is the byte array of the body.
            deliverBytes((byte[]) response);
        }

        protected void deliverBytes(byte[] response) {
            listener.onResponse(response);
        }
    }
}
