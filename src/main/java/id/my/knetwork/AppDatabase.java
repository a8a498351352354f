/*
 * Keeps received notifications in one SQLite table and hands them out through a single
 * NotificationDao whose methods open this helper's readable or writable database on each call.
 * getInstance builds one shared helper per process, so every caller works on the same database
 * file and the same dao. Rows come back newest first by timestamp, with the higher id first when
 * timestamps are equal.
 */
package id.my.knetwork;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * AppDatabase.java — SQLite store of received notifications: written by the FCM service, read by
 * the widget.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "knetwork.db";
    private static final String TABLE   = "notifications";

    /**
     * Shared helper, set once by getInstance under the class lock.
     */
    private static AppDatabase instance;

    /**
     * Implements the dao over this helper, so its queries run on this instance's database.
     */
    private final NotificationDao dao = new NotificationDao() {
        @Override
        public void deleteAll() {
            getWritableDatabase().delete(TABLE, null, null);
        }

        @Override
        public List<NotificationEntity> getAll() {
            List<NotificationEntity> list = new ArrayList<>();
            // The projection fixes the cursor indexes read below: 0 id, 1 title, 2 body, 3 type, 4
            // timestamp. When timestamps are equal, the later-inserted row comes first. The cursor
            // closes even if reading throws.
            try (Cursor c = getReadableDatabase().query(TABLE,
                    new String[] {"id", "title", "body", "type", "timestamp"},
                    null, null, null, null, "timestamp DESC, id DESC")) {
                while (c.moveToNext()) {
                    NotificationEntity n = new NotificationEntity(
                        c.getString(1), c.getString(2), c.getString(3), c.getLong(4));
                    // id is not a constructor argument, so it is set after building.
                    n.id = c.getInt(0);
                    list.add(n);
                }
            }
            return list;
        }

        @Override
        public void insert(NotificationEntity notif) {
            ContentValues v = new ContentValues();
            v.put("title", notif.title);
            v.put("body", notif.body);
            v.put("type", notif.type);
            v.put("timestamp", notif.timestamp);
            // No id is put, so SQLite assigns the next one.
            getWritableDatabase().insert(TABLE, null, v);
        }
    };

    private AppDatabase(Context ctx) {
        // Schema version 1; the null factory gives default cursors.
        super(ctx, DB_NAME, null, 1);
    }

    public static synchronized AppDatabase getInstance(Context ctx) {
        // Wraps the application context, so the singleton does not hold on to an Activity or
        // Service; later calls ignore their ctx.
        if (instance == null) instance = new AppDatabase(ctx.getApplicationContext());
        return instance;
    }

    public NotificationDao notificationDao() { return dao; }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. AUTOINCREMENT keeps ids from being
        // reused after deleteAll.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                 + "title TEXT, body TEXT, type TEXT, timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
