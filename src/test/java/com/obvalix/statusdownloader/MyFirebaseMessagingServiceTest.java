/*
 * Feeds data messages to MyFirebaseMessagingService and checks what each kind of message produces.
 * A fact or quote message posts one notification with a big picture, fills the bell on
 * MainActivity and sets a prefs flag, and its tap intent opens the matching details screen. An
 * update message is stored, posts a notification and is shown once as a dialog on MainActivity; an
 * ad message sets the stored ad network. The helpers build the message intent from key/value
 * pairs, read the shadow notification manager and report which drawable resource the bell shows.
 */
package com.obvalix.statusdownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;
import com.obvalix.statusmaster.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /** Delivers a data message as the messaging service gets it (onMessageReceived on a worker thread). */
    static void deliver(String... keyValues) {
        // Arguments are read in pairs: keyValues[i] is the extra name and keyValues[i + 1] its
        // value. An odd count throws ArrayIndexOutOfBoundsException on the last key.
        Intent message = new Intent(TestSupport.app(), MyFirebaseMessagingService.class);
        for (int i = 0; i < keyValues.length; i += 2) {
            message.putExtra(keyValues[i], keyValues[i + 1]);
        }
        // create() then startCommand(0, 1) delivers the intent to the service with flags 0 and
        // start id 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static int bell(MainActivity main) {
        ImageView bell = main.findViewById(R.id.imageViewNotifications);
        // getCreatedFromResId returns the resource id the drawable was loaded from, so tests
        // compare against R.mipmap.notification or notification_filled rather than pixels.
        return shadowOf(bell.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void factMessageNotifiesFillsBellAndOpensFact() throws Exception {
        AppStart.seed();
        MainActivity main = AppStart.main();
        // Before any message the bell shows the plain icon, so the later filled icon proves the
        // message changed it.
        assertEquals(R.mipmap.notification, bell(main));
        deliver("title", "fact_notifications", "heading", "Fact of the day", "fact_id", "3", "fact", "An octopus has three hearts.",
                "tags", "Animals,Science", "image", "fact3.jpg", "views", "1", "likes", "0", "like_unlike", "0", "title_hindi", "x");
        // The notification and the bell are polled together, with a 60 s ceiling.
        TestSupport.idleUntil(() -> notifications().size() == 1 && bell(main) == R.mipmap.notification_filled, 60000);
        // "1" in sp_fcm_facts marks an unseen fact; leaving FactDetails with back sets it to "0",
        // as checked below.
        assertEquals("1", TestSupport.prefs().getString("sp_fcm_facts", ""));
        TestSupport.settle(200);
        assertFalse(main.getWindow().getDecorView().isLayoutRequested()); // the bell changed on the main thread
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("An octopus has three hearts.", n.extras.getString(Notification.EXTRA_TEXT));
        // EXTRA_PICTURE is filled by a big-picture style, so the image named in the message was
        // loaded and attached.
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));

        // getSavedIntent returns the Intent wrapped in the PendingIntent, which is what a tap on
        // the notification would start.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        ActivityController<FactDetails> details = Robolectric.buildActivity(FactDetails.class, tap).setup();
        // The title comes from the first tag: "Animals,Science" gives "Animals Fact".
        assertEquals("Animals Fact", ((TextView) details.get().findViewById(R.id.textViewAppTitle)).getText().toString());
        TextView title = details.get().findViewById(R.id.textViewTitle);
        TestSupport.idleUntil(() -> title.getText().toString().equals("An octopus has three hearts."), 60000);
        details.get().onBackPressed();
        assertEquals("0", TestSupport.prefs().getString("sp_fcm_facts", ""));
        // Opened from a notification, back leads on to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(details.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quoteMessageInHindiNotifiesAndOpensQuote() throws Exception {
        AppStart.seed();
        // With language "1", the notification text and the details title must both come from
        // title_hindi instead of quote.
        TestSupport.prefs().edit().putString("sp_language", "1").apply();
        MainActivity main = AppStart.main();
        deliver("title", "quote_notifications", "heading", "Quote of the day", "quote_id", "4", "author_id", "1",
                "quote", "Love grows when it is shared.", "tags", "Love,Happiness", "image", "quote4.jpg", "views", "1",
                "likes", "0", "author_name", "Asha Verma", "author_image", "author1.jpg", "like_unlike", "0", "title_hindi", "प्रेम बाँटने से बढ़ता है।");
        TestSupport.idleUntil(() -> notifications().size() == 1 && bell(main) == R.mipmap.notification_filled, 60000);
        assertEquals("1", TestSupport.prefs().getString("sp_fcm_quotes", ""));
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("प्रेम बाँटने से बढ़ता है।", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        // A quote notification also sets a large icon, besides the big picture.
        assertNotNull(n.getLargeIcon());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(QuoteDetails.class.getName(), tap.getComponent().getClassName());
        QuoteDetails details = Robolectric.buildActivity(QuoteDetails.class, tap).setup().get();
        // The title is built from author_name: "Asha Verma" gives "Asha Verma Quote".
        assertEquals("Asha Verma Quote", ((TextView) details.findViewById(R.id.textViewAppTitle)).getText().toString());
        TextView title = details.findViewById(R.id.textViewTitle);
        TestSupport.idleUntil(() -> title.getText().toString().equals("प्रेम बाँटने से बढ़ता है।"), 60000);
    }

    @Test
    public void updateMessageShowsDialogOnceAndAdMessageIsStored() throws Exception {
        AppStart.seed();
        // The stored message holds a jsonResult array; its version "2.0" is what the dialog shows
        // as "(v2.0)".
        String message = "{\"jsonResult\":[{\"version\":\"2.0\",\"description\":\"New facts;Fixes\"}]}";
        deliver("title", "update_notifications", "heading", "Update", "version", "2.0", "description", "New facts", "message", message);
        TestSupport.idleUntil(() -> notifications().size() == 1, 60000);
        assertEquals(message, TestSupport.prefs().getString("sp_fcm_updates", ""));
        // getNotification(1) looks the update notice up by id 1; its tap starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent().getComponent().getClassName());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.textViewVersionName);
        assertEquals("(v2.0)", version.getText().toString());
        // Showing the dialog resets sp_fcm_updates to "0", so the pause/resume below must not show
        // it again.
        assertEquals("0", TestSupport.prefs().getString("sp_fcm_updates", ""));
        ShadowDialog.reset();
        main.pause().resume();
        assertNull(ShadowDialog.getLatestDialog());

        // the installed version: no notice
        deliver("title", "update_notifications", "heading", "Update", "version", "1.0", "description", "x", "message", message);
        // The ad message has no heading; its message value becomes sp_ad_network. The checks that
        // follow show the earlier update posted nothing and left the flag at "0".
        deliver("title", "ad_notifications", "message", "Custom");
        TestSupport.idleUntil(() -> TestSupport.prefs().getString("sp_ad_network", "").equals("Custom"), 60000);
        TestSupport.settle(500);
        assertEquals(1, notifications().size());
        assertEquals("0", TestSupport.prefs().getString("sp_fcm_updates", ""));
    }
}
