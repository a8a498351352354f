/*
 * Drives MyFirebaseMessagingService under Robolectric with hand-built FCM bundles and checks what
 * it produces: notifications with their channel and module extra, rows in AppDatabase, widget rows
 * through WidgetService, and a token upload to a local HTTP server. Each test starts from an empty
 * table and a fresh service. receive waits for the threads a message starts, so results can be
 * checked right after it returns.
 */
package id.my.knetwork;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** The service's jobs as FCM and a launcher drive them: push message, widget and token upload. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * One entry per request to the local endpoint: method, Content-Type and body text. It is
     * shared across tests, so the token test clears it first.
     */
    private static final BlockingQueue<String[]> registrations = new LinkedBlockingQueue<>();
    private static HttpServer server;

    private Context ctx;
    private MyFirebaseMessagingService service;

    // The service reads its setting once, so the local server must stand before the class loads.
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/register_token.php", ex -> {
            registrations.add(new String[] {ex.getRequestMethod(),
                ex.getRequestHeaders().getFirst("Content-Type"),
                new String(ex.getRequestBody().readAllBytes(), UTF_8)});
            // Length -1 means the response has no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        System.setProperty("knetwork.register_url",
            "http://127.0.0.1:" + server.getAddress().getPort() + "/register_token.php");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The database is a process-wide singleton, so rows from earlier tests are removed before
        // any counts are checked.
        AppDatabase.getInstance(ctx).notificationDao().deleteAll();
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    @Test
    public void dataMessageIsShownOnItsChannelAndSaved() throws Exception {
        // Data-only message: with no gcm.n keys, title, body, type and module come from the data
        // entries alone; type billing is expected on channel ch_billing.
        receive(null, null, null, "billing", "Tagihan", "Jatuh tempo besok", "keuangan");

        Notification n = shown("Tagihan");
        assertEquals("ch_billing", n.getChannelId());
        assertEquals("Jatuh tempo besok", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("keuangan", n.extras.getString("module"));
        List<NotificationEntity> saved = AppDatabase.getInstance(ctx).notificationDao().getAll();
        assertEquals(1, saved.size());
        assertEquals("Tagihan", saved.get(0).title);
        assertEquals("Jatuh tempo besok", saved.get(0).body);
        assertEquals("ch_billing", saved.get(0).type);
    }

    @Test
    public void routingRules() throws Exception {
        // With no type, the channel id sent in the notification is used.
        receive("Rapat", "Jam 9", "ch_custom", null, null, null, null);
        assertEquals("ch_custom", shown("Rapat").getChannelId());

        // A known type wins over the channel id sent in the notification.
        receive("Agenda", "Besok", "ch_custom", "agenda", null, null, null);
        assertEquals("ch_agenda", shown("Agenda").getChannelId());

        // An unknown type with no channel id falls back to default.
        receive("Lain", "Isi", null, "unknown", null, null, null);
        assertEquals("default", shown("Lain").getChannelId());

        // A notification title with no notification body takes its text from the data body.
        receive("Judul", null, null, null, "Judul data", "Isi data", null);
        assertEquals("Isi data", shown("Judul").extras.getString(Notification.EXTRA_TEXT));

        // No notification title: five messages were received, yet four are shown and four saved,
        // so this one is neither posted nor stored.
        receive(null, "Tanpa judul", null, "agenda", null, "Isi", null);
        assertEquals(4, shadowOf(notificationManager()).getAllNotifications().size());
        assertEquals(4, AppDatabase.getInstance(ctx).notificationDao().getAll().size());
    }

    @Test
    public void widgetListsSavedMessagesNewestFirst() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        // Views are applied inside an AppWidgetHostView, as a launcher does.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        View widget = widgets.getViewFor(
            widgets.createWidget(NotificationWidget.class, R.layout.notification_widget));
        AbsListView list = widget.findViewById(R.id.widget_list);
        // The empty view and adapter come from NotificationWidget.onUpdate, applied through the
        // host view.
        assertEquals(widget.findViewById(R.id.empty_view), list.getEmptyView());
        // The adapter is read from AbsListView's private field, which gives the same intent a
        // launcher would bind.
        Intent bound = ((RemoteViewsAdapter) ReflectionHelpers.getField(list, "mRemoteAdapter"))
            .getRemoteViewsServiceIntent();
        assertEquals(WidgetService.class.getName(), bound.getComponent().getClassName());

        receive(null, null, null, "agenda", "Pertama", "Satu", null);
        // Saved after the first, so even with an equal timestamp its higher id puts it at position
        // 0.
        receive(null, null, null, "offline", "Kedua", "Dua", null);

        RemoteViewsService.RemoteViewsFactory factory = Robolectric
            .buildService(WidgetService.class, bound).create().get().onGetViewFactory(bound);
        factory.onCreate();
        // Rows load in onDataSetChanged, so getCount is only read after it.
        factory.onDataSetChanged();
        assertEquals(2, factory.getCount());
        assertEquals("Kedua", text(factory, 0, R.id.item_title));
        assertEquals("Dua", text(factory, 0, R.id.item_body));
        assertEquals("Pertama", text(factory, 1, R.id.item_title));
        assertEquals("Satu", text(factory, 1, R.id.item_body));
    }

    @Test
    public void newTokenIsPostedAsJson() throws Exception {
        // device_id in the upload comes from ANDROID_ID, fixed here so the JSON body can be
        // matched exactly.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        registrations.clear();

        service.onNewToken("tok-123");

        // Waits up to 15 seconds for the request to arrive; on timeout poll gives null and the
        // next line throws.
        String[] post = registrations.poll(15, TimeUnit.SECONDS);
        assertEquals("POST", post[0]);
        assertEquals("application/json", post[1]);
        // Key order and spacing must match exactly, since the body is compared as a whole string.
        assertEquals("{\"token\":\"tok-123\",\"device_id\":\"dev42\"}", post[2]);
    }

    /** Hands the service the bundle that FCM delivers, then waits for the threads it starts. */
    private void receive(String title, String body, String channelId, String type,
                         String dataTitle, String dataBody, String module) throws Exception {
        Bundle b = new Bundle();
        // gcm.n.e is put only when some notification field is given, so calls with only data
        // fields build a data-only message.
        if (title != null || body != null || channelId != null) b.putString("gcm.n.e", "1");
        if (title != null) b.putString("gcm.n.title", title);
        if (body != null) b.putString("gcm.n.body", body);
        if (channelId != null) b.putString("gcm.n.android_channel_id", channelId);
        // Data entries sit at the top level of the bundle, beside the gcm.n keys.
        if (type != null) b.putString("type", type);
        if (dataTitle != null) b.putString("title", dataTitle);
        if (dataBody != null) b.putString("body", dataBody);
        if (module != null) b.putString("module", module);
        // Threads alive before delivery are excluded; each new one gets up to 15 seconds to
        // finish.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        service.onMessageReceived(new RemoteMessage(b));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t)) t.join(15_000);
        }
    }

    private NotificationManager notificationManager() {
        return ctx.getSystemService(NotificationManager.class);
    }

    private Notification shown(String title) {
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            // Matched by title, so each test uses distinct titles; the first match wins.
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        throw new AssertionError("not shown: " + title);
    }

    private String text(RemoteViewsService.RemoteViewsFactory factory, int pos, int viewId) {
        // Inflates the row's RemoteViews into a real view to read its text.
        return ((TextView) factory.getViewAt(pos).apply(ctx, null).findViewById(viewId))
            .getText().toString();
    }
}
