package com.obvalix.statusdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.android.externalstorage.ExternalStorageProvider;
import com.obvalix.statusmaster.R;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

/** What the tests share: the device's part (storage provider, permissions) and waiting for real threads. */
public final class TestSupport {
    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's own preferences file (MyUtility.getPrefs). */
    public static SharedPreferences prefs() {
        return app().getSharedPreferences("sp", Context.MODE_PRIVATE);
    }

    /** Runs the main looper, with real time for the network and worker threads, until cond holds. */
    public static void idleUntil(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** As idleUntil, but one task of the main looper at a time and with app time held: nothing runs past cond. */
    public static void stepUntil(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Lets app time and real time pass (delayed posts, network replies). */
    public static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * From now on, an insert notice that names no row (one past the end) fails where it is sent: the list's own, and
     * those of the related-items list in each of its rows.
     */
    public static void insertsInRange(RecyclerView list) {
        insertsInRange(list.getAdapter());
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View row) {
                RecyclerView related = row.findViewById(R.id.recyclerViewRelated);
                if (related != null) insertsInRange(related.getAdapter());
            }

            @Override
            public void onChildViewDetachedFromWindow(View row) {
            }
        });
    }

    private static void insertsInRange(RecyclerView.Adapter<?> adapter) {
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                if (start + count > adapter.getItemCount()) {
                    throw new AssertionError("rows " + start + ".." + (start + count - 1) + " inserted of " + adapter.getItemCount());
                }
            }
        });
    }

    /** The screen's reload panel shows and its pull-to-refresh spinner has stopped: a failed load, as the screen tells it. */
    public static boolean showsReload(View screen) {
        return screen.findViewById(R.id.linearLayoutReload).getVisibility() == View.VISIBLE
                && !((SwipeRefreshLayout) screen.findViewById(R.id.swipeRefreshLayout)).isRefreshing();
    }

    /** Volley's live network threads (each request queue starts four). */
    public static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().equals("com.android.volley.NetworkDispatcher")).count();
    }

    /** A process that a notification started: no MainActivity has been created in it. */
    public static void noMainActivity() throws ReflectiveOperationException {
        Field ref = MainActivity.class.getDeclaredField("activityRef");
        ref.setAccessible(true);
        ref.set(null, null);
    }

    /** A pull-to-refresh gesture: the layout's listener, as the gesture calls it. */
    public static void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * The device: its primary storage volume with Pictures on it (as on a phone), its shared-storage documents
     * provider and the storage permissions a user allows; and what the JVM keeps from an earlier test.
     */
    public static void device() {
        File root = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        shadowOf(app().getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", root, "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        try {
            forgetEarlierTests();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Robolectric.setupContentProvider(ExternalStorageProvider.class, "com.android.externalstorage.documents");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void forgetEarlierTests() throws ReflectiveOperationException {
        // FileProvider keeps the roots of its first use in the JVM; each test has its own storage directory
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // the animation clock keeps the last time of the previous test (its clock ran on): reset it, or scrolls freeze
        Field clocks = AnimationUtils.class.getDeclaredField("sAnimationState");
        clocks.setAccessible(true);
        Object clock = ((ThreadLocal<?>) clocks.get(null)).get();
        Field last = clock.getClass().getDeclaredField("lastReportedTimeMillis");
        last.setAccessible(true);
        last.setLong(clock, 0);
    }

    /** An app installed on the device (WhatsApp, ...), as the code's package checks see it. */
    public static void install(String pkg) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        shadowOf(app().getPackageManager()).installPackage(p);
    }

    /** The app's process as the activity manager reports it: in the foreground, or cached in the background. */
    public static void appInFront(boolean front) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), Process.myPid(), new String[] {app().getPackageName()});
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    /** WhatsApp's status folder on the device's storage. */
    public static File statusFolder() {
        File f = new File(Environment.getExternalStorageDirectory(), "Android/media/com.whatsapp/WhatsApp/Media/.Statuses");
        f.mkdirs();
        return f;
    }
}
