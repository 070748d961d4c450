package so.plotline.insights.Database;

/**
 * One row of stored_events: an event waiting for batch upload. An eventId of 0 lets the database
 * assign the id.
 */
public class EventRecord {
    public int eventId;

    public String eventName;

    public String eventProperties;

    public Long timestamp;
}
