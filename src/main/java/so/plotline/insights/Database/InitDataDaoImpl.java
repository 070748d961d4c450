/*
 * Stores the cached init payload in the init_data table. insert adds rows in a transaction, clear
 * deletes every row, and getInitData reads one row or returns null. InitDataSaveTask calls clear
 * then insert, so the table normally holds a single row.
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

public final class InitDataDaoImpl implements InitDataDao {
  public final RoomDatabase __db;

  /**
   * Binds InitDataEntity fields to the four-column INSERT.
   */
  public final EntityInsertionAdapter __insertionAdapterOfInitDataEntity;

  /**
   * DELETE statement reused across clear calls.
   */
  public final SharedSQLiteStatement __preparedStmtOfClear;

  public InitDataDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInitDataEntity = new EntityInsertionAdapter<InitDataEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0, the int default, into NULL; any other id is inserted as given.
        return "INSERT OR ABORT INTO `init_data`(`id`,`initData`,`lastInitTime`,`ttl`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InitDataEntity value) {
        // id is a primitive int, so it is always bound and never NULL at this point.
        stmt.bindLong(1, value.id);
        if (value.initData == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.initData);
        }
        if (value.lastInitTime == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.lastInitTime);
        }
        if (value.ttl == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.ttl);
        }
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM init_data";
        return _query;
      }
    };
  }

  @Override
  public void insert(final InitDataEntity... initData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfInitDataEntity.insert(initData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction starts and released after it ends, even when the delete
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public InitDataEntity getInitData() {
    // No ORDER BY, so which row comes back is only fixed when the table holds one row, as it does
    // after clear then insert.
    final String _sql = "SELECT * FROM init_data LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfInitData = CursorUtil.getColumnIndexOrThrow(_cursor, "initData");
      final int _cursorIndexOfLastInitTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastInitTime");
      final int _cursorIndexOfTtl = CursorUtil.getColumnIndexOrThrow(_cursor, "ttl");
      final InitDataEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new InitDataEntity();
        // Read with getInt directly because the int field cannot hold null.
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.initData = _cursor.getString(_cursorIndexOfInitData);
        if (_cursor.isNull(_cursorIndexOfLastInitTime)) {
          _result.lastInitTime = null;
        } else {
          _result.lastInitTime = _cursor.getLong(_cursorIndexOfLastInitTime);
        }
        if (_cursor.isNull(_cursorIndexOfTtl)) {
          _result.ttl = null;
        } else {
          _result.ttl = _cursor.getLong(_cursorIndexOfTtl);
        }
      } else {
        // Empty table, for example before the first save or after clear.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
