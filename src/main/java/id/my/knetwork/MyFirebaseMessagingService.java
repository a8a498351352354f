/*
 * Turns incoming push messages into on-screen notifications and saved rows, and registers new push
 * tokens with a server. onMessageReceived takes title, body and channel from the notification
 * payload, lets data fields override the type and fill a blank title or body, and shows the
 * notification through NotificationHelper. It then inserts the row on a background thread and
 * refreshes the widget. sendTokenToServer posts the token and the device's Android ID as JSON on
 * its own thread.
 */
package id.my.knetwork;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * MyFirebaseMessagingService.java — FCM service dengan:
 * - Routing notifikasi ke channel berdasarkan tipe
 * - Penyimpanan notifikasi ke database (untuk widget)
 * - Upload token FCM ke server
 * - Update widget setelah notif disimpan
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM";
    /**
     * Read once when the class loads; the built-in address is used unless the system property is
     * set.
     */
    private static final String REGISTER_URL = System.getProperty("knetwork.register_url",
        "https://notify-host.example/login/modules/fcm/register_token.php");

    // ── Token baru → kirim ke server ────────────────────────────────────────
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "New FCM token received");
        // Returns at once, because the POST runs on a separate thread.
        sendTokenToServer(this, token);
    }

    // ── Pesan masuk ──────────────────────────────────────────────────────────
    @Override
    public void onMessageReceived(RemoteMessage msg) {
        super.onMessageReceived(msg);

        String title  = "";
        String body   = "";
        // A message with neither a channel id nor a data type ends up on the "default" channel.
        String type   = "default";
        String module = "";

        // Payload notifikasi
        if (msg.getNotification() != null) {
            title = msg.getNotification().getTitle() != null
                  ? msg.getNotification().getTitle() : "";
            body  = msg.getNotification().getBody() != null
                  ? msg.getNotification().getBody() : "";
            // The payload's channel id is used as given; only the data "type" field goes through
            // typeToChannel.
            if (msg.getNotification().getChannelId() != null)
                type = msg.getNotification().getChannelId();
        }

        Map<String, String> data = msg.getData();
        if (!data.isEmpty()) {
            // A data type always replaces the payload channel id, e.g. channel id "x" plus data
            // type "agenda" yields "ch_agenda", and an unknown type yields "default".
            if (data.containsKey("type"))   type   = typeToChannel(data.get("type"));
            if (data.containsKey("module")) module = data.get("module");
            // Data title and body only fill fields the notification payload left empty, so a
            // non-empty payload title wins.
            if (title.isEmpty()  && data.containsKey("title"))
                title = data.get("title");
            if (body.isEmpty()   && data.containsKey("body"))
                body = data.get("body");
        }

        // With no title from either source, nothing is shown or saved; an empty body alone does
        // not stop the message.
        if (title.isEmpty()) return;

        // Tampilkan notifikasi
        NotificationHelper.show(this, title, body, type, module);

        // Simpan ke database (untuk widget)
        saveToDatabase(title, body, type);
    }

    // ── Simpan ke database ───────────────────────────────────────────────────
    private void saveToDatabase(String title, String body, String type) {
        // Runs off the calling thread. The widget refresh comes after the insert so that the
        // widget reloads a list that already has the new row. Failures are only logged, and the
        // notification already shown stays.
        new Thread(() -> {
            try {
                // The timestamp is the time of saving on this device, not when the message was
                // sent.
                NotificationEntity notif = new NotificationEntity(
                    title, body, type, System.currentTimeMillis());
                AppDatabase.getInstance(this).notificationDao().insert(notif);
                // Perbarui widget
                NotificationWidget.updateWidget(this);
            } catch (Exception e) {
                Log.e(TAG, "Gagal simpan notif: " + e.getMessage());
            }
        }).start();
    }

    // ── Konversi type → channel ID ────────────────────────────────────────────
    private String typeToChannel(String type) {
        // Known types map to their channel, e.g. "billing" gives "ch_billing"; a missing or unknown
        // type falls back to "default".
        if (type == null) return "default";
        switch (type) {
            case "offline":   return "ch_offline";
            case "agenda":    return "ch_agenda";
            case "nota_notif":return "ch_notif";
            case "billing":   return "ch_billing";
            default:          return "default";
        }
    }

    // ── Kirim token ke server ─────────────────────────────────────────────────
    public static void sendTokenToServer(final Context context, final String token) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // Gives a body such as {"token":"abc","device_id":"123"}.
                String json = "{\"token\":\"" + token +
                              "\",\"device_id\":\"" + androidId + "\"}";

                byte[] postData = json.getBytes(StandardCharsets.UTF_8);

                URL url = new URL(REGISTER_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // Both waits are capped at 10 seconds, which bounds how long the background thread
                // can hang.
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(10_000);

                // Closing the stream finishes sending the body before the response code is read.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postData);
                }

                // The code is only logged; a failed registration is not retried.
                int code = conn.getResponseCode();
                Log.d(TAG, "Token register response: " + code);

            } catch (Exception e) {
                Log.e(TAG, "Failed to register token: " + e.getMessage());
            } finally {
                // conn stays null if an exception comes before openConnection, so the connection
                // is released only when it was opened.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    // ── Kirim token secara manual (wrapper) ───────────────────────────────────
    public void sendTokenToServerManual(Context ctx, String token) {
        // Uses the given context rather than this service.
        sendTokenToServer(ctx, token);
    }
}
