/*
 * Maps SItem objects to and from rows of table t_s. The constructor builds two reusable statements
 * tied to the given database: an upsert adapter used by saveALL and a shared delete statement used
 * by deleteAll. queryAll and queryById run their own parameterised SELECTs and copy each row,
 * column by column, into a new SItem through its setters. The ip list lives in one text column:
 * ListConvert.convertData flattens it on write and revertData rebuilds it on read, so the two must
 * stay compatible.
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

import sec.biz.data.ListConvert;

/**
 * Room DAO for the t_s table. Every write runs in its own transaction, and every read closes
 * its cursor and releases its statement even when mapping throws.
 */
public final class SItemDao_Impl implements SItem.Dao {
  /**
   * Database handle used for every statement, transaction and query in this DAO.
   */
  public final RoomDatabase __db;

  /**
   * Created once in the constructor and reused for every item of a list passed to saveALL.
   */
  public final EntityInsertionAdapter<SItem> __insertionAdapterOfSItem;

  /**
   * A single converter is shared by bind and both queries, so the text written to ips and the text
   * read back go through the same object.
   */
  public final ListConvert __listConvert = new ListConvert();

  /**
   * Shared delete statement; each acquire must be paired with a release, as deleteAll does in its
   * finally block.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSItem = new EntityInsertionAdapter<SItem>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes bind indices 1 to 6 used in bind, so adding or moving a
        // column means changing both. OR REPLACE makes a save whose row conflicts on a unique key
        // overwrite that row instead of failing.
        return "INSERT OR REPLACE INTO `t_s` (`s_name`,`s_id`,`g_id`,`s_rank`,`ips`,`icon_name`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SItem value) {
        // Nullable strings are bound as SQL NULL explicitly; s_id, g_id and s_rank are primitives
        // and are bound directly.
        if (value.getS_name() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getS_name());
        }
        stmt.bindLong(2, value.getS_id());
        stmt.bindLong(3, value.getG_id());
        stmt.bindLong(4, value.getS_rank());
        final String _tmp;
        // The list is flattened to one string; if the converter returns null, ips is stored as
        // NULL.
        _tmp = __listConvert.convertData(value.getIpList());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        if (value.getIcon_name() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getIcon_name());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM t_s";
        return _query;
      }
    };
  }

  @Override
  public void saveALL(List<SItem> list) {
    // Room's check that this blocking call is not made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is inserted in one transaction: if any row throws, setTransactionSuccessful
      // is skipped and endTransaction rolls back every row of the list.
      __insertionAdapterOfSItem.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it is handed back even when the delete throws.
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
  public List<SItem> queryAll(long g_id) {
    // The query has no ORDER BY, so the returned rows come in whatever order SQLite yields them.
    final String _sql = "SELECT * FROM t_s where g_id =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, g_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are looked up by name once before the loop, so the column order of SELECT *
      // does not matter; a missing column throws before any row is read.
      final int _cursorIndexOfSName = CursorUtil.getColumnIndexOrThrow(_cursor, "s_name");
      final int _cursorIndexOfSId = CursorUtil.getColumnIndexOrThrow(_cursor, "s_id");
      final int _cursorIndexOfGId = CursorUtil.getColumnIndexOrThrow(_cursor, "g_id");
      final int _cursorIndexOfSRank = CursorUtil.getColumnIndexOrThrow(_cursor, "s_rank");
      final int _cursorIndexOfIpList = CursorUtil.getColumnIndexOrThrow(_cursor, "ips");
      final int _cursorIndexOfIconName = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_name");
      // Presized to the row count; when no row matches g_id the method returns an empty list, not
      // null.
      final List<SItem> _result = new ArrayList<SItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SItem _item;
        _item = new SItem();
        final String _tmpS_name;
        _tmpS_name = _cursor.getString(_cursorIndexOfSName);
        _item.setS_name(_tmpS_name);
        final long _tmpS_id;
        _tmpS_id = _cursor.getLong(_cursorIndexOfSId);
        _item.setS_id(_tmpS_id);
        final long _tmpG_id;
        _tmpG_id = _cursor.getLong(_cursorIndexOfGId);
        _item.setG_id(_tmpG_id);
        final int _tmpS_rank;
        _tmpS_rank = _cursor.getInt(_cursorIndexOfSRank);
        _item.setS_rank(_tmpS_rank);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfIpList);
        final List<String> _tmpIpList;
        // Reverses the string written by convertData when the row was bound.
        _tmpIpList = __listConvert.revertData(_tmp);
        _item.setIpList(_tmpIpList);
        final String _tmpIcon_name;
        _tmpIcon_name = _cursor.getString(_cursorIndexOfIconName);
        _item.setIcon_name(_tmpIcon_name);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SItem queryById(long s_id) {
    // Only the first matching row is mapped; if several rows share an s_id, the rest are ignored.
    final String _sql = "SELECT * FROM t_s where s_id =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, s_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSName = CursorUtil.getColumnIndexOrThrow(_cursor, "s_name");
      final int _cursorIndexOfSId = CursorUtil.getColumnIndexOrThrow(_cursor, "s_id");
      final int _cursorIndexOfGId = CursorUtil.getColumnIndexOrThrow(_cursor, "g_id");
      final int _cursorIndexOfSRank = CursorUtil.getColumnIndexOrThrow(_cursor, "s_rank");
      final int _cursorIndexOfIpList = CursorUtil.getColumnIndexOrThrow(_cursor, "ips");
      final int _cursorIndexOfIconName = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_name");
      final SItem _result;
      // When no row matches, the method returns null rather than throwing.
      if(_cursor.moveToFirst()) {
        _result = new SItem();
        final String _tmpS_name;
        _tmpS_name = _cursor.getString(_cursorIndexOfSName);
        _result.setS_name(_tmpS_name);
        final long _tmpS_id;
        _tmpS_id = _cursor.getLong(_cursorIndexOfSId);
        _result.setS_id(_tmpS_id);
        final long _tmpG_id;
        _tmpG_id = _cursor.getLong(_cursorIndexOfGId);
        _result.setG_id(_tmpG_id);
        final int _tmpS_rank;
        _tmpS_rank = _cursor.getInt(_cursorIndexOfSRank);
        _result.setS_rank(_tmpS_rank);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfIpList);
        final List<String> _tmpIpList;
        _tmpIpList = __listConvert.revertData(_tmp);
        _result.setIpList(_tmpIpList);
        final String _tmpIcon_name;
        _tmpIcon_name = _cursor.getString(_cursorIndexOfIconName);
        _result.setIcon_name(_tmpIcon_name);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
