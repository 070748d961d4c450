package so.plotline.insights.Database;

/**
 * Plain holder. slideIndex and timestamp are boxed so they can be null.
 */
public class NotificationRecord {
    public NotificationRecord() {
    }

    public String storyId;

    public Integer slideIndex;

    public Long timestamp;
}
