package so.plotline.insights.Database;

import java.util.List;

/**
 * Access to rows of the stored_events table, mapped to EventRecord.
 */
public interface StoredEventDao {
    /**
     * Insert one or more EventRecords to the db
     */
    void insert(EventRecord... events);

    /**
     * Get list of EventRecords
     *
     * @param limit No of EventRecords to return
     * @return list
     */
    List<EventRecord> getEvents(int limit);

    /**
     * Delete EventRecords from db for provided list of ids
     */
    void deleteByIds(List<Integer> eventIds);
}
