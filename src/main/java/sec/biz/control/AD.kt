/*
 * Holds one ad source entry read by Gson, whose SerializedName keys map JSON fields onto these
 * properties. equals compares all seven properties, and hashCode mixes the same seven, so equal
 * entries always hash alike.
 */
package sec.biz.control

import com.google.gson.annotations.SerializedName

class AD(
    @SerializedName("deja")
    var ID: String,
    @SerializedName("rosemary")
    var ON: Boolean,
    @SerializedName("explain")
    var expiretime: Long,
    @SerializedName("bazinga")
    var platform: String,
    @SerializedName("serendipity")
    var rank: Int,
    @SerializedName("serenity")
    var type: String,
    @SerializedName("more_settings")
    var moreSettings: ADSetting?
) {
    override fun toString(): String {
        // Leaves out platform and type, so two entries that print the same text can still be
        // unequal.
        return "ID->$ID ON->$ON Rank->$rank expiretime->$expiretime  moreSetting->${moreSettings}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AD) return false
        return (ID == other.ID &&
                ON == other.ON &&
                expiretime == other.expiretime &&
                platform == other.platform &&
                rank == other.rank &&
                type == other.type &&
                moreSettings == other.moreSettings)
    }

    override fun hashCode(): Int {
        // Each step multiplies by 31 in Int arithmetic, which wraps silently on overflow; ON adds
        // 1 when true and 0 when false.
        var result = ID?.hashCode() ?: 0
        result = 31 * result + (if (ON) 1 else 0)
        result = 31 * result + expiretime.hashCode()
        result = 31 * result + (platform?.hashCode() ?: 0)
        result = 31 * result + rank
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (moreSettings?.hashCode() ?: 0)
        return result
    }
}
