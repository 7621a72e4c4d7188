/*
 * Keeps per ad type and count type tallies in the c_count table through Room. saveCount upserts
 * one row, queryByType reads one row back, countAll sums one count type across every ad type, and
 * clearAll empties the table. The insertion adapter and the delete statement are built once in the
 * constructor and reused by every call. Each method asserts it is not inside a suspending
 * transaction before it touches the database.
 */
package sec.biz.control;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Room DAO for the c_count table. Writes are transactional, and reads release their cursor and
 * statement in finally.
 */
public final class CounterDao_Impl implements Counter.CDao {
  public final RoomDatabase __db;

  /**
   * Binds the Counter getters to the three placeholders of the insert and is reused by every save.
   */
  public final EntityInsertionAdapter<Counter> __insertionAdapterOfCounter;

  public final SharedSQLiteStatement __preparedStmtOfClearAll;

  public CounterDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCounter = new EntityInsertionAdapter<Counter>(__db) {
      @Override
      public String createQuery() {
        // adType and countType are the key, so a saved counter replaces the stored row of its ad
        // type and count type.
        return "INSERT OR REPLACE INTO `c_count` (`adType`,`count`,`countType`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Counter value) {
        // Placeholder indexes are 1-based and follow the column list in createQuery: 1 adType, 2
        // count, 3 countType.
        stmt.bindLong(1, value.getAdType());
        stmt.bindLong(2, value.getCount());
        stmt.bindLong(3, value.getCountType());
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM c_count";
      }
    };
  }

  @Override
  public void saveCount(Counter counter) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The insert runs inside the transaction, so an insert that throws skips
      // setTransactionSuccessful and endTransaction rolls it back.
      __insertionAdapterOfCounter.insert(counter);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Counter queryByType(int adType, int counttype) {
    final String _sql = "SELECT * FROM c_count WHERE adType = ? AND countType = ? LIMIT 1";
    // Takes a pooled query sized for two bind arguments; the release in finally returns it to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, adType);
    _statement.bindLong(2, counttype);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // No matching row gives null.
      if (!_cursor.moveToFirst()) {
        return null;
      }
      // Columns are looked up by name, so the column order of SELECT * does not matter, and a
      // missing column throws.
      return new Counter(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "adType")),
          _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "count")),
          _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "countType")));
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released after it ends, even when the
    // delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public int countAll(int countType) {
    // Sums the count over all ad types for one count type. For example, rows (adType 1, count 1,
    // countType 1) and (adType 3, count 1, countType 1) give 2 for countType 1.
    final String _sql = "SELECT sum(count) FROM c_count WHERE countType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, countType);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // No matching row gives a NULL sum, read as 0.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
