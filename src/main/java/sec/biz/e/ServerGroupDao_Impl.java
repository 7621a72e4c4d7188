/*
 * Persists ServerGroup rows in table t_r. The constructor prepares an upsert adapter and a shared
 * delete statement; saveAll writes a batch through the adapter inside one transaction, deleteAll
 * empties the table, and queryALL returns every row sorted by g_rank. Rows are rebuilt through
 * ServerGroup's five-argument constructor, so the order of the values read must match that
 * constructor's parameters.
 */
package sec.biz.e;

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
 * Room DAO for the t_r table. Writes are transactional, and reads release their cursor and
 * statement in finally.
 */
public final class ServerGroupDao_Impl implements ServerGroup.Dao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<ServerGroup> __insertionAdapterOfServerGroup;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ServerGroupDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfServerGroup = new EntityInsertionAdapter<ServerGroup>(__db) {
      @Override
      public String createQuery() {
        // The column order fixes bind indices 1 to 5 in bind. isFree is bound with bindLong and
        // read back with getInt, so it is stored as an integer rather than a boolean.
        return "INSERT OR REPLACE INTO `t_r` (`g_id`,`g_rank`,`isFree`,`icon_name`,`g_name`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerGroup value) {
        stmt.bindLong(1, value.getG_id());
        stmt.bindLong(2, value.getG_rank());
        stmt.bindLong(3, value.isFree());
        // Null icon and group names are stored as SQL NULL; the three numeric fields are bound
        // directly.
        if (value.getIcon_name() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getIcon_name());
        }
        if (value.getG_name() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getG_name());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM t_r";
        return _query;
      }
    };
  }

  @Override
  public void saveAll(List<ServerGroup> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction for the whole batch; if any row throws, none of the list is kept.
      __insertionAdapterOfServerGroup.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally, so the shared statement is returned
    // even if the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<ServerGroup> queryALL() {
    // Lower g_rank values come first; rows with equal rank keep whatever order SQLite returns.
    final String _sql = "SELECT * FROM t_r ORDER BY g_rank ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are resolved by name before iterating; a missing column throws before any row is
      // mapped.
      final int _cursorIndexOfGId = CursorUtil.getColumnIndexOrThrow(_cursor, "g_id");
      final int _cursorIndexOfGRank = CursorUtil.getColumnIndexOrThrow(_cursor, "g_rank");
      final int _cursorIndexOfIsFree = CursorUtil.getColumnIndexOrThrow(_cursor, "isFree");
      final int _cursorIndexOfIconName = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_name");
      final int _cursorIndexOfGName = CursorUtil.getColumnIndexOrThrow(_cursor, "g_name");
      final List<ServerGroup> _result = new ArrayList<ServerGroup>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ServerGroup _item;
        final long _tmpG_id;
        _tmpG_id = _cursor.getLong(_cursorIndexOfGId);
        final int _tmpG_rank;
        _tmpG_rank = _cursor.getInt(_cursorIndexOfGRank);
        final int _tmpIsFree;
        _tmpIsFree = _cursor.getInt(_cursorIndexOfIsFree);
        final String _tmpIcon_name;
        _tmpIcon_name = _cursor.getString(_cursorIndexOfIconName);
        final String _tmpG_name;
        _tmpG_name = _cursor.getString(_cursorIndexOfGName);
        // Argument order must match ServerGroup's constructor; icon name and group name are both
        // strings, so swapping them would compile and silently store each in the other's field.
        _item = new ServerGroup(_tmpG_id,_tmpG_rank,_tmpIsFree,_tmpIcon_name,_tmpG_name);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
