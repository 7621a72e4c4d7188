/*
 * Wires the Room database for the server, group and counter tables. createOpenHelper builds the
 * SQLite helper, whose callback creates or drops the tables and stamps the identity hash, and
 * createInvalidationTracker watches the same three tables. The DAO getters build their
 * implementations lazily, and all of them share this database. clearAllTables empties the three
 * tables in one transaction.
 */
package sec.biz.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

import sec.biz.control.Counter;
import sec.biz.control.CounterDao_Impl;
import sec.biz.e.SItem;
import sec.biz.e.SItemDao_Impl;
import sec.biz.e.ServerGroup;
import sec.biz.e.ServerGroupDao_Impl;

/**
 * The SecureDB that Room.databaseBuilder looks up by name: schema version 3 with the tables the
 * DAO implementations read and write. Each DAO is made once.
 */
public final class SecureDB_Impl extends SecureDB {
  private volatile ServerGroup.Dao _groupList;

  private volatile SItem.Dao _serverItem;

  private volatile Counter.CDao _counterDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 3 is the schema version that RoomOpenHelper compares with the stored one.
    // IDENTITY_HASH is passed as both the current hash and the legacy hash.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // t_s holds servers keyed by s_id and shares the g_id column with t_r. The ips list is
        // kept as a single text column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `t_s` (`s_name` TEXT, `s_id` INTEGER NOT NULL, `g_id` INTEGER NOT NULL, `s_rank` INTEGER NOT NULL, `ips` TEXT, `icon_name` TEXT, PRIMARY KEY(`s_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `t_r` (`g_id` INTEGER NOT NULL, `g_rank` INTEGER NOT NULL, `isFree` INTEGER NOT NULL, `icon_name` TEXT, `g_name` TEXT, PRIMARY KEY(`g_id`))");
        // The same table the 2 to 3 migration leaves.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `c_count` (adType INTEGER NOT NULL DEFAULT 0,count INTEGER NOT NULL DEFAULT 0,countType INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(adType, countType))");
        // The master table stores IDENTITY_HASH so that a later open can compare the stored hash
        // with the expected one.
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        _db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `t_s`");
        _db.execSQL("DROP TABLE IF EXISTS `t_r`");
        _db.execSQL("DROP TABLE IF EXISTS `c_count`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the opened database for the base class and starts table change tracking on it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Accepts the schema as valid without inspecting the tables.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  /**
   * Written into the master table on create. When the stored hash differs on a later open,
   * RoomOpenHelper throws instead of opening the database.
   */
  private static final String IDENTITY_HASH = "sec.biz.data.SecureDB/3";

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The two empty maps mean no shadow tables and no views. The three names are the tables whose
    // writes notify observers.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, java.util.Set<String>>(0), "t_s", "t_r", "c_count");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the database allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes commit together, or, if one throws, none of them does.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `t_s`");
      _db.execSQL("DELETE FROM `t_r`");
      _db.execSQL("DELETE FROM `c_count`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public ServerGroup.Dao groupList() {
    // The unlocked first check keeps the common path free of the lock. The second check under the
    // lock stops two threads that both passed the first check from building two DAOs; the other
    // two getters follow the same pattern.
    if (_groupList == null) {
      synchronized (this) {
        if (_groupList == null) {
          _groupList = new ServerGroupDao_Impl(this);
        }
      }
    }
    return _groupList;
  }

  @Override
  public SItem.Dao serverItem() {
    if (_serverItem == null) {
      synchronized (this) {
        if (_serverItem == null) {
          _serverItem = new SItemDao_Impl(this);
        }
      }
    }
    return _serverItem;
  }

  @Override
  public Counter.CDao counterDao() {
    if (_counterDao == null) {
      synchronized (this) {
        if (_counterDao == null) {
          _counterDao = new CounterDao_Impl(this);
        }
      }
    }
    return _counterDao;
  }
}
