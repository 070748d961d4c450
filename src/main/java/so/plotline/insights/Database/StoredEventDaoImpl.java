/*
 * Implements StoredEventDao over the stored_events table in Room's style. The constructor builds
 * an insertion adapter that binds the four EventRecord fields to the insert statement. insert
 * writes all records in one transaction. getEvents reads rows oldest first by timestamp and maps
 * each cursor row into a new EventRecord. deleteByIds builds an IN clause with one placeholder for
 * each id. Each method first asserts that it is not running inside a suspending transaction.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class StoredEventDaoImpl implements StoredEventDao {
    public final RoomDatabase __db;

    public final EntityInsertionAdapter<EventRecord> __insertionAdapterOfEventRecord;

    public StoredEventDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfEventRecord = new EntityInsertionAdapter<EventRecord>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) binds an eventId of 0 as NULL rather than 0. OR ABORT makes a
                // constraint conflict throw, which insert() lets escape before the transaction is
                // marked successful.
                return "INSERT OR ABORT INTO `stored_events`(`eventId`,`eventName`,`eventProperties`,`timestamp`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement,
                    final EventRecord value) {
                // Bind positions 1 to 4 follow the column list order in createQuery: eventId,
                // eventName, eventProperties, timestamp.
                statement.bindLong(1, value.eventId);
                if (value.eventName == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.eventName);
                }
                if (value.eventProperties == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.eventProperties);
                }
                // A null timestamp is bound as SQL NULL, and getEvents maps it back to null.
                if (value.timestamp == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, value.timestamp);
                }
            }
        };
    }

    @Override
    public void insert(final EventRecord... events) {
        __db.assertNotSuspendingTransaction();
        // All records go in one transaction: if any row throws, endTransaction runs without
        // setTransactionSuccessful and every row of this call is rolled back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfEventRecord.insert(events);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<EventRecord> getEvents(final int limit) {
        // Ascending order returns the oldest events first, and SQLite puts NULL timestamps before
        // all others. A limit of 0 returns an empty list.
        final String _sql = "SELECT * FROM stored_events ORDER BY timestamp LIMIT ?";
        // The query object comes from Room's pool and goes back in the finally block through
        // release().
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, limit);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // Column indexes are looked up once before the loop, and the lookup throws if a column
            // is absent from the result.
            final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
            final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
            final int _cursorIndexOfEventProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "eventProperties");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final List<EventRecord> _result = new ArrayList<EventRecord>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final EventRecord _item;
                _item = new EventRecord();
                _item.eventId = _cursor.getInt(_cursorIndexOfEventId);
                _item.eventName = _cursor.getString(_cursorIndexOfEventName);
                _item.eventProperties = _cursor.getString(_cursorIndexOfEventProperties);
                // Checked first because getLong on a NULL column returns 0, and that would turn a
                // missing timestamp into a real value.
                if (_cursor.isNull(_cursorIndexOfTimestamp)) {
                    _item.timestamp = null;
                } else {
                    _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the statement released even when mapping throws, so neither
            // leaks.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteByIds(final List<Integer> eventIds) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM stored_events WHERE eventId IN (");
        final int _inputSize = eventIds.size();
        // Example: three ids give the SQL text "DELETE FROM stored_events WHERE eventId IN
        // (?,?,?)".
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The statement is compiled on each call because the number of placeholders depends on the
        // list size.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (Integer _item : eventIds) {
            // A null id is bound as NULL, and eventId IN (NULL) matches no row, so that entry
            // deletes nothing.
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
