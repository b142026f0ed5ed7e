/*
 * Builds a NotificationChannel from an id, display name and importance, without registering it
 * anywhere.
 */
package app.quotes;

import android.app.NotificationChannel;

public abstract class NotificationHelperKt {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
