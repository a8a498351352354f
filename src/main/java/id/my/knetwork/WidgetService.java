/*
 * Gives widget list hosts a factory bound to the application context, not to this service.
 */
package id.my.knetwork;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new NotificationRemoteViewsFactory(getApplicationContext());
    }
}
