package so.plotline.insights.Database;

import java.util.List;

/**
 * Reads and writes NotificationRecord rows, keyed by their notificationId string.
 */
public interface NotificationRecordDao {
    /**
     * Store a record for the given notification id
     */
    void insertRecord(String notificationId, Integer priority, Long timestamp);

    /**
     * Get list of records for given notification ids
     */
    List<NotificationRecord> getByIds(List<String> withIds);

    /**
     * Get single record for a notification id
     */
    NotificationRecord getById(String withId);

    /**
     * Insert a list of notification records
     */
    void insertRecords(NotificationRecord... records);
}
