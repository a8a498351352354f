package id.my.knetwork;

public class NotificationEntity {
    /**
     * The constructor never sets this: the database assigns it, and it stays 0 until read back.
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
