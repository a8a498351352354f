package id.my.knetwork;

public class NotificationEntity {
    /**
     * The constructor never sets this, so it stays 0.
     */
    public int id;

    public String title;
    public String body;
    public String type;
    public long   timestamp;

    /**
     * timestamp holds epoch milliseconds taken when the notification is saved.
     */
    public NotificationEntity(String title, String body, String type, long timestamp) {
        this.title     = title;
        this.body      = body;
        this.type      = type;
        this.timestamp = timestamp;
    }
}
