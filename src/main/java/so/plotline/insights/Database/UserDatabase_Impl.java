/*
 * Builds the SQLite open helper that Room uses for UserDatabase and supplies the table hooks
 * behind it. createOpenHelper wires a RoomOpenHelper delegate that creates, drops and opens the
 * seven tables and stores IDENTITY_HASH with them. createInvalidationTracker lists the same tables
 * for change tracking, and clearAllTables empties them. Each DAO getter creates its implementation
 * against this database on first use, so all DAOs share the connection opened here.
 */
package so.plotline.insights.Database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Room loads this class by name for UserDatabase. It creates the version 7 schema on a fresh
 * install (older files are brought up to it by the migrations in Plotline.initializeDb) and hands
 * out one instance of each DAO implementation.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UserDatabase_Impl extends UserDatabase {
  // This is the version the file must reach. RoomOpenHelper runs creation for a new file and
  // migrations for a file at a lower version.
  public static final int SCHEMA_VERSION = 7;

  // This hash is written into Room's master table on creation and handed to RoomOpenHelper, which
  // compares it with the stored hash when the file opens.
  public static final String IDENTITY_HASH = "5b8c1e0f3a9d47e2b6c4f1a8d2e7b093";

  // The field is volatile so that a DAO built under the lock in one thread is seen fully built by
  // another thread's unlocked null check.
  public volatile AttributeDao _attributeDao;

  public volatile EventDao _eventDao;

  public volatile FeatureFlagDao _featureFlagDao;

  public volatile InitDataDao _initDataDao;

  public volatile StoredEventDao _storedEventDao;

  public volatile WidgetDao _widgetDao;

  public volatile NotificationRecordDao _notificationRecordDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(SCHEMA_VERSION) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // These column names are the ones the DAO implementations bind and read by name, such as
        // storyview's last_viewed_slide_index and lastUpdated. Renaming one here without the DAO
        // breaks its queries at runtime.
        db.execSQL("CREATE TABLE IF NOT EXISTS `attributes` (`attributeName` TEXT NOT NULL, `attribute_value` TEXT, PRIMARY KEY(`attributeName`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`eventName` TEXT NOT NULL, `count` INTEGER, `first_used` INTEGER, `last_used` INTEGER, `timestamps` TEXT, `properties` TEXT, PRIMARY KEY(`eventName`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `widget_data` (`clientElementId` TEXT NOT NULL, `widgetData` TEXT, `lastUpdated` INTEGER, PRIMARY KEY(`clientElementId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `init_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `initData` TEXT, `ttl` INTEGER, `lastInitTime` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `storyview` (`storyId` TEXT NOT NULL PRIMARY KEY, `last_viewed_slide_index` INTEGER, `lastUpdated` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `stored_events` (`eventId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventName` TEXT, `eventProperties` TEXT, `timestamp` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `feature_flags` (`featureFlagId` TEXT PRIMARY KEY NOT NULL, `key` TEXT, `inTargetGroup` INTEGER, `experimentType` TEXT, `variantId` TEXT, `payload` TEXT)");
        // The master table and its hash row are created in the same step, so a new file already
        // carries the hash checked on the next open.
        db.execSQL(RoomMasterTable.CREATE_QUERY);
        db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // This runs when Room rebuilds the file instead of migrating it. Registered callbacks are
        // told only after all seven tables are gone.
        db.execSQL("DROP TABLE IF EXISTS `attributes`");
        db.execSQL("DROP TABLE IF EXISTS `events`");
        db.execSQL("DROP TABLE IF EXISTS `widget_data`");
        db.execSQL("DROP TABLE IF EXISTS `init_data`");
        db.execSQL("DROP TABLE IF EXISTS `storyview`");
        db.execSQL("DROP TABLE IF EXISTS `stored_events`");
        db.execSQL("DROP TABLE IF EXISTS `feature_flags`");
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The database is stored and the invalidation tracker attached before registered callbacks
        // run, so the tracker is in place before any callback touches the tables.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Every schema is reported valid here, so no table structure is compared after creation or
        // migration.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH);
    // The configuration's helper factory builds the SQLite helper for the file named in config,
    // with the RoomOpenHelper as its callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the tables created above, because the tracker watches them to tell
    // observers when rows change.
    return new InvalidationTracker(this, "attributes", "events", "widget_data", "init_data", "storyview", "stored_events", "feature_flags");
  }

  @Override
  public void clearAllTables() {
    // This throws when called on the main thread, because the deletes and VACUUM below do disk
    // work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes share one transaction, so a failure part way through leaves every table as it
      // was.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `attributes`");
      _db.execSQL("DELETE FROM `events`");
      _db.execSQL("DELETE FROM `widget_data`");
      _db.execSQL("DELETE FROM `init_data`");
      _db.execSQL("DELETE FROM `storyview`");
      _db.execSQL("DELETE FROM `stored_events`");
      _db.execSQL("DELETE FROM `feature_flags`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, the WAL checkpoint writes logged pages back into the main
      // file. VACUUM, which SQLite refuses inside a transaction, runs only when none is open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AttributeDao attributeDao() {
    // The unlocked read serves the common case. The second check under the lock keeps two racing
    // threads from building two implementations, and the other getters below follow the same
    // pattern.
    if (_attributeDao != null) {
      return _attributeDao;
    }
    synchronized (this) {
      if (_attributeDao == null) {
        _attributeDao = new AttributeDaoImpl(this);
      }
      return _attributeDao;
    }
  }

  @Override
  public EventDao getEventDao() {
    if (_eventDao != null) {
      return _eventDao;
    }
    synchronized (this) {
      if (_eventDao == null) {
        _eventDao = new EventDaoImpl(this);
      }
      return _eventDao;
    }
  }

  @Override
  public FeatureFlagDao featureFlagDao() {
    if (_featureFlagDao != null) {
      return _featureFlagDao;
    }
    synchronized (this) {
      if (_featureFlagDao == null) {
        _featureFlagDao = new FeatureFlagDaoImpl(this);
      }
      return _featureFlagDao;
    }
  }

  @Override
  public InitDataDao getInitDataDao() {
    if (_initDataDao != null) {
      return _initDataDao;
    }
    synchronized (this) {
      if (_initDataDao == null) {
        _initDataDao = new InitDataDaoImpl(this);
      }
      return _initDataDao;
    }
  }

  @Override
  public StoredEventDao storedEventDao() {
    if (_storedEventDao != null) {
      return _storedEventDao;
    }
    synchronized (this) {
      if (_storedEventDao == null) {
        _storedEventDao = new StoredEventDaoImpl(this);
      }
      return _storedEventDao;
    }
  }

  @Override
  public WidgetDao widgetDao() {
    if (_widgetDao != null) {
      return _widgetDao;
    }
    synchronized (this) {
      if (_widgetDao == null) {
        _widgetDao = new WidgetDaoImpl(this);
      }
      return _widgetDao;
    }
  }

  @Override
  public NotificationRecordDao notificationRecordDao() {
    if (_notificationRecordDao != null) {
      return _notificationRecordDao;
    }
    synchronized (this) {
      if (_notificationRecordDao == null) {
        _notificationRecordDao = new NotificationRecordDaoImpl(this);
      }
      return _notificationRecordDao;
    }
  }
}
