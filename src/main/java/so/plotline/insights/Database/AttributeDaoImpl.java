/*
 * Implements AttributeDao on a RoomDatabase against the `attributes` table, whose columns are
 * attributeName and attribute_value. The constructor builds two write statements once: an
 * insertion adapter used inside a transaction, and a shared update statement that each call
 * acquires and releases. Reads build a RoomSQLiteQuery, bind the names, copy cursor rows into
 * Campaign objects, and in finally close the cursor and release the query. Every method calls
 * assertNotSuspendingTransaction before it touches the database.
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

@SuppressWarnings("all")
public final class AttributeDaoImpl implements AttributeDao {
  public final RoomDatabase __db;

  /**
   * Uses INSERT OR ABORT, so a row that breaks a table constraint makes the insert throw instead
   * of replacing the existing row; AttributeUploadTask catches that case and falls back to
   * updateAttribute.
   */
  public final EntityInsertionAdapter<Campaign> __insertionAdapterOfCampaign;

  /**
   * The one statement is shared across calls, so each use must pair acquire with release, as
   * updateAttribute does in its finally block.
   */
  public final SharedSQLiteStatement __updateAdapterOfCampaign;

  public AttributeDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCampaign = new EntityInsertionAdapter<Campaign>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `attributes`(`attributeName`,`attribute_value`) VALUES (?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Campaign entity) {
        // Null fields are bound as SQL NULL because bindString does not accept a null value.
        if (entity.attributeName == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.attributeName);
        }
        if (entity.attributeValue == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.attributeValue);
        }
      }
    };
    this.__updateAdapterOfCampaign = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE attributes SET attribute_value = ? WHERE attributeName = ?";
      }
    };
  }

  @Override
  public void insertAttributes(final Campaign... attributes) {
    // The whole batch runs in one transaction, so if any row throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back every row of the batch.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCampaign.insert(attributes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAttribute(final String name, final String attribute_value) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __updateAdapterOfCampaign.acquire();
    // Binding order follows the SQL text, not the parameter list: the value fills the first
    // placeholder (SET) and the name fills the second (WHERE).
    int _argIndex = 1;
    if (attribute_value == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, attribute_value);
    }
    _argIndex = 2;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    __db.beginTransaction();
    try {
      // The count of changed rows is ignored, so a name with no row changes nothing and does not
      // insert one.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction ends, and also when the update throws, so
      // it goes back to the shared statement.
      __updateAdapterOfCampaign.release(_stmt);
    }
  }

  @Override
  public Campaign getAttribute(final String name) {
    // LIMIT 1 makes the method return the first matching row, or null.
    final String _sql = "SELECT * FROM attributes where attributeName = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name becomes `attributeName = NULL`, which matches no row in SQL, so the method then
    // returns null.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfAttributeName = CursorUtil.getColumnIndexOrThrow(_cursor, "attributeName");
      final int _cursorIndexOfAttributeValue = CursorUtil.getColumnIndexOrThrow(_cursor, "attribute_value");
      Campaign _result;
      // With no matching row, moveToFirst is false and the result is null rather than an empty
      // Campaign.
      if (_cursor.moveToFirst()) {
        _result = new Campaign();
        _result.attributeName = _cursor.getString(_cursorIndexOfAttributeName);
        _result.attributeValue = _cursor.getString(_cursorIndexOfAttributeValue);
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
  public List<Campaign> getAttributes(final List<String> attributes) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM attributes where attributeName IN (");
    final int _inputSize = attributes.size();
    // One placeholder is added per name. For example, three names give `IN (?,?,?)`, and the
    // arguments are bound as 1 to 3 in list order.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : attributes) {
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
      final int _cursorIndexOfAttributeName = CursorUtil.getColumnIndexOrThrow(_cursor, "attributeName");
      final int _cursorIndexOfAttributeValue = CursorUtil.getColumnIndexOrThrow(_cursor, "attribute_value");
      // The list follows cursor order, not the order of the input names, and names with no row are
      // simply absent.
      final List<Campaign> _result = new ArrayList<Campaign>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Campaign _item_1;
        _item_1 = new Campaign();
        _item_1.attributeName = _cursor.getString(_cursorIndexOfAttributeName);
        _item_1.attributeValue = _cursor.getString(_cursorIndexOfAttributeValue);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
