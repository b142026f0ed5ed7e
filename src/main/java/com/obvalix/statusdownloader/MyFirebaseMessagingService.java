/*
 * Handles incoming push data messages and, depending on their "title" field, posts an update
 * notice, a picture fact notice or a picture quote notice, or stores an ad setting. Each notice
 * branch creates its own channel on Android 8 and later and builds a PendingIntent to the screen
 * that shows the item. It downloads images on the same thread and posts only if notification
 * permission is held on Android 13 and later. The fact and quote branches read the language
 * preference to pick the image folder and text, then flag the new item in preferences and ask
 * MainActivity to refresh its icon. Failures inside a notice branch are caught and only printed,
 * so no notice appears.
 */
package com.obvalix.statusdownloader;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.obvalix.statusmaster.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // Missing keys become the text "null" through the "" + prefix, so a message without
        // "title" reaches the empty default branch, and a missing field in any branch is shown or
        // stored as "null".
        String notificationType = "" + remoteMessage.getData().get("title");
        switch (notificationType) {
            // Notifies only when the sent version differs from the installed one, opening
            // MainActivity on tap.
            case "update_notifications": {
                String title = "" + remoteMessage.getData().get("heading");
                String version = "" + remoteMessage.getData().get("version");
                String description = "" + remoteMessage.getData().get("description");
                String message = "" + remoteMessage.getData().get("message");

                // getPackageInfo can throw NameNotFoundException; it and every later failure land
                // in the catch below, and then no notice is posted.
                try {
                    PackageManager packageManager = this.getPackageManager();

                    // This will return the application info that the provided package name represents at the default level.
                    PackageInfo applicationPackageInfo = packageManager.getPackageInfo(getPackageName(), 0);

                    // This will load application logo
                    Drawable appLogo = applicationPackageInfo.applicationInfo.loadIcon(packageManager);

                    // Any version text different from the installed versionName posts the notice,
                    // whether higher or lower; an equal one does nothing.
                    if (!version.equals(applicationPackageInfo.versionName)) {
                        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
                        // Each branch uses its own channel id, so the user can mute updates, facts
                        // and quotes separately in system settings.
                        String NOTIFICATION_CHANNEL_ID = "status_master_notification_channel_1";

                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);

                        // Channels exist only from Android 8; older versions ignore the channel id
                        // and take sound, vibration and lights from the builder.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                            @SuppressLint("WrongConstant")

                            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Latest App Updates", NotificationManager.IMPORTANCE_HIGH);

                            notificationChannel.setDescription("Latest App Updates");
                            notificationChannel.enableVibration(true);
                            notificationChannel.enableLights(true);
                            notificationChannel.setLightColor(Color.RED);
                            notificationChannel.setShowBadge(true);
                            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                            // The channel has no sound; from Android 8 the channel's settings
                            // decide sound and vibration, overriding the builder's defaults.
                            notificationChannel.setSound(null, null);

                            // Calling this on every message is allowed: for an existing id Android
                            // updates only name and description and keeps the other settings.
                            mNotificationManager.createNotificationChannel(notificationChannel);

                        }

                        Intent mainIntent;
                        mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of
                        // stacking a new one, and NEW_TASK is needed to start an activity from a
                        // service.
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Request code 0 and an intent without extras mean every update notice
                        // resolves to the same PendingIntent.
                        @SuppressLint("WrongConstant") PendingIntent pendingIntent =
                                PendingIntent.getActivity(getApplicationContext(), 0, mainIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

                        // The large icon is the app's own launcher icon converted to a bitmap.
                        mBuilder.setContentTitle(title)
                                .setLargeIcon(MyUtility.drawableToBitmap(appLogo))
                                .setSmallIcon(R.drawable.notification_icon_small)
                                .setContentText(description)
                                .setTicker(notificationType)
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setAutoCancel(true)
                                .setChannelId(NOTIFICATION_CHANNEL_ID)
                                .setContentIntent(pendingIntent)
                                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                        Notification notification = mBuilder.build();

                        // ONLY_ALERT_ONCE keeps a repost under the same id from sounding or
                        // vibrating again.
                        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // Returning here ends the method, so without the permission nothing is
                            // posted and the message is not saved.
                            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                        }
                        // The fixed id 1 makes each new update notice replace the one before it.
                        mNotificationManager.notify(1, notification);

                        // Saved only after a notice was posted.
                        MyUtility.getPrefs(this).edit().putString("sp_fcm_updates", message).apply();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                break;
            }
            // Copies the fact's fields into a MediaItem and builds a picture notice that opens
            // FactDetails for that fact; on success it flags the new fact in preferences.
            case "fact_notifications": {
                String title = "" + remoteMessage.getData().get("heading");
                String factId = "" + remoteMessage.getData().get("fact_id");
                String fact = "" + remoteMessage.getData().get("fact");
                String tags = "" + remoteMessage.getData().get("tags");
                String imageUrl = "" + remoteMessage.getData().get("image");
                String viewsCount = "" + remoteMessage.getData().get("views");
                String likesCount = "" + remoteMessage.getData().get("likes");
                String likeState = "" + remoteMessage.getData().get("like_unlike");
                String titleHindi = "" + remoteMessage.getData().get("title_hindi");

                // A one-element list: the intent extras below read the fact back from it through
                // getters.
                List<MediaItem> list = new ArrayList<>();

                MediaItem item = new MediaItem();

                item.setFactId(factId);
                item.setTitle(fact);
                item.setTags(tags);
                item.setImageUrl(imageUrl);
                item.setViews(viewsCount);
                item.setLikes(likesCount);
                item.setLikeState(likeState);
                item.setTitleHindi(titleHindi);

                list.add(item);

                // Seconds since the epoch, wrapped to a non-negative int: 2,147,483,650 seconds
                // gives id 3. Two facts arriving in the same second share an id, so the later
                // notice and its PendingIntent replace the earlier ones.
                int notificationId = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);

                try {
                    NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
                    String NOTIFICATION_CHANNEL_ID = "status_master_notification_channel_2";

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        @SuppressLint("WrongConstant")

                        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Daily Picture Facts", NotificationManager.IMPORTANCE_HIGH);

                        notificationChannel.setDescription("Daily Picture Facts");
                        notificationChannel.enableVibration(true);
                        notificationChannel.enableLights(true);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.setShowBadge(true);
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                        notificationChannel.setSound(null, null);

                        mNotificationManager.createNotificationChannel(notificationChannel);

                    }

                    Intent mainIntent;
                    mainIntent = new Intent(getApplicationContext(), FactDetails.class);
                    // The intent carries a referrer tag, the fact id and the first tag, all as
                    // strings.
                    mainIntent.putExtra("referrer", "MyFirebaseMessagingService");
                    mainIntent.putExtra("sp_id", "" + list.get(0).getFactId());
                    // Splitting "" still yields one empty element, so tagList is never empty.
                    // firstTag is the first tag, or "" when there are no tags.
                    String[] tagList = list.get(0).getTags().split(",");
                    String firstTag = "";

                    if (tagList.length > 0) {
                        firstTag = "" + tagList[0];
                    }

                    mainIntent.putExtra("sp_name", firstTag);
                    // NEW_TASK with CLEAR_TASK removes any activities already in the app's task,
                    // so FactDetails opens as the only one.
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // The request code notificationId keeps this PendingIntent apart from earlier notices.
                    // UPDATE_CURRENT refreshes the extras if the code repeats, and FLAG_IMMUTABLE
                    // is added from API 23.
                    @SuppressLint("WrongConstant") PendingIntent pendingIntent =
                            PendingIntent.getActivity(this, notificationId, mainIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                    URL url = null;

                    // A stored "0", the value the language screen saves for English, selects the
                    // English image folder; any other value selects the hindi folder and swaps the
                    // text.
                    if (MyUtility.getPrefs(this).getString("sp_language", "").equals("0")) {
                        url = new URL("https://www.media-host.example/images".concat("/facts/").concat(imageUrl));

                    } else {
                        url = new URL("https://www.media-host.example/images".concat("/facts/hindi/").concat(imageUrl));
                        // Only the displayed text changes. The MediaItem above keeps the text
                        // sent in "fact".
                        fact = "" + remoteMessage.getData().get("title_hindi");
                    }

                    // onMessageReceived runs off the main thread, so the download may block here;
                    // an IOException jumps to the catch and no notice is shown, while an
                    // undecodable image gives a null bitmap that is passed on as is.
                    Bitmap big_bitmap = downloadBitmap(url);


                    // The text is the fact, or title_hindi when the hindi folder was chosen; each
                    // notice also marks itself as the summary of a group named after the channel
                    // title.
                    mBuilder.setContentTitle(title)
                            .setSmallIcon(R.drawable.notification_icon_small)
                            .setContentText(fact)
                            .setTicker(title)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true)
                            .setChannelId(NOTIFICATION_CHANNEL_ID)
                            .setContentIntent(pendingIntent)
                            .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                            .setStyle(new NotificationCompat.BigPictureStyle()
                                    .bigPicture(big_bitmap))
                            .setGroup("Daily Picture Facts")
                            .setGroupSummary(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    // Uses the time-based id from above, so separate facts stay as separate
                    // notices unless they arrive in the same second.
                    mNotificationManager.notify(notificationId, mBuilder.build());

                    // The "1" flag is set only after posting; the permission return above skips
                    // it.
                    MyUtility.getPrefs(this).edit().putString("sp_fcm_facts", "1").apply();

                    // Read from the default shared preferences, not MyUtility.getPrefs; a missing
                    // "isActive" key counts as true.
                    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isActive", true)) {
                        // The activity reference is fetched and cast when the method reference is
                        // built, on this thread; only updateNotificationIcon runs on the main
                        // thread, and any exception here is caught below after the notice is
                        // already up.
                        new Handler(Looper.getMainLooper()).post(((MainActivity) MainActivity.getActivityRef().get())::updateNotificationIcon);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                break;
            }
            // Like the fact branch, but opens QuoteDetails and also downloads the author's picture
            // for the large icon.
            case "quote_notifications": {
                String title = "" + remoteMessage.getData().get("heading");
                String quoteId = "" + remoteMessage.getData().get("quote_id");
                String authorId = "" + remoteMessage.getData().get("author_id");
                String quote = "" + remoteMessage.getData().get("quote");
                String tags = "" + remoteMessage.getData().get("tags");
                String imageUrl = "" + remoteMessage.getData().get("image");
                String viewsCount = "" + remoteMessage.getData().get("views");
                String likesCount = "" + remoteMessage.getData().get("likes");
                String name = "" + remoteMessage.getData().get("author_name");
                String authorImage = "" + remoteMessage.getData().get("author_image");
                String likeState = "" + remoteMessage.getData().get("like_unlike");
                String titleHindi = "" + remoteMessage.getData().get("title_hindi");

                // Same one-element pattern as facts; the extras use the quote id and author name.
                List<MediaItem> list = new ArrayList<>();

                MediaItem item = new MediaItem();

                item.setQuoteId(quoteId);
                item.setAuthorId(authorId);
                item.setTitle(quote);
                item.setTags(tags);
                item.setImageUrl(imageUrl);
                item.setViews(viewsCount);
                item.setLikes(likesCount);
                item.setAuthorName(name);
                item.setLikeState(likeState);
                item.setTitleHindi(titleHindi);

                list.add(item);

                // Same time-based id as the fact branch, so a quote and a fact posted in the same
                // second share an id and the later notice replaces the earlier one.
                int notificationId = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);

                try {
                    NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
                    String NOTIFICATION_CHANNEL_ID = "status_master_notification_channel_3";

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        @SuppressLint("WrongConstant")

                        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Daily Picture Quotes", NotificationManager.IMPORTANCE_HIGH);

                        notificationChannel.setDescription("Daily Picture Quotes");
                        notificationChannel.enableVibration(true);
                        notificationChannel.enableLights(true);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.setShowBadge(true);
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                        notificationChannel.setSound(null, null);

                        mNotificationManager.createNotificationChannel(notificationChannel);

                    }

                    Intent mainIntent;
                    mainIntent = new Intent(getApplicationContext(), QuoteDetails.class);
                    mainIntent.putExtra("referrer", "MyFirebaseMessagingService");
                    mainIntent.putExtra("sp_id", "" + list.get(0).getQuoteId());
                    // The author name goes in as sp_name here, where the fact branch sends its
                    // first tag.
                    mainIntent.putExtra("sp_name", "" + list.get(0).getAuthorName());
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    @SuppressLint("WrongConstant") PendingIntent pendingIntent =
                            PendingIntent.getActivity(this, notificationId, mainIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                    URL url = null;

                    // The quote image folder follows the language; the author image below never
                    // does.
                    if (MyUtility.getPrefs(this).getString("sp_language", "").equals("0")) {
                        url = new URL("https://www.media-host.example/images".concat("/quotes/").concat(imageUrl));

                    } else {
                        url = new URL("https://www.media-host.example/images".concat("/quotes/hindi/").concat(imageUrl));
                        // As with facts, only the displayed text switches language. The
                        // MediaItem keeps "quote".
                        quote = "" + remoteMessage.getData().get("title_hindi");
                    }

                    Bitmap big_bitmap = downloadBitmap(url);

                    // The author picture comes from one folder for both languages and becomes the
                    // large icon; if either download fails, the whole notice is skipped.
                    url = new URL("https://www.media-host.example/images".concat("/authors/").concat(authorImage));

                    Bitmap small_bitmap = downloadBitmap(url);

                    mBuilder.setContentTitle(title)
                            .setLargeIcon(small_bitmap)
                            .setSmallIcon(R.drawable.notification_icon_small)
                            .setContentText(quote)
                            .setTicker(title)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true)
                            .setChannelId(NOTIFICATION_CHANNEL_ID)
                            .setContentIntent(pendingIntent)
                            .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                            .setStyle(new NotificationCompat.BigPictureStyle()
                                    .bigPicture(big_bitmap))
                            .setGroup("Daily Picture Quotes")
                            .setGroupSummary(true);

                    // Same permission gate as the fact branch; returning skips both the notice and
                    // the "sp_fcm_quotes" flag.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    mNotificationManager.notify(notificationId, mBuilder.build());

                    MyUtility.getPrefs(this).edit().putString("sp_fcm_quotes", "1").apply();

                    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isActive", true)) {
                        // As for facts, the receiver is resolved here, and only the icon refresh
                        // runs on the main thread.
                        new Handler(Looper.getMainLooper()).post(((MainActivity) MainActivity.getActivityRef().get())::updateNotificationIcon);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                break;
            }
            case "ad_notifications": {
                String message = "" + remoteMessage.getData().get("message");
                // Stores the message as the ad network value with no try block; a missing
                // "message" is stored as "null".
                MyUtility.getPrefs(this).edit().putString("sp_ad_network", "" + message).apply();

                break;
            }
            default: {

            }
        }
    }

    /** Decodes the image at url, closing its stream whether or not decoding succeeds. */
    private static Bitmap downloadBitmap(URL url) throws IOException {
        // No timeouts are set here, so the connection uses URLConnection's defaults.
        try (InputStream inputStream = url.openConnection().getInputStream()) {
            return BitmapFactory.decodeStream(inputStream);
        }
    }

    /**
     * Only passes the new token to the superclass; nothing here stores it or sends it anywhere.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
