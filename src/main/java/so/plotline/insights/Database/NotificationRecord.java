package so.plotline.insights.Database;

/**
 * Plain holder. priority and timestamp are boxed so they can be null.
 */
public class NotificationRecord {
    public NotificationRecord() {
    }

    public String notificationId;

    public Integer priority;

    public Long timestamp;
}
