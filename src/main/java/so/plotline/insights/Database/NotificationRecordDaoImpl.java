/*
 * Reads and writes story progress rows through Room's statement and query helpers. Every write
 * goes through one insertion adapter: insertRecord builds a record and hands it to insertRecords,
 * which binds it inside a transaction. Reads bind ids into pooled RoomSQLiteQuery objects, walk
 * the cursor and map each row with readRecord. getByIds returns one record per matching row, and
 * getById returns the first match or null.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Story progress rows in the storyview table: storyId is the story id, slideIndex the last viewed
 * slide index (last_viewed_slide_index) and timestamp the save time (lastUpdated).
 */
public final class NotificationRecordDaoImpl implements NotificationRecordDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<NotificationRecord> __insertionAdapterOfNotificationRecord;

  public NotificationRecordDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE on the storyId primary key means saving progress for a stored story
    // overwrites its row. For example, inserting ("s1", 2, t1) and then ("s1", 5, t2) leaves one
    // row holding 5 and t2.
    this.__insertionAdapterOfNotificationRecord = new EntityInsertionAdapter<NotificationRecord>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `storyview`(`storyId`,`last_viewed_slide_index`,`lastUpdated`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationRecord value) {
        // Parameters are 1-based and follow the column order of the INSERT. Null boxed values are
        // bound as SQL NULL instead of being unboxed.
        if (value.storyId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.storyId);
        }
        if (value.slideIndex == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.slideIndex);
        }
        if (value.timestamp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.timestamp);
        }
      }
    };
  }

  @Override
  public void insertRecord(final String storyId, final Integer slideIndex, final Long timestamp) {
    final NotificationRecord record = new NotificationRecord();
    record.storyId = storyId;
    record.slideIndex = slideIndex;
    record.timestamp = timestamp;
    insertRecords(record);
  }

  @Override
  public List<NotificationRecord> getByIds(final List<String> withIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // One ? placeholder is appended per id, so the statement is acquired with exactly
    // withIds.size() arguments. For ids a and b the SQL ends in IN (?,?).
    _stringBuilder.append("SELECT * FROM storyview WHERE storyId IN (");
    final int _inputSize = withIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    for (String _item : withIds) {
      if (_item == null) {
        // A null id is bound as NULL, which equals nothing in SQL, so it matches no row.
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final List<NotificationRecord> _result = new ArrayList<NotificationRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(readRecord(_cursor));
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled statement in finally frees both even when a
      // row fails to map.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public NotificationRecord getById(final String withId) {
    final String _sql = "SELECT * FROM storyview WHERE storyId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (withId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, withId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // LIMIT 1 and moveToFirst give the first match, or null when no story has this id.
      if (_cursor.moveToFirst()) {
        return readRecord(_cursor);
      }
      return null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertRecords(final NotificationRecord... records) {
    __db.assertNotSuspendingTransaction();
    // The transaction makes a batch all-or-nothing. If insert throws, endTransaction runs without
    // setTransactionSuccessful and rolls back every row.
    __db.beginTransaction();
    try {
      __insertionAdapterOfNotificationRecord.insert(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  public static NotificationRecord readRecord(Cursor _cursor) {
    // Column indexes are looked up by name on each call, and the lookup throws when a column is
    // missing.
    final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
    final int _cursorIndexOfSlideIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "last_viewed_slide_index");
    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
    final NotificationRecord _item = new NotificationRecord();
    _item.storyId = _cursor.getString(_cursorIndexOfStoryId);
    // isNull is checked first because getInt and getLong return 0 for NULL, which would blur no
    // saved slide with slide 0.
    if (_cursor.isNull(_cursorIndexOfSlideIndex)) {
      _item.slideIndex = null;
    } else {
      _item.slideIndex = _cursor.getInt(_cursorIndexOfSlideIndex);
    }
    if (_cursor.isNull(_cursorIndexOfTimestamp)) {
      _item.timestamp = null;
    } else {
      _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
    }
    return _item;
  }
}
