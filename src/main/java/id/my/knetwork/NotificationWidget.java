/*
 * Builds each placed widget's list, whose rows come from WidgetService, and tells every placed
 * widget to reload that list when stored notifications change.
 */
package id.my.knetwork;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * NotificationWidget.java — home-screen widget listing the saved notifications through
 * WidgetService.
 */
public class NotificationWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Every placed instance gets the same layout; empty_view shows while the adapter has no
        // rows.
        for (int id : ids) {
            RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.notification_widget);
            views.setRemoteAdapter(R.id.widget_list, new Intent(ctx, WidgetService.class));
            views.setEmptyView(R.id.widget_list, R.id.empty_view);
            mgr.updateAppWidget(id, views);
        }
    }

    // Dipanggil setelah notif disimpan: the list reloads from AppDatabase.
    public static void updateWidget(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, NotificationWidget.class));
        // Only the list's data is refreshed, which makes each factory behind widget_list run
        // onDataSetChanged again.
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
    }
}
