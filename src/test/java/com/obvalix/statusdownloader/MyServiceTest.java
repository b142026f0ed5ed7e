/*
 * Checks MyService, the watcher for new statuses, with the status notification pref on and storage
 * access granted. The test registers the service's binder, opens MainActivity, which must start
 * the service, and then creates it, which brings it into the foreground with a notification. Files
 * moved into the status folder are reported by calling the observer directly. With the app in
 * front, a new photo only grows the photo list; in the background, a new image posts an alert and
 * raises sp_notification_count, while a text file is not counted. Resuming Status clears the count
 * and all notifications.
 */
package com.obvalix.statusdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.os.Environment;
import android.os.FileObserver;
import androidx.recyclerview.widget.RecyclerView;
import com.obvalix.statusmaster.R;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** MyService: the new-status watcher, started with the switch on. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    @Before
    public void setUp() throws Exception {
        StatusFixture.setUp();
        StatusFixture.granted();
        // With "1" stored, opening MainActivity starts MyService, as the test asserts.
        TestSupport.prefs().edit().putString("sp_status_notification", "1").apply();
    }

    /**
     * WhatsApp saving a status: written elsewhere, then moved into .Statuses. Robolectric's FileObserver reports
     * only CREATE, MODIFY and DELETE, so the kernel's MOVED_TO event is handed to the watcher here.
     */
    private static void arrives(String name) throws Exception {
        File written = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(written)) {
            out.write(StatusFixture.JPG);
        }
        Files.move(written.toPath(), new File(TestSupport.statusFolder(), name).toPath());
        // whatsAppObserver is a static field, so it must already exist; the test calls
        // service.create() before the first arrives().
        MyService.whatsAppObserver.onEvent(FileObserver.MOVED_TO, name);
    }

    @Test
    public void newStatusRefreshesInFrontAndNotifiesInTheBackground() throws Exception {
        ServiceController<MyService> service = Robolectric.buildService(MyService.class);
        // Registers the service's binder, so binding to MyService from the app is connected to
        // this controller's instance.
        shadowOf(TestSupport.app()).setComponentNameAndServiceForBindService(
                new ComponentName(TestSupport.app(), MyService.class), service.get().onBind(null));
        MainActivity main = StatusFixture.main();
        assertEquals(MyService.class.getName(), shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());
        service.create();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        NotificationManager notifications = TestSupport.app().getSystemService(NotificationManager.class);
        // Notification id 1 is the foreground notice; id 2 is the new-status alert checked later.
        assertEquals("New Status Notification Enabled", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));

        Status status = StatusFixture.status(main);
        RecyclerView photos = ((PhotoFragment) PhotoFragment.getInstance().get()).getView().findViewById(R.id.recyclerView);
        // Nine photo rows before any arrival; an arrival while in front makes ten and must post
        // nothing at id 2.
        TestSupport.idleUntil(() -> photos.getAdapter().getItemCount() == 9, 30000);
        TestSupport.appInFront(true);
        arrives("s12.jpg");
        TestSupport.idleUntil(() -> photos.getAdapter().getItemCount() == 10, 30000);
        assertNull(shadowOf(notifications).getNotification(2));

        TestSupport.appInFront(false);
        // note.txt must not count, so only s13.jpg raises the count to "1".
        arrives("note.txt");
        arrives("s13.jpg");
        TestSupport.idleUntil(() -> shadowOf(notifications).getNotification(2) != null, 30000);
        // The title starts with the count and a tab: one new status gives "1\tNew Status - Ready
        // for Download.".
        assertEquals("1\tNew Status - Ready for Download.", shadowOf(notifications).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1", TestSupport.prefs().getString("sp_notification_count", ""));
        // back in the app, the Status screen clears the count and the alerts
        status.onResume();
        assertEquals("0", TestSupport.prefs().getString("sp_notification_count", ""));
        assertEquals(Collections.emptyList(), shadowOf(notifications).getAllNotifications());
    }
}
