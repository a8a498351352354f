/*
 * Builds the widget's list rows from stored notifications. onDataSetChanged reloads the whole list
 * from the database. getCount and getViewAt then read that cached list, each row showing a title
 * and a body.
 */
package id.my.knetwork;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

/**
 * NotificationRemoteViewsFactory.java — Factory untuk item widget notifikasi.
 */
class NotificationRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    /**
     * Starts empty, so getCount returns 0 until the first reload.
     */
    private List<NotificationEntity> notifList = new ArrayList<>();

    public NotificationRemoteViewsFactory(Context ctx) { this.context = ctx; }

    @Override public void onCreate() {}

    @Override
    public void onDataSetChanged() {
        // Refresh dari database
        notifList = AppDatabase.getInstance(context).notificationDao().getAll();
    }

    @Override public void onDestroy() { notifList.clear(); }
    @Override public int  getCount()  { return notifList.size(); }

    @Override
    public RemoteViews getViewAt(int pos) {
        // Covers a position past the end of the list; returning null lets the host fall back to
        // its default loading view.
        if (pos >= notifList.size()) return null;
        NotificationEntity n = notifList.get(pos);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_item);
        rv.setTextViewText(R.id.item_title, n.title);
        rv.setTextViewText(R.id.item_body,  n.body);

        // Intent kosong untuk klik item
        Intent fillIn = new Intent();
        // The empty fill-in intent is merged into whatever click template the widget host set for
        // the list.
        rv.setOnClickFillInIntent(R.id.item_title, fillIn);
        rv.setOnClickFillInIntent(R.id.item_body,  fillIn);
        return rv;
    }

    @Override public RemoteViews getLoadingView() { return null; }
    @Override public int  getViewTypeCount()       { return 1; }
    @Override public long getItemId(int pos)       { return pos; }
    @Override public boolean hasStableIds()        { return true; }
}
