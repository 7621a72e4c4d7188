/*
 * Stores one server group in table t_r, as read from JSON together with its servers. Its Dao
 * reads, clears and replaces every group.
 */
package sec.biz.e

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

import com.google.gson.annotations.SerializedName

@Entity(tableName = "t_r")
data class ServerGroup(
    @PrimaryKey @SerializedName("r_id") var g_id: Long = 0,
    @SerializedName("r_r") var g_rank: Int,
    @SerializedName("r_l") var isFree: Int,
    @SerializedName("r_i") var icon_name: String = "",
    @SerializedName("r_n") var g_name: String? = null
) {
    /**
     * Room ignores this list, so it is not saved with the group and reads back as null from t_r.
     */
    @SerializedName("verkko")
    @Ignore
    var serverItems: List<SItem>? = null

    @androidx.room.Dao
    interface Dao {
        @Query("SELECT * FROM t_r")
        fun queryALL(): List<ServerGroup>

        @Query("DELETE FROM t_r")
        fun deleteAll()

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun saveAll(items: List<ServerGroup>)
    }
}
