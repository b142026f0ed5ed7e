package com.obvalix.statusdownloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.obvalix.statusmaster.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The status jobs' phone: WhatsApp with its .Statuses files, the app's seeded prefs, the SAF grant. */
final class StatusFixture {
    static final String WHATSAPP = "primary:Android/media/com.whatsapp/WhatsApp/Media/.Statuses";
    static final byte[] JPG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 4, 'J', 'F', (byte) 0xFF, (byte) 0xD9};
    static final byte[] MP4 = {0, 0, 0, 12, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'};

    private StatusFixture() {
    }

    /**
     * An API 35 phone (its primary volume, Pictures on the shared storage, WRITE_EXTERNAL_STORAGE not grantable),
     * WhatsApp installed with 12 statuses s0..s11 (s11 newest; s0, s4, s8 are videos), prefs as SplashScreen leaves them.
     */
    static void setUp() throws Exception {
        TestSupport.device();
        File root = Environment.getExternalStorageDirectory();
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.install("com.whatsapp");
        statuses(TestSupport.statusFolder(), 12);
        File download = new File(root, "Pictures/Status Master");
        download.mkdirs();
        TestSupport.prefs().edit().putString("sp_language", "0").putString("sp_sort", "Newest")
                .putString("sp_whatsapp_message_close", "0").putString("sp_whatsapp_message_path_close", "0")
                .putString("sp_notification_count", "0").putString("sp_fcm_updates", "0")
                .putString("sp_status_notification", "0").putString("sp_auto_check_update", "0")
                .putString("sp_download_path", download.getPath()).apply();
    }

    /** n statuses s0..s(n-1), a minute apart; every 4th one a video. */
    static void statuses(File dir, int n) throws IOException {
        dir.mkdirs();
        for (int i = 0; i < n; i++) {
            File f = new File(dir, "s" + i + (i % 4 == 0 ? ".mp4" : ".jpg"));
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(i % 4 == 0 ? MP4 : JPG);
            }
            f.setLastModified(1_700_000_000_000L + i * 60_000L);
        }
    }

    static Uri tree(String documentId) {
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId);
    }

    /** What the folder picker's OK leaves behind: the persisted tree grant and sp_whatsApp_path. */
    static void granted() {
        TestSupport.app().getContentResolver().takePersistableUriPermission(tree(WHATSAPP),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        TestSupport.prefs().edit().putString("sp_whatsApp_path", tree(WHATSAPP).toString()).apply();
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static RecyclerView strip(MainActivity main) throws InterruptedException {
        RecyclerView strip = main.findViewById(R.id.recyclerViewStatus);
        TestSupport.idleUntil(() -> strip.getAdapter().getItemCount() == 10, 30000);
        return strip;
    }

    /** The Status screen, opened by the strip's 10th tile. */
    static Status status(MainActivity main) throws InterruptedException {
        item(strip(main), 9).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Status.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(Status.class, open).setup().get();
    }

    /** The Video tab's list, once chosen and loaded (3 videos). */
    static RecyclerView videoTab(Status status) throws InterruptedException {
        ((TabLayout) status.findViewById(R.id.tabLayout)).getTabAt(1).view.performClick();
        TestSupport.idleUntil(() -> videos(status) != null && videos(status).getAdapter().getItemCount() == 3, 30000);
        return videos(status);
    }

    private static RecyclerView videos(Status status) {
        VideoFragment tab = (VideoFragment) VideoFragment.getFragmentRef().get();
        return tab.getActivity() == status ? tab.getView().findViewById(R.id.recyclerView) : null;
    }

    /** The list's item view at pos, scrolled into sight. */
    static View item(RecyclerView list, int pos) {
        list.scrollToPosition(pos);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** A finger on the item at pos, held for holdMs (a tap, or a long press past 500 ms). */
    static void touch(RecyclerView list, int pos, long holdMs) {
        View v = item(list, pos);
        float x = v.getX() + v.getWidth() / 2f;
        float y = v.getY() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(holdMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** What a receiver reads from the uri. */
    static byte[] read(Uri uri) throws IOException {
        try (InputStream in = TestSupport.app().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }
}
