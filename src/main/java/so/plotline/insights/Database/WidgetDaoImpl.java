/*
 * Stores and reads WidgetRecord rows in the widget_data table through Room. Writes use a prepared
 * insert adapter and a shared delete statement, each run inside its own transaction. Reads run a
 * fresh query and turn each cursor row into a record with readRecord.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Row access for widget_data. The table's columns carry other names than WidgetRecord's fields:
 * clientElementId holds widgetKey, widgetData holds widgetDataJson and lastUpdated holds updatedAt.
 */
public final class WidgetDaoImpl implements WidgetDao {
  /**
   * The one database every statement in this class is compiled against and run in.
   */
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<WidgetRecord> __insertionAdapterOfWidgetRecord;

  public final SharedSQLiteStatement __preparedStmtOfClearWidgets;

  public WidgetDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Binds fields to positions 1 to 3 in the order of the column list, and binds a null field as
    // SQL NULL.
    this.__insertionAdapterOfWidgetRecord = new EntityInsertionAdapter<WidgetRecord>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that clashes with an existing one on a unique constraint
        // overwrite that row instead of failing the insert.
        return "INSERT OR REPLACE INTO `widget_data`(`clientElementId`,`widgetData`,`lastUpdated`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WidgetRecord value) {
        if (value.widgetKey == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.widgetKey);
        }
        if (value.widgetDataJson == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.widgetDataJson);
        }
        if (value.updatedAt == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.updatedAt);
        }
      }
    };
    // Compiled once and reused, so each acquire must be paired with a release.
    this.__preparedStmtOfClearWidgets = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM widget_data";
      }
    };
  }

  @Override
  public void insertWidgets(final WidgetRecord... widgetRecords) {
    __db.assertNotSuspendingTransaction();
    // All records go in one transaction, so a failure partway rolls every one of them back.
    // Without setTransactionSuccessful, endTransaction also rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfWidgetRecord.insert(widgetRecords);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearWidgets() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the transaction starts. It is released in finally after
    // endTransaction, so it goes back to the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearWidgets.acquire();
    __db.beginTransaction();
    try {
      // There is no WHERE clause, so every row is removed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearWidgets.release(_stmt);
    }
  }

  @Override
  public List<WidgetRecord> getAllWidgets() {
    final String _sql = "SELECT * FROM widget_data";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // The capacity comes from the row count; an empty table gives an empty list, never null.
      final List<WidgetRecord> _result = new ArrayList<WidgetRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(readRecord(_cursor));
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even when readRecord throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public WidgetRecord getWidget(final String key) {
    final String _sql = "SELECT * FROM widget_data WHERE clientElementId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null key binds NULL, and "clientElementId = NULL" matches no row in SQL, so the method
    // returns null.
    if (key == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // LIMIT 1 gives at most one row; no row gives null.
      if (_cursor.moveToFirst()) {
        return readRecord(_cursor);
      }
      return null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads the cursor's current row without moving it and looks up the column indexes on each call.
   * A missing column makes getColumnIndexOrThrow throw. The isNull check keeps a NULL lastUpdated
   * as null instead of the 0 that getLong would give.
   */
  public static WidgetRecord readRecord(Cursor _cursor) {
    final int _cursorIndexOfWidgetKey = CursorUtil.getColumnIndexOrThrow(_cursor, "clientElementId");
    final int _cursorIndexOfWidgetDataJson = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetData");
    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
    final WidgetRecord _item = new WidgetRecord();
    _item.widgetKey = _cursor.getString(_cursorIndexOfWidgetKey);
    _item.widgetDataJson = _cursor.getString(_cursorIndexOfWidgetDataJson);
    if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
      _item.updatedAt = null;
    } else {
      _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
    }
    return _item;
  }
}
