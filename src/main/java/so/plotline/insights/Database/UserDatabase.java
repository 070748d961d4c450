package so.plotline.insights.Database;

import androidx.room.RoomDatabase;

/**
 * The SDK's Room database. UserDatabase_Impl creates the tables and the DAO implementations.
 */
public abstract class UserDatabase extends RoomDatabase {
    public abstract AttributeDao attributeDao();

    public abstract EventDao getEventDao();

    public abstract FeatureFlagDao featureFlagDao();

    public abstract InitDataDao getInitDataDao();

    public abstract StoredEventDao storedEventDao();

    public abstract WidgetDao widgetDao();

    public abstract NotificationRecordDao notificationRecordDao();
}
