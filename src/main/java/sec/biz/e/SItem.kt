/*
 * Stores one server row in table t_s, filled from JSON through the Gson names and saved by Room.
 * Its Dao clears rows, replaces them, and reads them by group id or by s_id.
 */
package sec.biz.e

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.TypeConverters

import com.google.gson.annotations.SerializedName

import sec.biz.data.ListConvert

@Entity(tableName = "t_s")
class SItem {

    @PrimaryKey
    @SerializedName("v_id")
    var s_id: Long = 0

    @SerializedName("v_n")
    var s_name: String? = null

    @SerializedName("v_i")
    var icon_name: String = ""

    @SerializedName("v_r")
    var s_rank = 0

    @SerializedName("ips")
    @TypeConverters(ListConvert::class)
    @ColumnInfo(name = "ips")
    var ipList: List<String>? = null

    /**
     * queryAll matches rows on this id; it has no JSON name of its own.
     */
    var g_id: Long = 0

    @androidx.room.Dao
    interface Dao {

        @Query("DELETE FROM t_s")
        fun deleteAll()

        /**
         * Rows whose s_id already exists are overwritten, not duplicated.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun saveALL(items: List<SItem>)

        @Query("SELECT * FROM t_s WHERE g_id=:id")
        fun queryAll(id:Long): List<SItem>

        /**
         * A missing id comes back as null.
         */
        @Query("SELECT * FROM t_s WHERE s_id=:id LIMIT 1")
        fun queryById(id:Long): SItem?
    }

}
