/*
 * Watches the WhatsApp and WhatsApp Business status folders and reacts when a .jpg or .mp4 file is
 * moved into either one. If the sp_status_notification preference is "1", onCreate first posts an
 * ongoing notice, going foreground on Oreo and later; it then starts both observers whatever the
 * preference. Each observer passes events to the main thread. If the app is in the background and
 * notifications are enabled, the event goes to notifyNewStatus; otherwise it goes to the
 * Refreshable registered through setStatusCallback. notifyNewStatus keeps a running count in
 * preferences and shows it in the title of a single alert that each new status replaces.
 */
package com.obvalix.statusdownloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.firebase.ui.auth.R;

import java.io.File;

import app.quotes.Refreshable;

public class MyService extends Service {
    /**
     * The observers are kept in fields so they stay referenced while watching, since a
     * FileObserver that is garbage collected stops sending events, and so onDestroy can stop them.
     */
    public static FileObserver whatsAppObserver;
    public static FileObserver businessObserver;
    private final IBinder binder = new ServiceBinder();
    /**
     * Set through setStatusCallback; while it is null, events that arrive with the app in the
     * foreground cause no refresh.
     */
    private Refreshable mCallbacks;
    /**
     * Status files last listed by notifyNewStatus; the list is refreshed only when the watched
     * path is a directory.
     */
    private File[] files;

    /**
     * Reconciles the stored counter with the number of status files. An equal count is kept, a
     * count above the file total resets to 1, and a lower count goes up by one. For example, with
     * 5 files a count of 5 stays 5, 7 becomes 1, and 3 becomes 4.
     */
    public void notifyNewStatus(String status_path, String message) {
        File f = new File(status_path);
        if (f.isDirectory())
            files = f.listFiles(file -> isStatusFile(file));

        // The counter is stored in preferences as text, so it is parsed here.
        int notification_count = Integer.parseInt("" + MyUtility.getPrefs(getApplicationContext()).getString("sp_notification_count", ""));

        if (files.length == notification_count)
            MyUtility.getPrefs(getApplicationContext()).edit().putString("sp_notification_count", "" + notification_count).apply();
        else if (files.length <= notification_count) {
            MyUtility.getPrefs(getApplicationContext()).edit().putString("sp_notification_count", "" + 1).apply();
        } else {
            ++notification_count;
            MyUtility.getPrefs(getApplicationContext()).edit().putString("sp_notification_count", "" + notification_count).apply();
        }

        long[] pattern;

        // A vibrate preference of "1" picks a nine-step pattern; anything else gives a single zero
        // entry.
        if (("" + MyUtility.getPrefs(getApplicationContext()).getString("sp_status_notification_vibrate", "")).equals("1")) {
            pattern = new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400};
        } else {
            // No vibration
            pattern = new long[]{0};
        }

        int sound = 0;

        if (("" + MyUtility.getPrefs(getApplicationContext()).getString("sp_status_notification_sound", "")).equals("1")) {
            // DEFAULT_SOUND covers the default sound alone, so vibration stays with the pattern
            // chosen above.
            sound = Notification.DEFAULT_SOUND;
        }

        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            Drawable appIcon = packageInfo.applicationInfo.loadIcon(packageManager);

