/*
 * Notification storage; the service inserts rows, the widget factory reads them all.
 */
package id.my.knetwork;

import java.util.List;

public interface NotificationDao {
    void deleteAll();
    List<NotificationEntity> getAll();
    void insert(NotificationEntity notif);
}
