/*
 * Runs the app's messaging path end to end under Robolectric and prints what happened instead of
 * asserting. It places one widget and sets a random device id. It then feeds each JSON line to the
 * service as an FCM bundle and finally passes a token if one is given. After each step it waits
 * for any threads the service started, so the printed log lines, notifications and widget rows
 * reflect finished work.
 */
package id.my.knetwork;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import com.google.firebase.messaging.RemoteMessage;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the host's part (Android, FCM and a launcher) under Robolectric and nothing
 * more. Places one NotificationWidget, hands MyFirebaseMessagingService each message of the file
 * given by -Dmessages (one FCM message a line as JSON: optional "notification" {title, body,
 * channel_id} and optional "data") and the token of -Dtoken, then prints what the user would see.
 *
 * <p>mvn -q test -Dtest=HostExample -Dmessages=FILE [-Dtoken=T] [-Dknetwork.register_url=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        // Makes the shadow apply each update inside a host view, as a launcher does, so the list
        // adapter and empty view are set on the view returned below.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        View widget = widgets.getViewFor(
            widgets.createWidget(NotificationWidget.class, R.layout.notification_widget));
        // A fresh random 16-hex-digit ANDROID_ID per run; the service sends it as device_id with a
        // token.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID,
            String.format("%016x", new SecureRandom().nextLong()));
        MyFirebaseMessagingService service =
            Robolectric.setupService(MyFirebaseMessagingService.class);

        // Snapshot of the threads alive before any message, so every thread started afterwards can
        // be waited for.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            // Blank lines are skipped; any other line must be a JSON object, or fcmBundle throws
            // and the run stops.
            if (!line.isBlank()) service.onMessageReceived(new RemoteMessage(fcmBundle(line)));
            joinNewThreads(before); // one message at a time, as they arrive apart on a device
        }
        // The token goes last, after all messages, and only when -Dtoken is set.
        if (System.getProperty("token") != null) service.onNewToken(System.getProperty("token"));
        joinNewThreads(before);

        // Only entries logged under the tag FCM are printed.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("FCM")) {
            System.out.println("log: " + log.msg);
        }
        for (Notification n :
                shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification [" + n.getChannelId() + "] "
                + n.extras.getString(Notification.EXTRA_TITLE) + ": "
                + n.extras.getString(Notification.EXTRA_TEXT)
                + " (module: " + n.extras.getString("module") + ")");
        }
        // The launcher binds the service that the widget's list names.
        Intent bound = ((RemoteViewsAdapter) ReflectionHelpers.getField(
            widget.findViewById(R.id.widget_list), "mRemoteAdapter")).getRemoteViewsServiceIntent();
        // Builds WidgetService with the exact intent the list holds, then drives its factory as a
        // host does: onCreate, then onDataSetChanged to load rows before counting.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric
            .buildService(WidgetService.class, bound).create().get().onGetViewFactory(bound);
        rows.onCreate();
        rows.onDataSetChanged();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getViewAt(i).apply(ctx, null);
            System.out.println("widget row: " + text(row, R.id.item_title) + " | "
                + text(row, R.id.item_body));
        }
        // With no rows, the placed widget's empty-view text is printed instead.
        if (rows.getCount() == 0) System.out.println("widget: " + text(widget, R.id.empty_view));
    }

    /**
     * Each thread missing from before gets up to 15 seconds. Threads from earlier steps are joined
     * again on later calls, but a finished thread returns at once.
     */
    private static void joinNewThreads(Set<Thread> before) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t)) t.join(15_000);
        }
    }

    /** The bundle that FCM delivers for one message. */
    private static Bundle fcmBundle(String json) throws Exception {
        JSONObject msg = new JSONObject(json);
        Bundle b = new Bundle();
        // Only when a notification object exists are its fields copied under the gcm.n keys that
        // RemoteMessage reads for its notification part.
        JSONObject n = msg.optJSONObject("notification");
        if (n != null) {
            b.putString("gcm.n.e", "1");
            if (n.has("title")) b.putString("gcm.n.title", n.getString("title"));
            if (n.has("body")) b.putString("gcm.n.body", n.getString("body"));
            if (n.has("channel_id")) b.putString("gcm.n.android_channel_id", n.getString("channel_id"));
        }
        JSONObject data = msg.optJSONObject("data");
        if (data != null) {
            // Every data entry becomes a top-level string extra; getString coerces non-string
            // values, so numbers arrive as text.
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                b.putString(key, data.getString(key));
            }
        }
        return b;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
