package so.plotline.insights.Database;

import java.util.List;

/**
 * Reads and writes NotificationRecord rows, keyed by their storyId string.
 */
public interface NotificationRecordDao {
    /**
     * Store a record for the given story id
     */
    void insertRecord(String storyId, Integer slideIndex, Long timestamp);

    /**
     * Get list of records for given story ids
     */
    List<NotificationRecord> getByIds(List<String> withIds);

    /**
     * Get single record for a story id
     */
    NotificationRecord getById(String withId);

    /**
     * Insert a list of story progress records
     */
    void insertRecords(NotificationRecord... records);
}
