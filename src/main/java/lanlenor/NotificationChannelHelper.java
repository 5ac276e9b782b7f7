/*
 * Supplies the notification channel with id and name WebApp at low importance, and tags
 * notification builders with that same id so they post to it.
 */
package lanlenor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

public abstract class NotificationChannelHelper {

    public static void applyChannel(Notification.Builder builder) {
        builder.setChannelId("WebApp");
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel("WebApp", "WebApp", NotificationManager.IMPORTANCE_LOW);
    }

}
