/*
 * A Room entity keeps one tally per pair of ad type and count type, and CDao reads, writes, clears
 * and sums those rows. showPlus and clickPlus each read the row for their pair, add one to it or
 * create it with count 1, then save it with REPLACE so it overwrites the stored row under the same
 * key.
 */
package sec.biz.control

import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import sec.biz.data.SecureDB
import sec.util.L

/**
 * Holds one counter per ad type and count type; countType 0 counts shows and 1 counts clicks,
 * going by showPlus and clickPlus.
 */
@Entity(primaryKeys = ["adType", "countType"])
class Counter(val adType: Int, var count: Int, val countType: Int) {
    override fun toString(): String {
        return "type = $adType count = $count showTYpe:$countType"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Counter) return false

        // count is part of equality, so two objects for the same stored row differ once their
        // counts differ.
        if (adType != other.adType || count != other.count || countType != other.countType)
            return false
        return true
    }

    override fun hashCode(): Int {
        // For adType 2, count 5 and countType 1 this gives 31 * (62 + 5) + 1 = 2078.
        return 31 * (31 * adType + count) + countType
    }

    interface CDao {
        /**
         * REPLACE lets the same call insert a new row or overwrite the existing row with the same
         * adType and countType.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun saveCount(counter: Counter)

        /**
         * Returns null when no row exists, which tells showPlus and clickPlus to start at 1.
         */
        @Query("select * from Counter where adType = :arg0 and countType = :arg1 limit 1")
        fun queryByType(adType: Int, counttype: Int): Counter?

        @Query("delete from Counter")
        fun clearAll()

        /**
         * Sums one count type over all ad types: 0 gives every show, 1 every click.
         */
        @Query("select sum(count) from Counter where countType = :arg0")
        fun countAll(countType: Int): Int
    }

    companion object {
        fun showPlus(type: Int) {
            val countModel = SecureDB.counterDB.queryByType(type, 0)
            val counter = if (countModel != null) {
                // The loaded object is changed in place and saved, so a stored count of 4 becomes
                // 5.
                countModel.count++
                countModel
            } else {
                Counter(type, 1, 0)
            }
            SecureDB.counterDB.saveCount(counter)
            L.AD("SAVE AD ShowCount type:$type count:${counter.count}")
        }

        fun clickPlus(type: Int) {
            val countModel = SecureDB.counterDB.queryByType(type, 1)
            val counter = if (countModel != null) {
                countModel.count++
                countModel
            } else {
                Counter(type, 1, 1)
            }
            SecureDB.counterDB.saveCount(counter)
            L.AD("SAVE AD ClickCount type:$type count:${counter.count}")
        }
    }
}
