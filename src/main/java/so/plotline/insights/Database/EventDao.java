package so.plotline.insights.Database;

import java.util.List;

/**
 * Usage stats per event name, in the events table.
 */
public interface EventDao {
    void insert(EventAttributeRow... eventAttributeRows);

    void updateEvent(String name, Integer count, Long last_used, String timestamps, String properties);

    EventAttributeRow findEvent(String eventName);

    List<EventAttributeRow> findEvents(List<String> eventNames);
}
