/*
 * Reads and writes the events table that records per-event usage: a row holds a name, a count,
 * first and last use times, a timestamps text and a properties text. insert stores whole rows,
 * updateEvent overwrites every column except first_used for one name, and findEvent and findEvents
 * map matching rows back into EventAttributeRow objects. Each write runs inside its own database
 * transaction. Every query and cursor is released or closed in a finally block, so a failed read
 * still returns its resources.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class EventDaoImpl implements EventDao {
  /**
   * Database that every statement here runs against and whose transactions wrap each write.
   */
  public final RoomDatabase __db;

  /**
   * Turns one EventAttributeRow into a bound INSERT. Reused for every row passed to insert.
   */
  public final EntityInsertionAdapter __insertionAdapterOfEventAttributeRow;

  /**
   * One UPDATE statement reused across updateEvent calls. It is acquired before binding and
   * released after execution.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateEvent;

  public EventDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEventAttributeRow = new EntityInsertionAdapter<EventAttributeRow>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a constraint violation throws. Because insert calls this inside one
        // transaction and never reaches setTransactionSuccessful, rows inserted earlier in the
        // same call are rolled back too.
        return "INSERT OR ABORT INTO `events`(`eventName`,`count`,`first_used`,`last_used`,`timestamps`,`properties`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventAttributeRow value) {
        // Placeholder numbers 1 to 6 follow the column list. Null fields are bound as SQL NULL
        // because bindLong takes a primitive, and unboxing a null Integer or Long would throw.
        if (value.eventName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.eventName);
        }
        if (value.count == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.count);
        }
        if (value.firstUsed == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.firstUsed);
        }
        if (value.lastUsed == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.lastUsed);
        }
        if (value.timestamps == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.timestamps);
        }
        if (value.properties == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.properties);
        }
      }
    };
    this.__preparedStmtOfUpdateEvent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 4 are the SET values and 5 is the WHERE name, so updateEvent binds the
        // name last. first_used is never changed here.
        final String _query = "UPDATE events SET count = ?, last_used = ?, timestamps = ?, properties = ? WHERE eventName = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final EventAttributeRow... eventAttributeRows) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEventAttributeRow.insert(eventAttributeRows);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateEvent(final String name, final Integer count, final Long last_used,
      final String timestamps, final String properties) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateEvent.acquire();
    // Binding follows the statement's placeholder order, with name last. A null name binds NULL,
    // and `eventName = NULL` matches no row, so nothing is updated.
    int _argIndex = 1;
    if (count == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, count);
    }
    _argIndex = 2;
    if (last_used == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, last_used);
    }
    _argIndex = 3;
    if (timestamps == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, timestamps);
    }
    _argIndex = 4;
    if (properties == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, properties);
    }
    _argIndex = 5;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    __db.beginTransaction();
    try {
      // If no row has this name, zero rows change and no error is raised. The row must already
      // exist, which is why RecordEventsTask calls findEvent before choosing between insert and
      // update.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returns the shared statement for the next call, after the transaction has ended.
      __preparedStmtOfUpdateEvent.release(_stmt);
    }
  }

  @Override
  public EventAttributeRow findEvent(final String eventName) {
    // LIMIT 1 keeps only the first match. A null eventName matches nothing, so the method returns
    // null.
    final String _sql = "SELECT * FROM events where eventName = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (eventName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, eventName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Columns are located by name, and a missing column throws before any row is read.
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfFirstUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "first_used");
      final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "last_used");
      final int _cursorIndexOfTimestamps = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamps");
      final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
      final EventAttributeRow _result;
      if(_cursor.moveToFirst()) {
        _result = new EventAttributeRow();
        _result.eventName = _cursor.getString(_cursorIndexOfEventName);
        // isNull is checked first so a NULL count stays null instead of being read as a number.
        if (_cursor.isNull(_cursorIndexOfCount)) {
          _result.count = null;
        } else {
          _result.count = _cursor.getInt(_cursorIndexOfCount);
        }
        if (_cursor.isNull(_cursorIndexOfFirstUsed)) {
          _result.firstUsed = null;
        } else {
          _result.firstUsed = _cursor.getLong(_cursorIndexOfFirstUsed);
        }
        if (_cursor.isNull(_cursorIndexOfLastUsed)) {
          _result.lastUsed = null;
        } else {
          _result.lastUsed = _cursor.getLong(_cursorIndexOfLastUsed);
        }
        _result.timestamps = _cursor.getString(_cursorIndexOfTimestamps);
        _result.properties = _cursor.getString(_cursorIndexOfProperties);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<EventAttributeRow> findEvents(final List<String> eventNames) {
    // Builds one placeholder per name. For example, three names give "IN (?,?,?)" and an argument
    // count of 3. An empty list gives "IN ()", which SQLite accepts and matches nothing, so the
    // result is empty.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM events where eventName IN (");
    final int _inputSize = eventNames.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : eventNames) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfFirstUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "first_used");
      final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "last_used");
      final int _cursorIndexOfTimestamps = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamps");
      final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
      // Rows come back in database order, not in input order. Names without a row are simply
      // absent, and a name repeated in the input still yields its row only once.
      final List<EventAttributeRow> _result = new ArrayList<EventAttributeRow>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EventAttributeRow _item_1;
        _item_1 = new EventAttributeRow();
        _item_1.eventName = _cursor.getString(_cursorIndexOfEventName);
        if (_cursor.isNull(_cursorIndexOfCount)) {
          _item_1.count = null;
        } else {
          _item_1.count = _cursor.getInt(_cursorIndexOfCount);
        }
        if (_cursor.isNull(_cursorIndexOfFirstUsed)) {
          _item_1.firstUsed = null;
        } else {
          _item_1.firstUsed = _cursor.getLong(_cursorIndexOfFirstUsed);
        }
        if (_cursor.isNull(_cursorIndexOfLastUsed)) {
          _item_1.lastUsed = null;
        } else {
          _item_1.lastUsed = _cursor.getLong(_cursorIndexOfLastUsed);
        }
        _item_1.timestamps = _cursor.getString(_cursorIndexOfTimestamps);
        _item_1.properties = _cursor.getString(_cursorIndexOfProperties);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
