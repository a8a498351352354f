package id.my.knetwork;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * NotificationHelper.java — posts a push message on the notification channel chosen by its type.
 */
public final class NotificationHelper {

    // Each message gets its own id, so a new one never replaces an earlier one.
    private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

    private NotificationHelper() {}

    public static void show(Context ctx, String title, String body, String channelId,
                            String module) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Creating a channel that already exists with these values changes nothing.
        nm.createNotificationChannel(new NotificationChannel(
            channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
        Bundle extras = new Bundle();
        extras.putString("module", module);
        Notification n = new Notification.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .addExtras(extras)
            .build();
        nm.notify(nextId.incrementAndGet(), n);
    }
}