            // Uses its own channel, separate from channel_1 used by onCreate, and creates it with
            // vibration enabled and the pattern chosen above.
            String CHANNEL_ONE_ID = "status_master_notification_channel_2";

            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(this);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ONE_ID);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "New Status";
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ONE_ID,
                        name, importance);
                // Configure the channel.
                mChannel.setDescription("New Status");
                mChannel.enableVibration(true);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.setShowBadge(true);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mChannel.setVibrationPattern(pattern);

                notificationManager.createNotificationChannel(mChannel);
            }
            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            int flag = 0;

            // FLAG_IMMUTABLE exists from API 23; on older versions no flags are passed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag = PendingIntent.FLAG_IMMUTABLE;
            }

            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, flag);

            Notification notification;
            // The title puts the counter before the message, separated by a tab, for example
            // "4\tNew Status - Ready for Download.".
            notificationBuilder
                    .setContentTitle(MyUtility.getPrefs(getApplicationContext()).getString("sp_notification_count", "") + "\t" + message)
                    .setLargeIcon(MyUtility.drawableToBitmap(appIcon))
                    .setSmallIcon(com.obvalix.statusmaster.R.drawable.notification_icon_small)
                    .setContentText(getString(R.string.app_name))
                    .setTicker(message)
                    .setDefaults(sound)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setTicker(message)
                    .setVibrate(pattern);

            notification = notificationBuilder.build();
            // Replaces the builder's flags with auto-cancel plus alert-once, so updates to an
            // alert already on screen do not sound or vibrate again.
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;

            // A fixed id of 2 makes each new status replace the earlier alert instead of stacking;
            // id 1 belongs to the ongoing notice from onCreate.
            notificationManager.notify(2, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts only paths ending in .jpg or .mp4, case-sensitive, the same test the observers apply
     * to event names.
     */
    private static boolean isStatusFile(File file) {
        if (file.getAbsolutePath().endsWith(".jpg") || file.getAbsolutePath().endsWith(".mp4")) {
            return true;
        } else
            return false;
    }

    /**
     * Replaces any earlier callback; passing null stops foreground refreshes.
     */
    public void setStatusCallback(Refreshable callback) {
        mCallbacks = callback;
    }

    /**
     * Watches for MOVED_TO only, so files written in place in the folder are not reported. The
     * path is the "whatsapp" media root plus the hidden .Statuses folder.
     */
    private void watchWhatsApp() {
        String whatsAppWatchPath = MyUtility.getWhatsAppMediaPath("whatsapp").concat("WhatsApp/Media/.Statuses");

        whatsAppObserver = new FileObserver(whatsAppWatchPath, FileObserver.MOVED_TO) {
            private void handleStatusEvent(String path, String status_path) {
                // Shows a toast with the raw event name for every event, before the extension
                // check.
                MyUtility.showToast(getApplicationContext(), path + "");

                if (path != null && (path.endsWith(".jpg") || path.endsWith(".mp4"))) {
                    try {
                        if (MyUtility.isAppInBackground(getApplicationContext())) {
                            if (("" + MyUtility.getPrefs(getApplicationContext()).getString("sp_status_notification", "")).equals("1")) {
                                notifyNewStatus(status_path, "New Status - Ready for Download.");
                            }
                        } else {
                            // Ask the registered callback to refresh
                            if (mCallbacks != null) {
                                mCallbacks.refresh();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onEvent(int event, String path) {
                // FileObserver calls onEvent on its own thread; posting to the main looper runs
                // handleStatusEvent, with its toasts and callback, on the UI thread.
                new Handler(Looper.getMainLooper()).post(() -> handleStatusEvent(path, whatsAppWatchPath));
            }
        };

        whatsAppObserver.startWatching();
    }

    /**
     * Same flow as watchWhatsApp for the Business status folder, without the toast.
     */
    private void watchWhatsAppBusiness() {
        String whatsAppBusinessWatchPath = MyUtility.getWhatsAppMediaPath("whatsapp_business").concat("WhatsApp Business/Media/.Statuses");

        businessObserver = new FileObserver(whatsAppBusinessWatchPath, FileObserver.MOVED_TO) {
            private void handleStatusEvent(String path, String status_path) {
                if (path != null && (path.endsWith(".jpg") || path.endsWith(".mp4"))) {
                    try {
                        if (MyUtility.isAppInBackground(getApplicationContext())) {
                            if (("" + MyUtility.getPrefs(getApplicationContext()).getString("sp_status_notification", "")).equals("1")) {
                                notifyNewStatus(status_path, "New Status - Ready for Download.");
                            }
                        } else {
                            // Ask the registered callback to refresh
                            if (mCallbacks != null) {
                                mCallbacks.refresh();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onEvent(int event, String path) {
                new Handler(Looper.getMainLooper()).post(() -> handleStatusEvent(path, whatsAppBusinessWatchPath));
            }
        };

        businessObserver.startWatching();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind to get a ServiceBinder, then register their callback on the returned
        // service.
        return binder;
    }

    /**
     * The ongoing notice is posted only when status notifications are enabled; both observers
     * start either way.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (("" + MyUtility.getPrefs(getApplicationContext()).getString("sp_status_notification", "")).equals("1")) {
            String CHANNEL_ONE_ID = "status_master_notification_channel_1";

            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(this);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ONE_ID);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "New Status";
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ONE_ID,
                        name, importance);
                // Configure the channel.
                mChannel.setDescription("New Status");
                mChannel.enableVibration(false);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.setShowBadge(true);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // The channel is silent and does not vibrate, matching the quiet ongoing notice.
                mChannel.setSound(null, null);

                notificationManager.createNotificationChannel(mChannel);

                // On Oreo and later, the service goes foreground under id 1 with the builder as it
                // stands now; the notify call below then posts id 1 again with its full content.
                startForeground(1, notificationBuilder.build());
            }

            // Tapping the ongoing notice opens Settings.
            Intent notificationIntent = new Intent(getApplicationContext(), Settings.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            int flag = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag = PendingIntent.FLAG_IMMUTABLE;
            }

            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, flag);

            Notification notification;
            notificationBuilder
                    .setContentTitle("New Status Notification Enabled")
                    .setContentText("Notify when new status is ready for download.")
                    .setTicker("Notify when new status is ready for download.")
                    .setSmallIcon(com.obvalix.statusmaster.R.drawable.notification_icon_small)
                    .setDefaults(0)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(contentIntent)
                    .setVibrate(new long[]{0})
                    .setChannelId("status_master_notification_channel_1");

            notification = notificationBuilder.build();
            notificationManager.notify(1, notification);
        }
        watchWhatsApp();
        watchWhatsAppBusiness();
    }

    @Override
    public void onDestroy() {
        // Stops both observers so no events arrive after the service is gone.
        if (whatsAppObserver != null) {
            whatsAppObserver.stopWatching();
        }
        if (businessObserver != null) {
            businessObserver.stopWatching();
        }

        // stopForeground(true) also removes the ongoing notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (MyUtility.isServiceRunningInForeground(getApplicationContext(), MyService.class))
                stopForeground(true);
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    /**
     * Local binder that hands bound clients this service instance directly, so it works only
     * within the same process.
     */
    class ServiceBinder extends Binder {
        MyService getService() {
            return MyService.this;
        }
    }
}
