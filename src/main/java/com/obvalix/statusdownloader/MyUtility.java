/*
 * Provides static helpers that the app's activities call for these jobs: storage-permission checks
 * and requests, a set of modal dialogs, a manual update check over HTTP, banner ad sizing, media
 * file listing and time formatting, sharing, store links, and sign-in. Each dialog builder wires
 * its buttons to a private static handler further down. Several of those handlers cast the passed
 * Context to a specific activity, so a dialog has to be opened from the activity its handlers
 * expect. String flags kept in the private preferences file from getPrefs (first run, rate-us,
 * auto-update, language, user id) decide which dialog, request or text appears.
 */
package com.obvalix.statusdownloader;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.obvalix.statusmaster.R;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used through its static methods; the class holds no instance state of its own.
 */
public class MyUtility extends AppCompatActivity {
    /**
     * Holds the NetworkInfo read by the latest isNetworkConnected call; it is static, so every
     * caller shares the same value.
     */
    private static NetworkInfo activeNetworkInfo;

    /**
     * Every request here uses request code 1, so the activity's result handler sees 1 whichever
     * permission set was asked. When permission is already held, the activity must be a
     * GrantPermission, because it is cast to call finishActivity.
     */
    public static void requestStoragePermission(Activity activity) {
        if (MyUtility.hasStoragePermission(activity)) {
            ((GrantPermission) activity).finishActivity();
        } else {
            // The flag value "0" marks the first request and asks directly. Any other value,
            // including the "" default for a missing key, asks only when the system reports a
            // rationale.
            String firstTime = "" + getPrefs(activity).getString("sp_first_time", "");
            int sdkVersion = Build.VERSION.SDK_INT;
            // On API 33 and later both media permissions are requested together, but only the
            // image permission's rationale decides a repeat request. After one denial the
            // rationale is true and the dialog is asked for again; after a permanent denial it is
            // false and nothing happens. Below API 23 neither branch runs.
            if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {// Android 13.0
                // READ_MEDIA_IMAGES & READ_MEDIA_VIDEO permission is required from Android 13.0
                if (firstTime.equals("0")) {
                    ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, 1);
                } else {
                    boolean readImage = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_IMAGES);
                    if (readImage) {// Request only if READ_MEDIA_IMAGES has rationale
                        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, 1);
                    }
                }
            } else if (sdkVersion >= Build.VERSION_CODES.M) {
                // WRITE_EXTERNAL_STORAGE permission is required below Android 13.0
                if (firstTime.equals("0")) {
                    ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    boolean writeStorage = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (writeStorage) {// Request only if WRITE_EXTERNAL_STORAGE has rationale
                        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }
            }
        }
    }

    /**
     * Yes passes screenName to refreshDownloadedList, which casts the context to the activity that
     * name selects and deletes its selection. No goes through onVideoDialogClose, which only
     * resumes when the context is VideoFullscreen. Because the dialog is not cancelable, one of
     * the two buttons must be tapped to leave it.
     */
    public static void showConfirmDialog(Context context, String screenName, String message) {
        Dialog dialog = new Dialog(context, R.style.MyCustomAlertDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog);
        dialog.show();
        Button no = dialog.findViewById(R.id.buttonNo);
        Button yes = dialog.findViewById(R.id.buttonYes);
        TextView textViewMessage = dialog.findViewById(R.id.textViewMessage);
        textViewMessage.setText(message);

        no.setOnClickListener(v -> MyUtility.onVideoDialogClose(dialog, context, v));// Video Dialog
        yes.setOnClickListener(view -> MyUtility.refreshDownloadedList(dialog, screenName, context, view));
    }

    public static void showExitDialog(Context context) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context, R.style.MyBottomSheetDialog);
        View bottomSheetView = View.inflate(context, R.layout.dialog, null);
        bottomSheetDialog.setContentView(bottomSheetView);
        // The sheet's container becomes the parent of the inflated view only after setContentView,
        // so this lookup must come after it. Forcing STATE_EXPANDED shows the whole sheet at once
        // instead of a partial peek height.
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View) bottomSheetView.getParent());
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetDialog.show();
        Button no = bottomSheetView.findViewById(R.id.buttonNo);
        Button yes = bottomSheetView.findViewById(R.id.buttonYes);
        TextView textViewMessage = bottomSheetView.findViewById(R.id.textViewMessage);
        textViewMessage.setText(R.string.exit_message);

        no.setOnClickListener(view -> MyUtility.dismissSheet(bottomSheetDialog, view));
        // Yes closes the sheet and then ends the app through restartApp.
        yes.setOnClickListener(view -> MyUtility.exitAppFromSheet(bottomSheetDialog, context, view));
    }

    /**
     * No ends the app when it is called from SplashScreen and otherwise only closes the dialog.
     * Yes opens the store page for packageName, and the dialog closes only if that page actually
     * opened.
     */
    public static void showOpenAppDialog(Context context, String message, String packageName) {
        Dialog dialog = new Dialog(context, R.style.MyCustomAlertDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog);
        dialog.show();
        TextView textViewMessage = dialog.findViewById(R.id.textViewMessage);
        Button no = dialog.findViewById(R.id.buttonNo);
        Button yes = dialog.findViewById(R.id.buttonYes);
        textViewMessage.setText(message);

        no.setOnClickListener(v -> MyUtility.exitOrDismiss(context, dialog, v));
        yes.setOnClickListener(view -> MyUtility.openPlayStore(packageName, context, dialog, view));
    }

    public static void showRateUsDialog(Context context) {
        // The dialog is built only while sp_rate_us is empty. rateNow and rateLater both store
        // "1", so after either tap it is never shown again.
        String rateUs = "" + getPrefs(context).getString("sp_rate_us", "");
        if(rateUs.length() == 0) {
            Dialog dialog = new Dialog(context, R.style.MyCustomAlertDialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_rate_us);
            dialog.show();
            Button rateUsButton = dialog.findViewById(R.id.buttonRateUs);
            ImageView close = dialog.findViewById(R.id.imageViewClose);

            rateUsButton.setOnClickListener(v -> MyUtility.rateNow(dialog, context, v));
            close.setOnClickListener(view -> MyUtility.rateLater(dialog, context, view));
        }
    }

    // Show Update Available Dialog
    public static void showUpdateAvailableDialog(Context context, String buttonShowOrNo, ArrayList feedItemArrayList) {
        // The list's first element must be a MediaItem whose caption holds the version name and
        // whose description holds the change notes separated by ';'. A null list leaves the texts
        // and the checkbox as the layout defines them, although the listeners are still attached.
        Dialog dialog = new Dialog(context, R.style.MyCustomAlertDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_update_available);
        dialog.show();
        Button laterButton = dialog.findViewById(R.id.buttonLater);
        Button updateButton = dialog.findViewById(R.id.buttonUpdate);
        CheckBox checkBox = dialog.findViewById(R.id.checkBoxDisableAutoUpdate);
        TextView textViewVersionName = dialog.findViewById(R.id.textViewVersionName);
        TextView textViewWhatsNewDescription = dialog.findViewById(R.id.textViewWhatsNewDescription);

        if (feedItemArrayList != null) {
            textViewVersionName.setText("(v".concat(((MediaItem) feedItemArrayList.get(0)).getCaption().concat(")")));// Set caption
            // Each ';'-separated part becomes one bullet line. For example, "Faster load;New
            // icons" becomes "●\tFaster load\n●\tNew icons\n".
            String[] whatsNewSplit = ((MediaItem) feedItemArrayList.get(0)).getDescription().split(";");
            StringBuffer stringBuffer = new StringBuffer();
            for (String str : whatsNewSplit) {
                stringBuffer.append("\u25cf" + "\t" + str + "\n");
            }
            textViewWhatsNewDescription.setText(stringBuffer);// Set description

            // Only the value "1" shows the auto-update checkbox; any other value hides it. The
            // manual check in showCheckUpdateDialog passes "0", so the checkbox never appears on
            // that path.
            if(buttonShowOrNo.equals("1")) {
                checkBox.setVisibility(View.VISIBLE);// Show AutoUpdate checkbox
            } else {
                checkBox.setVisibility(View.GONE);// Hide AutoUpdate checkbox
            }
        }

        checkBox.setOnClickListener(view -> MyUtility.saveAutoUpdateCheck(checkBox, context, view));
        // Later closes the dialog and, on MainActivity, runs checkForUpdates again. Update closes
        // it and opens this app's store listing.
        laterButton.setOnClickListener(view -> MyUtility.refreshMainActivity(dialog, context, view));
        updateButton.setOnClickListener(view -> MyUtility.openStoreListing(dialog, context, view));
    }

    /**
     * Shows loading dots, posts a form request, and replaces this dialog with one of three
     * results: no update, update available, or a connection error. With no network the dialog is
     * closed at once and the connection message is shown instead.
     */
    public static void showCheckUpdateDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.MyCustomAlertDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_check_update);
        dialog.show();
        Button cancelButton = dialog.findViewById(R.id.buttonCancel);
        ImageView loadingDots = dialog.findViewById(R.id.imageViewLoadingDots);

        // Show loading dots
        loadingDots.setVisibility(View.VISIBLE);
        Glide.with(context).load(R.drawable.loading_dots_black).into(loadingDots);

        if (MyUtility.isNetworkConnected(context)) {
            // Filled inside the Volley response callback; it is declared final so that lambda can
            // capture it.
            final ArrayList list = new ArrayList();
            final String URL = "https://www.media-app.example/fetchdata";
            // Method 1 = POST
            StringRequest request = new StringRequest(Request.Method.POST, URL, response -> {
                try {
                    // The body must be an object holding a "jsonResult" array whose entries carry
                    // "version" and "description". A parse error is printed, and any items read
                    // before it stay in the list.
                    JSONObject object = new JSONObject(response);
                    JSONArray jsonArray = object.getJSONArray("jsonResult");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        MediaItem feedItem = new MediaItem();
                        feedItem.setCaption(jsonObject.getString("version"));// Set caption
                        feedItem.setDescription(jsonObject.getString("description"));// Set description
                        list.add(feedItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The first parsed item decides the result: a version equal to the installed
                // versionName means no update. Any other value, even an older one, opens the
                // Update Available dialog. An empty or unreadable answer ends as a failed request.
                if(list.size() == 0) {
                    MyUtility.handleUpdateError(dialog, context);
                } else if(((MediaItem) list.get(0)).getCaption().equals(MyUtility.getPackageInfo(context).versionName)) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    MyUtility.showIconMessageDialog(context, R.drawable.checked_large, context.getString(R.string.no_update_is_available));
                } else {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    MyUtility.showUpdateAvailableDialog(context, "0", list);// Show Update Available dialog
                }
            }, error -> MyUtility.handleUpdateError(dialog, context)) {
                // Sends the form field type=selectUpdate as the POST body.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("type", "selectUpdate");// Send request type
                    return params;
                }
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap();
                    params.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    return params;
                }
            };
            // Each check creates a new request queue. The Cancel button only closes the dialog and
            // does not stop the request; when the answer arrives, the isShowing checks skip the
            // dismiss and the result dialog still opens.
            Volley.newRequestQueue(context).add(request);
        } else {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            MyUtility.showIconMessageDialog(context, R.drawable.no_internet_large, context.getString(R.string.check_connections));
        }
        cancelButton.setOnClickListener(view -> MyUtility.dismissDialog(dialog, view));
    }

    /**
     * OK closes the dialog and, when the context is VideoFullscreen, calls its onResume so a
     * player paused behind the dialog starts again.
     */
    public static void showIconMessageDialog(Context context, Integer imageResourceId, String message) {
        Dialog dialog = new Dialog(context, R.style.MyCustomAlertDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_message);
        dialog.show();
        Button ok = dialog.findViewById(R.id.buttonOk);
        ImageView imageViewIcon = dialog.findViewById(R.id.imageViewIcon);
        TextView textViewMessage = dialog.findViewById(R.id.textViewMessage);
        imageViewIcon.setImageResource(imageResourceId);
        textViewMessage.setText(message);

        ok.setOnClickListener(view -> MyUtility.restartVideoFullscreen(dialog, context, view));
    }

    // BannerAd
    public static void loadBannerAd(Activity activity, FrameLayout frameLayout, AdView adView, String type) {
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");// BannerAd2
        // Clearing the frame first keeps only one banner in it when this runs again. The ad view
        // is added before sizing because the size is computed from the frame's width, not from the
        // ad view.
        frameLayout.removeAllViews();// Clear all views from Frame Layout
        frameLayout.addView(adView);// Add BannerAd to Frame Layout
        AdSize adSize = buildAdSize(activity, frameLayout, type);// Get build of advertisement size
        adView.setAdSize(adSize);// Set build of advertisement size
        AdRequest adRequest = new AdRequest.Builder().build();
        // The Mobile Ads library needs the unit id and the size set before loadAd, which is why
        // both come first.
        adView.loadAd(adRequest);
    }

    // Banner Build Ad Size
    private static AdSize buildAdSize(Activity activity, FrameLayout frameLayout, String type) {
        // Computes the width in dp from the frame, or from the whole display when the frame is not
        // laid out yet and reports 0. For example, 1080 px at density 2.75 gives 392 dp after
        // truncation.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float widthPixels = frameLayout.getWidth();// First try width
        // If FrameLayout width is 0 then get system display width
        if (widthPixels == 0) { widthPixels = outMetrics.widthPixels; }
        int adWidth = (int) (widthPixels / density);
        // Call other AdSizes for banner
        switch (type) {
            case "TopBottom":
                // Show Banner ad on Bottom Navigation Bar
                return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
            case "Small":
                return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
            case "Medium":
                return AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(activity, adWidth);
            default:
                return AdSize.getInlineAdaptiveBannerAdSize(adWidth, 110);
        }
    }

    // Convert drawable to bitmap
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A bitmap-backed drawable returns its own bitmap; any other drawable is drawn into a new
        // ARGB_8888 bitmap.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Use the intrinsic size, at least 1 pixel in each direction
        final int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
        final int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
        // Create a bitmap with the drawable's width and height
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Create a canvas with the specified bitmap to draw into
        Canvas canvas = new Canvas(bitmap);
        // Render our drawable (with its bounds) on the canvas view
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        // setBounds changes the drawable's bounds to the bitmap size, and the drawable keeps those
        // bounds after this method returns.
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Ends an action mode when one is active; a null argument does nothing.
     */
    public static void cancelAction(ActionMode actionMode){
        if(actionMode!=null){
            actionMode.finish();
        }
    }

    /**
     * Closes the share dialog and sends the featured image with the text to the single package
     * named in whatsApp_package_name. A language of "0" picks the default image and any other
     * value the alternate one. Each call inserts a new image into the MediaStore. If that insert
     * returns null, nothing is sent and the dialog stays closed.
     */
    private static void shareToWhatsApp(Dialog dialog, Context context, String msg, View v) {
        dialog.dismiss();// Close the dialog
        Bitmap bitmap;
        String lang = MyUtility.getPrefs(context).getString("sp_language", "");
        if (lang.equals("0")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_master_featured);// Get image
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_master_featured_hindi);// Get image
        }
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "title", null);
        if (path == null) return;
        Uri screenshotUri = Uri.parse(path);// Get Image uri
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // Setting the package sends the intent to that one app with no chooser, so a missing app
        // raises ActivityNotFoundException, which the catch turns into an offer to open its store
        // page.
        intent.setPackage(context.getString(R.string.whatsApp_package_name).toLowerCase());// Package name of WhatsApp
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, msg);// Text
        intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);// Image
        // Lets the receiving app read the image URI that was just inserted.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);// Open WhatsApp
        } catch (ActivityNotFoundException e) {
            showOpenAppDialog(context, context.getString(R.string.whatsApp_dialog_message), context.getString(R.string.whatsApp_package_name).toLowerCase());// Show open WhatsApp dialog
        }
    }

    /**
     * Works the same as shareToWhatsApp, but targets whatsApp_business_package_name and uses that
     * app's message when it is missing.
     */
    private static void shareToWhatsAppBusiness(Dialog dialog, Context context, String msg, View v) {
        dialog.dismiss();// Close the dialog
        Bitmap bitmap;
        String lang = MyUtility.getPrefs(context).getString("sp_language", "");
        if (lang.equals("0")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_master_featured);// Get image
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_master_featured_hindi);// Get image
        }
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "title", null);
        if (path == null) return;
        Uri screenshotUri = Uri.parse(path);// Get Image uri
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(context.getString(R.string.whatsApp_business_package_name).toLowerCase());// Package name of WhatsApp Business
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, msg);// Text
        intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);// Image
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);// Open WhatsApp Business
        } catch (ActivityNotFoundException e) {
            showOpenAppDialog(context, context.getString(R.string.whatsApp_business_dialog_message), context.getString(R.string.whatsApp_business_package_name).toLowerCase());// Show open WhatsApp Business dialog
        }
    }

    // Function to get Path of WhatsApp Statuses
    public static String getWhatsAppMediaPath(String type) {
        // Builds the folder holding the chosen app's media, always ending with a separator. On API
        // 30 and later, type "whatsapp" adds the first package folder under Android/media and any
        // other type adds the second. Older versions return only the storage root, for example
        // "/storage/emulated/0/".
        String filePath = "";
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.R) {// Android 11 and above
            filePath = filePath + Environment.getExternalStorageDirectory().getAbsolutePath();
            if (!(filePath.toString().endsWith(File.separator))) {// Check "/" exists in the end of filepath
                if(type.equals("whatsapp")) {
                    filePath = filePath.toString() + File.separator + "Android/media/com.whatsapp";// WhatsApp
                } else {
                    filePath = filePath.toString() + File.separator + "Android/media/com.whatsapp.w4b";// WhatsApp Business
                }
            }
        } else {
            filePath = filePath + Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        if (!(filePath.toString().endsWith(File.separator))) {
            filePath = filePath + File.separator;
        }
        return filePath;
    }

    // Get storage root path depending on the android version
    public static String getStorageRootPath() {
        // API 30 and later use the public Pictures directory, and older versions the storage root.
        // A trailing separator is added so callers can append file names directly.
        String path = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {// Android 11 and above
            path = path + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        } else {
            path = path + Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        return path;
    }

    // Show share
    public static void showShareDialog(Context context) {
        // Uses the default dialog theme and can be cancelled, unlike the other dialogs in this
        // class.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);// For Share option
        dialog.setContentView(R.layout.share_with);
        dialog.show();
        Button buttonEmail = dialog.findViewById(R.id.buttonEmail);
        Button buttonWhatsApp = dialog.findViewById(R.id.buttonWhatsApp);
        Button buttonWhatsAppBusiness = dialog.findViewById(R.id.buttonWhatsAppBusiness);

        // Hide the button of an app that is not installed
        if(!MyUtility.isPackageInstalled(context, context.getString(R.string.whatsApp_package_name).toLowerCase())){
            buttonWhatsApp.setVisibility(View.GONE);// Package name of WhatsApp
        }
        if(!MyUtility.isPackageInstalled(context, context.getString(R.string.whatsApp_business_package_name).toLowerCase())){
            buttonWhatsAppBusiness.setVisibility(View.GONE);// Package name of WhatsApp Business
        }

        String subject;
        String body;
        String lang = MyUtility.getPrefs(context).getString("sp_language", "");
        // A language of "0" selects the default subject and body strings; any other value selects
        // the _hindi strings.
        if (lang.equals("0")) {
            subject = context.getString(R.string.subject);
            body = context.getString(R.string.body);
        } else {
            subject = context.getString(R.string.subject_hindi);
            body = context.getString(R.string.body_hindi);
        }

        // The email body gets an HTML anchor, which sendEmail turns into a link through
        // Html.fromHtml. The messaging shares get plain text: subject, a blank line, the body,
        // then the raw link.
        String appLink = "https://play.google.com/store/apps/details?id=" + MyUtility.getPackageInfo(context).packageName;
        String htmlLink = "<a href=\"" + appLink + "\">Google's PlayStore " + appLink + "</a>";
        String bodyEmail = body + " " + htmlLink;
        String bodyWhatsApp = subject + "\n\n" + body + " " + appLink;

        buttonEmail.setOnClickListener(v -> MyUtility.sendEmail(dialog, subject, bodyEmail, context, v));
        buttonWhatsApp.setOnClickListener(v -> MyUtility.shareToWhatsApp(dialog, context, bodyWhatsApp, v));
        buttonWhatsAppBusiness.setOnClickListener(v -> MyUtility.shareToWhatsAppBusiness(dialog, context, bodyWhatsApp, v));
    }

    public static void openContactOption(Context context, String type) {
        // Starts one of six actions named by type; a type that matches none does nothing. This
        // mailto intent is used by "email" and "feedback", while the other cases build their own.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.email_address)));
        switch (type) {
            case "backupit":
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.archiveapp")));// Open PlayStore
                } catch (ActivityNotFoundException e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.archiveapp"));
                    context.startActivity(intent);// Open Chrome Browser
                }
                break;
            case "site":
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + context.getString(R.string.website_url)));
                context.startActivity(intent);// Open Chrome Browser
                break;
            case "email":
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                intent = Intent.createChooser(intent, "Send mail using...");
                context.startActivity(intent);
                break;
            case "feedback":
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.how_app_make_feel));
                intent.putExtra(Intent.EXTRA_TEXT, "");
                intent = Intent.createChooser(intent, context.getString(R.string.send_feedback_using));
                context.startActivity(intent);
                break;
            case "more":
                try {
                    // Open PlayStore
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + context.getString(R.string.app_developer).replace(" ", "%20"))));
                } catch (ActivityNotFoundException anfe) {
                    // Open in Chrome Browser
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + context.getString(R.string.app_developer).replace(" ", "%20"))));
                }
                break;
            case "rate":
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MyUtility.getPackageInfo(context).packageName)));// Open PlayStore
                } catch (ActivityNotFoundException e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + MyUtility.getPackageInfo(context).packageName));
                    context.startActivity(intent);// Open Chrome Browser
                }
                break;
        }
    }

    /**
     * The GET_META_DATA flag only adds meta-data to the result; whether the lookup throws is the
     * only thing that decides the answer.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int getSystemDisplayWidth() {
        // Resources.getSystem() reports the whole display in pixels, whatever the size of any
        // activity window.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getSystemDisplayHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Both values are reduced to whole thousands before dividing, and the percentage is truncated.
     * For example, 45,500 and 90,000 become 45 and 90, giving 50. A second value below 1000
     * becomes 0, so the double division gives Infinity, cast to Integer.MAX_VALUE, or NaN, cast to
     * 0.
     */
    public static int percentOf(long firstValue, long secondValue) {
        firstValue = (int) (firstValue / 1000);
        secondValue = (int) (secondValue / 1000);
        return (int) ((double) firstValue / (double) secondValue * 100.0);
    }

    /**
     * For example, 50 percent of 90,500 ms uses 90 whole seconds, giving 45.0, then 45, then
     * 45,000 ms.
     */
    public static int scaleByPercent(int percent, int duration) {
        // Whole seconds only, result in milliseconds
        duration = (int) ((double) percent / 100.0 * (duration / 1000));
        duration = duration * 1000;
        return duration;
    }

    public static int calculateColumnCount(Context context, int columnWidthDp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;// Convert pixels to dp
        // The result is how many columns of that width fit. For example, 1080 px at density 2.75
        // is about 392 dp, giving 3 for 120 dp. A width of 0 gives Integer.MAX_VALUE after the float cast.
        return (int) (dpWidth / (columnWidthDp));
    }

    /**
     * Moves the user to the home screen and then ends this process; nothing here starts the app
     * again. The home intent has to be started first, because no code runs after killProcess.
     */
    public static void restartApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);// Go to the home screen
        android.os.Process.killProcess(android.os.Process.myPid());// Kill the app process
    }

    // Get PackageInfo
    public static PackageInfo getPackageInfo(Context context) {
        // Returns null when the lookup fails, after printing the stack trace.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    public static void showCloseDialog(Context context) {
        // The dialog is not cancelable, so the close icon is the only way out, and tapping it
        // records that the message was closed.
        Dialog dialog = new Dialog(context, R.style.MyCustomAlertDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_close);
        dialog.show();
        ImageView close = dialog.findViewById(R.id.imageViewClose);
        TextView textViewMessage = dialog.findViewById(R.id.textViewMessage);
        String fullMessage = context.getString(R.string.help_message);
        // help_message must be at least 314 characters long, or substring throws
        // StringIndexOutOfBoundsException.
        String shortMessage = fullMessage.substring(314);
        textViewMessage.setText(shortMessage);// Show only last part of FullMessage(314)

        close.setOnClickListener(view -> MyUtility.hideStatusMessage(dialog, context, view));
    }

    // Hide Status Message Dialog
    private static void hideStatusMessage(Dialog dialog, Context context, View view) {
        dialog.dismiss();
        // Save status message was shown
        getPrefs(context).edit().putString("sp_status_message_close", "0").apply();
    }

    // Save AutoUpdate CheckBox clicked or not
    private static void saveAutoUpdateCheck(CheckBox checkBox, Context mContext, View v) {
        // A checked box stores "0" in sp_auto_check_update and an unchecked box stores "1"; each
        // click overwrites the previous value.
        if(checkBox.isChecked()) {
            getPrefs(mContext).edit().putString("sp_auto_check_update", "0").apply();
        } else {
            getPrefs(mContext).edit().putString("sp_auto_check_update", "1").apply();
        }
    }

    // Hide videoPlayerMessage Dialog
    private static void onVideoDialogClose(Dialog dialog, Context context, View view) {
        dialog.dismiss();
        // Comparing the simple class name keeps the cast from running for other activities.
        // onResume is called directly here, not by the system lifecycle.
        if(context.getClass().getSimpleName().equals("VideoFullscreen")) {
            ((VideoFullscreen) context).onResume();// Resume video player fullscreen activity
        }
    }

    // Confirm action on the downloaded lists screen
    private static void refreshDownloadedList(Dialog dialog, String screenName, Context context, View view) {
        // screenName selects which activity's deleteSelected runs after the dialog closes. The
        // context is cast to that class, so a name that does not match the calling activity throws
        // ClassCastException. Unknown names only close the dialog.
        dialog.dismiss();
        switch (screenName) {
            case "DownloadedPhotos":
                ((DownloadedPhotos) context).deleteSelected();
                break;
            case "DownloadedQuotes":
                ((DownloadedQuotes) context).deleteSelected();
                break;
            case "DownloadedVideos":
                ((DownloadedVideos) context).deleteSelected();
                break;
            case "DownloadedFacts":
                ((DownloadedFacts) context).deleteSelected();
                break;
            default:
                break;
        }
    }

    // Close message dialog
    private static void restartVideoFullscreen(Dialog videoDialog, Context context, View view) {
        videoDialog.dismiss();
        if(context.getClass().getSimpleName().equals("VideoFullscreen")) {
            ((VideoFullscreen) context).onResume();// Resume Player Activity fullscreen
        }
    }

    // Close Default Dialog or exit the Application from the splash screen
    private static void exitOrDismiss(Context context, Dialog dialog, View view) {
        // Leaving from the splash screen ends the app, because restartApp kills the process; on
        // any other screen only the dialog closes.
        if(context.getClass().getSimpleName().equals("SplashScreen")) {
            MyUtility.restartApp(context);// Exit entire Application
        } else {
            dialog.dismiss();// Close the Default Dialog
        }
    }

    /**
     * Comparing b to a gives newest first. For example, f1 modified at 100 and f2 at 200 gives a
     * positive result, so f2 sorts ahead of f1.
     */
    private static int compareFileModified(File f1, File f2) {
        Long a = f1.lastModified();
        Long b = f2.lastModified();
        return b.compareTo(a);
    }

    /**
     * Gives the same newest-first order as compareFileModified, for DocumentFile entries.
     */
    private static int compareByModifiedTime(DocumentFile f1, DocumentFile f2) {
        Long a = f1.lastModified();
        Long b = f2.lastModified();
        return b.compareTo(a);
    }

    /**
     * Files that no longer exist or have zero length are skipped. Any exception is printed and
     * that file is left out, so one bad entry does not stop the listing.
     */
    private static void addFileToList(File file, ArrayList<MediaItem> list) {
        MediaItem feedItem = new MediaItem();
        try {
            String filePath = file.getAbsolutePath();
            boolean isFile = new File(filePath).exists();
            if (isFile && new File(filePath).length() > 0) {
                feedItem.setFilePath(filePath);
                feedItem.setSize(file.length());
                feedItem.setFileName(file.getName());
                feedItem.setLastModified(file.lastModified());
                list.add(feedItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the document's URI string as its file path, so callers get a content URI rather than
     * a filesystem path.
     */
    private static void addDocumentToList(DocumentFile document, ArrayList<MediaItem> list) {
        MediaItem feedItem = new MediaItem();
        try {
            String filePath = document.getUri().toString();
            boolean isFile = document.exists();
            if (isFile && document.length() > 0) {
                feedItem.setFilePath(filePath);
                feedItem.setSize(document.length());
                feedItem.setFileName(document.getName());
                feedItem.setLastModified(document.lastModified());
                list.add(feedItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A plain, case-sensitive match on the end of the absolute path; for example, ".mp4" does not
     * match "A.MP4".
     */
    private static boolean matchesSuffix(String extension, File file) {
        return file.getAbsolutePath().endsWith(extension);
    }

    /**
     * Matches against the end of each URI string and returns the matching DocumentFile entries in
     * listing order, in a raw ArrayList.
     */
    public static ArrayList filterDocumentsBySuffix(DocumentFile baseDir, String extension) {
        DocumentFile[] documents = baseDir.listFiles();
        ArrayList<DocumentFile> filesList = new ArrayList<>();
        for (DocumentFile document : documents) {
            String path = document.getUri().toString();
            if (path.endsWith(extension)) {
                filesList.add(document);
            }
        }
        return filesList;
    }

    // List Files from Folder
    public static ArrayList listMediaFiles(Context context, String folderPath, String folderType) {
        // A null or empty folderPath returns an empty list.
        ArrayList<MediaItem> list = new ArrayList<>();
        if (folderPath != null && !folderPath.equals("")) {
            final String extension = folderType;// Extension
            int sdkVersion = Build.VERSION.SDK_INT;
            // On API 30 and later, a path without "Status Master" is read as a tree URI granted
            // through the storage access framework. Other paths, and every path on older versions,
            // are read as plain directories. folderType is the file-name suffix matched in both
            // cases.
            if(sdkVersion >= Build.VERSION_CODES.R && !folderPath.contains("Status Master")) {// Android 11 and above: document tree
                // List files using DocumentFile
                Uri uri = Uri.parse(folderPath);
                DocumentFile treeFile = DocumentFile.fromTreeUri(context, uri);// For using DocumentFolder
                if (treeFile.isDirectory()) {
                    ArrayList files = MyUtility.filterDocumentsBySuffix(treeFile, extension);
                    DocumentFile[] documents = (DocumentFile[]) files.toArray(new DocumentFile[files.size()]);

                    // Newest files first
                    Arrays.sort(documents, (f1, f2) -> MyUtility.compareByModifiedTime(f1, f2));

                    for (DocumentFile item : documents) {
                        MyUtility.addDocumentToList(item, list);
                    }
                }
            } else {
                File dir = new File(folderPath);
                if (dir.isDirectory()) {
                    // listFiles returns null when the directory cannot be read, which the null
                    // check below covers.
                    File[] files = dir.listFiles(file -> MyUtility.matchesSuffix(extension, file));
                    if (files != null) {
                        // Newest files first
                        Arrays.sort(files, (f1, f2) -> MyUtility.compareFileModified(f1, f2));

                        for (File item : files) {
                            MyUtility.addFileToList(item, list);
                        }
                    }
                }
            }
        }
        return list;
    }

    /** Closes each one that is open (null is skipped), printing what fails, as a failed copy leaves them. */
    public static void closeQuietly(Closeable... streams) {
        for (Closeable stream : streams) {
            try {
                if (stream != null) stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns mm:ss, or hh:mm:ss once an hour is reached; for example, 65,000 ms gives "01:05" and
     * 3,725,000 ms gives "01:02:05". Hours are taken modulo 24. Failures in setDataSource are not
     * caught and reach the caller.
     */
    public static String getVideoDuration(String path) throws IOException {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        long timeInMilliSeconds;
        try {
            mediaMetadataRetriever.setDataSource(path);// Set input data source
            String timeString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // If no duration is stored, extractMetadata gives null and parseLong throws
            // NumberFormatException. The retriever is released either way.
            timeInMilliSeconds = Long.parseLong(timeString);
        } finally {
            mediaMetadataRetriever.release();
        }

        long seconds = timeInMilliSeconds / 1000;
        long second = seconds % 60;
        long minute = (seconds / 60) % 60;
        long hour = (seconds / (60 * 60)) % 24;
        String format;
        if (hour > 0) {
            // Contains hours
            format = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hour, minute, second);
        } else {
            format = String.format(Locale.ENGLISH, "%02d:%02d", minute, second);
        }
        return format;
    }

    // Format milliseconds as [h:]m:ss
    public static String formatDuration(long milliseconds) {
        // For example, 3,725,000 ms gives 1 hour, a remainder of 125,000, 2 minutes and 5 seconds,
        // so "1:2:05"; 65,000 ms gives "1:05". Only the seconds are zero-padded.
        int hours = (int) (milliseconds / 3600000L);
        long remainder = milliseconds % 3600000L;
        int minutes = (int) remainder / 60000;
        int seconds = (int) (remainder % 60000L / 1000L);
        return (hours > 0 ? hours + ":" : "") + minutes + ":" + (seconds < 10 ? "0" + seconds : "" + seconds);
    }

    // Relative time text for a timestamp
    public static String getTimeAgo(Context context, long time) {
        // Math.abs makes a future timestamp read the same as a past one. For example, a difference
        // of 3 hours is 180 minutes, which is at least 90, and 3 hours is under 24, so the result
        // is "3" plus time_ago_hours.
        long diff = new Date().getTime() - time;
        Resources resources = context.getResources();
        String prefix = resources.getString(R.string.time_ago_prefix);
        String suffix = resources.getString(R.string.time_ago_suffix);
        double seconds = Math.abs(diff) / 1000.0;
        double minutes = seconds / 60.0;
        double hours = minutes / 60.0;
        double days = hours / 24.0;
        double years = days / 365.0;
        String words;
        if (seconds < 45.0) {
            words = resources.getString(R.string.time_ago_seconds);
        } else if (seconds < 90.0) {
            words = resources.getString(R.string.time_ago_minute);
        } else if (minutes < 45.0) {
            words = Math.round(minutes) + " " + resources.getString(R.string.time_ago_minutes);
        } else if (minutes < 90.0) {
            words = resources.getString(R.string.time_ago_hour);
        } else if (hours < 24.0) {
            words = Math.round(hours) + " " + resources.getString(R.string.time_ago_hours);
        } else if (hours < 42.0) {
            words = resources.getString(R.string.time_ago_day);
        } else if (days < 30.0) {
            words = Math.round(days) + " " + resources.getString(R.string.time_ago_days);
        } else if (days < 45.0) {
            words = resources.getString(R.string.time_ago_month);
        } else if (days < 365.0) {
            // Months are days divided by 30 and rounded; for example, 200 days gives 6.67, shown
            // as 7.
            words = Math.round(days / 30.0) + " " + resources.getString(R.string.time_ago_months);
        } else if (years < 1.5) {
            words = resources.getString(R.string.time_ago_year);
        } else {
            words = Math.round(years) + " " + resources.getString(R.string.time_ago_years);
        }
        StringBuilder builder = new StringBuilder();
        // The prefix and suffix are added with a separating space only when their resources are
        // not empty; trim then removes any space left at either end.
        if (prefix.length() > 0) {
            builder.append(prefix);
            builder.append(" ");
        }
        builder.append(words);
        if (suffix.length() > 0) {
            builder.append(" ");
            builder.append(suffix);
        }
        return builder.toString().trim();
    }

    public static void showToast(Context mContext, String toastMessage) {
        // Shows a long toast centred on the screen instead of at the default bottom position.
        Toast toast = Toast.makeText(mContext, toastMessage, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    public static Typeface getAppTypeface(Context mContext) {
        // Creates a new Typeface from the asset on each call; the font file must exist at this
        // asset path.
        return Typeface.createFromAsset(mContext.getAssets(), "fonts/nunito_regular.ttf");
    }

    // Share by email
    private static void sendEmail(Dialog dialog, String emailSubject, String emailBody, Context context, View view) {
        // ACTION_SENDTO with a bare "mailto:" limits the handlers to email apps.
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. If no email app
        // exists, an icon message dialog says so.
        dialog.dismiss();// For Share option
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);// Subject
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));// Text
        intent.setData(Uri.parse("mailto:"));// Only Email apps handle this
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);// Open Email app
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showIconMessageDialog(context, R.drawable.no_email, context.getString(R.string.no_email_client_message));// Show Message Dialog
        }
    }

    // Default Dialog Close
    private static void dismissSheet(BottomSheetDialog bottomSheetDialog, View view) {
        bottomSheetDialog.dismiss();
    }

    private static void exitAppFromSheet(BottomSheetDialog bottomSheetDialog, Context context, View view) {
        bottomSheetDialog.dismiss();
        MyUtility.restartApp(context);// Exit entire Application
    }

    private static void openPlayStore(String packageName, Context context, Dialog dialog, View view) {
        // The dialog closes only after the store page opens. If no app handles the market URI, a
        // toast is shown and the dialog stays open.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            intent.setData(Uri.parse("market://details?id=" + packageName));// Package name of the app
            context.startActivity(intent);// Open app store
            dialog.dismiss();
        } catch (ActivityNotFoundException e) {
            MyUtility.showToast(context, "Google Play Store is not available");
        }
    }

    private static void rateLater(Dialog dialog, Context context, View view) {
        // Update to show once
        dialog.dismiss();
        // Later also stores "1", so the rating dialog stays hidden exactly as it does after
        // rating.
        MyUtility.getPrefs(context).edit().putString("sp_rate_us", "1").apply();
    }

    private static void rateNow(Dialog dialog, Context context, View view) {
        dialog.dismiss();
        MyUtility.getPrefs(context).edit().putString("sp_rate_us", "1").apply();
        MyUtility.openContactOption(context, "rate");
    }

    private static void refreshMainActivity(Dialog dialog, Context context, View view) {
        // Hide the Dialog
        dialog.dismiss();
        // Only MainActivity runs the update check again; on other screens Later just closes the
        // dialog.
        if(context.getClass().getSimpleName().equals("MainActivity")) {
            ((MainActivity) context).checkForUpdates();
        }
    }

    private static void openStoreListing(Dialog dialog, Context context, View view) {
        dialog.dismiss();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MyUtility.getPackageInfo(context).packageName)));// Open PlayStore
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + MyUtility.getPackageInfo(context).packageName)));
        }
    }

    private static void handleUpdateError(Dialog dialog, Context context) {
        // Shared by the empty-result path and the network-error path of the update check.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        MyUtility.showIconMessageDialog(context, R.drawable.no_internet_large, context.getString(R.string.check_connections));
    }

    public static boolean isNetworkConnected(Context context) {
        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // below treats that case as offline.
        final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            activeNetworkInfo = conMgr.getActiveNetworkInfo();// Get active network info
        }
        // Check for null pointer exception because boolean always return true/false but never returns null
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());// Return -> TRUE (Internet is available), FALSE (Internet is not available)
    }

    // True unless a foreground process belongs to this app
    public static boolean isAppInBackground(Context context) {
        // Only processes at IMPORTANCE_FOREGROUND count. A process that is visible but not in the
        // foreground leaves the result true.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isInBackground = true;
        if (activityManager != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        }
        return isInBackground;
    }

    public static boolean isServiceRunning(Context context, Class serviceClass) {
        // Compares the fully qualified class name with each running service; Integer.MAX_VALUE
        // asks for the whole list.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(serviceInfo.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isServiceRunningInForeground(Context context, Class serviceClass) {
        // Returns the foreground flag of the first service whose class name matches, or false when
        // none matches.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(serviceInfo.service.getClassName())) {
                    return serviceInfo.foreground;
                }
            }
        }
        return false;
    }

    public static boolean hasStoragePermission(Activity activity) {
        // For Android 6.0 and above
        int sdkVersion = Build.VERSION.SDK_INT;
        // On API 33 and later only READ_MEDIA_IMAGES is checked, and READ_MEDIA_VIDEO is not. From
        // API 23 to 32, WRITE_EXTERNAL_STORAGE decides.
        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {// Android 13.0
            boolean readImages = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
            return readImages;
        } else if (sdkVersion >= Build.VERSION_CODES.M) {
            boolean writeStorage = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            return writeStorage;
        } else {
            // Below Android 6.0, WRITE_EXTERNAL_STORAGE permission granted automatically
            return true;
        }
    }

    public static boolean needsPermissionRationale(Activity activity) {
        // Returns true when asking again can still show the system dialog: on the first request
        // (flag "0") or when the system reports a rationale.
        String firstTime = "" + getPrefs(activity).getString("sp_first_time", "");
        if (firstTime.equals("0")) {// First time: permission can be requested
            return true;
        } else {
            boolean res = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return res;// TRUE means User manually denied the permission
            // Note: Returns false when user selected Don't ask me again (Permission is automatically deny)
        }
    }

    public static void signOut(Context context) {
        // Sign-out finishes asynchronously; onLogoutComplete then clears sp_user_id and casts the
        // context to MainActivity, so this must be called from MainActivity.
        AuthUI.getInstance().signOut(context).addOnCompleteListener(task -> onLogoutComplete(context, task));
    }

    private static void onLogoutComplete(Context context, Task task) {
        // On completion of logout
        getPrefs(context).edit().putString("sp_user_id", "").apply();
        ((MainActivity) context).setLoginState("logout");// Set logout button
    }

    /**
     * Offers four providers. The result returns to the activity's onActivityResult with request
     * code 123, which is where the sign-in outcome has to be read.
     */
    public static void startFirebaseSignIn(Activity activity) {
        // Choose authentication providers
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.EmailBuilder().build(),
                new AuthUI.IdpConfig.GoogleBuilder().build(),
                new AuthUI.IdpConfig.FacebookBuilder().build(),
                new AuthUI.IdpConfig.TwitterBuilder().build());
        // Create and launch sign-in intent
        activity.startActivityForResult( AuthUI.getInstance().createSignInIntentBuilder().setTheme(R.style.MyFirebaseCustomTheme).setAvailableProviders(providers).setTosAndPrivacyPolicyUrls("https://www.media-app.example/terms-and-conditions-app", "https://www.media-app.example/privacy-policy-app").setLogo(R.mipmap.app_icon).build(),123);
    }

    public static SharedPreferences getPrefs(Context context) {
        // Every flag in this class is stored in one private preferences file named "sp".
        return context.getSharedPreferences("sp", Context.MODE_PRIVATE);
    }

    /**
     * Only calls super and sets up no layout or state.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

}
