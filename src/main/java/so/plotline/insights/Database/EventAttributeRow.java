package so.plotline.insights.Database;

/**
 * One row of the events table: usage stats of an event name. timestamps is a JSON array of the
 * most recent times, and properties the JSON of the last properties sent with it.
 */
public class EventAttributeRow {
    public String eventName;

    public Integer count;

    public Long firstUsed;

    public Long lastUsed;

    public String timestamps;

    public String properties;
}
