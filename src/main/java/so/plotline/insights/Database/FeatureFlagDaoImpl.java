/*
 * Reads and writes the feature_flags table. insert stores whole rows, updateFlag overwrites the
 * five value columns of the row with a given featureFlagId, and findFlag returns that row or null.
 * Boolean inTargetGroup is stored as an integer and converted back on read. Each write runs in its
 * own transaction, and statements, queries and cursors are released in finally blocks.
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

public final class FeatureFlagDaoImpl implements FeatureFlagDao {
  public final RoomDatabase __db;

  /**
   * Binds one FeatureFlagEntity per row passed to insert.
   */
  public final EntityInsertionAdapter __insertionAdapterOfFeatureFlagEntity;

  /**
   * UPDATE statement reused across updateFlag calls. It is acquired per call and released once the
   * transaction ends.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateFlag;

  public FeatureFlagDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFeatureFlagEntity = new EntityInsertionAdapter<FeatureFlagEntity>(__db) {
      @Override
      public String createQuery() {
        // A constraint violation throws, and because insert wraps this in one transaction, the
        // whole call's rows are rolled back.
        return "INSERT OR ABORT INTO `feature_flags`(`featureFlagId`,`key`,`inTargetGroup`,`experimentType`,`variantId`,`payload`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FeatureFlagEntity value) {
        if (value.featureFlagId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.featureFlagId);
        }
        if (value.key == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.key);
        }
        // SQLite has no boolean type, so true becomes 1, false becomes 0 and null becomes NULL.
        final Integer _tmp;
        if (value.inTargetGroup == null) {
          _tmp = null;
        } else {
          _tmp = value.inTargetGroup ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.experimentType == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.experimentType);
        }
        if (value.variantId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.variantId);
        }
        if (value.payload == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.payload);
        }
      }
    };
    this.__preparedStmtOfUpdateFlag = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // `key` is quoted so the name is read as a column rather than the SQL keyword.
        // Placeholders 1 to 5 are the new values, and 6 is the id in the WHERE clause.
        final String _query = "UPDATE feature_flags SET `key` = ?, inTargetGroup = ?, experimentType = ?, variantId = ?, payload = ? WHERE featureFlagId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final FeatureFlagEntity... featureFlags) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFeatureFlagEntity.insert(featureFlags);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateFlag(final String featureFlagId, final String key, final Boolean inTargetGroup,
      final String experimentType, final String variantId, final String payload) {
    // Every column is overwritten, so passing null for a field clears it rather than keeping the
    // stored value.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFlag.acquire();
    int _argIndex = 1;
    if (key == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, key);
    }
    _argIndex = 2;
    final Integer _tmp;
    if (inTargetGroup == null) {
      _tmp = null;
    } else {
      _tmp = inTargetGroup ? 1 : 0;
    }
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    _argIndex = 3;
    if (experimentType == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, experimentType);
    }
    _argIndex = 4;
    if (variantId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, variantId);
    }
    _argIndex = 5;
    if (payload == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, payload);
    }
    _argIndex = 6;
    // Id is bound last to match placeholder 6. A null id binds NULL and updates no row.
    if (featureFlagId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, featureFlagId);
    }
    __db.beginTransaction();
    try {
      // When no row has this id, nothing changes and no error is raised.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFlag.release(_stmt);
    }
  }

  @Override
  public FeatureFlagEntity findFlag(final String featureFlagId) {
    // LIMIT 1 returns at most one row, and a null id matches none.
    final String _sql = "SELECT * FROM feature_flags where featureFlagId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (featureFlagId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, featureFlagId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfFeatureFlagId = CursorUtil.getColumnIndexOrThrow(_cursor, "featureFlagId");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfInTargetGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "inTargetGroup");
      final int _cursorIndexOfExperimentType = CursorUtil.getColumnIndexOrThrow(_cursor, "experimentType");
      final int _cursorIndexOfVariantId = CursorUtil.getColumnIndexOrThrow(_cursor, "variantId");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final FeatureFlagEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new FeatureFlagEntity();
        _result.featureFlagId = _cursor.getString(_cursorIndexOfFeatureFlagId);
        _result.key = _cursor.getString(_cursorIndexOfKey);
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfInTargetGroup)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfInTargetGroup);
        }
        // Any nonzero integer reads as true, so a stored 2 gives true and 0 gives false. NULL
        // stays null.
        _result.inTargetGroup = _tmp == null ? null : _tmp != 0;
        _result.experimentType = _cursor.getString(_cursorIndexOfExperimentType);
        _result.variantId = _cursor.getString(_cursorIndexOfVariantId);
        _result.payload = _cursor.getString(_cursorIndexOfPayload);
      } else {
        // No row matched, so the caller gets null rather than an empty entity.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
