package sec.biz.data

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.github.shadowsocks.Core

import java.util.concurrent.Executor

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import sec.biz.control.Counter
import sec.biz.e.SItem
import sec.biz.e.ServerGroup

@Database(
    entities = [ServerGroup::class, SItem::class, Counter::class],
    version = 3,
    exportSchema = true
)
@TypeConverters(ListConvert::class)
abstract class SecureDB : RoomDatabase() {

    abstract fun groupList(): ServerGroup.Dao

    abstract fun serverItem(): SItem.Dao

    abstract fun counterDao(): Counter.CDao

    companion object {

        /**
         * Built once on first access; every DAO getter below goes through this one instance.
         */
        val INSTANCE by lazy {
            // The Application from Core is used, so no Activity context is held by the database.
            Room.databaseBuilder(Core.app, SecureDB::class.java, "d_secure")
                .allowMainThreadQueries()
                // queries run on coroutines of the global scope
                .setQueryExecutor(Executor { command -> GlobalScope.launch { command.run() } })
                // version 2 adds the c_count table
                .addMigrations(object : Migration(1, 2) {
                    // The column types and defaults have to match the Counter entity, or Room's
                    // schema check fails on opening; the 2 to 3 migration then sets its key.
                    override fun migrate(database: SupportSQLiteDatabase) {
                        database.execSQL("Create TABLE `c_count` (adType INTEGER NOT NULL PRIMARY KEY DEFAULT 0,count INTEGER NOT NULL DEFAULT 0,countType INTEGER NOT NULL DEFAULT 0)")
                    }
                })
                // version 3 keys c_count on adType and countType together, so a type's show and
                // click counts are kept apart; the stored counts carry over
                .addMigrations(object : Migration(2, 3) {
                    override fun migrate(database: SupportSQLiteDatabase) {
                        database.execSQL("CREATE TABLE `c_count_new` (adType INTEGER NOT NULL DEFAULT 0,count INTEGER NOT NULL DEFAULT 0,countType INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(adType, countType))")
                        database.execSQL("INSERT INTO `c_count_new` SELECT adType, count, countType FROM `c_count`")
                        database.execSQL("DROP TABLE `c_count`")
                        database.execSQL("ALTER TABLE `c_count_new` RENAME TO `c_count`")
                    }
                })
                .build()
        }

        val groupListDB: ServerGroup.Dao
            get() = INSTANCE.groupList()

        val serverItemDB: SItem.Dao
            get() = INSTANCE.serverItem()

        val counterDB: Counter.CDao
            get() = INSTANCE.counterDao()

    }

}
