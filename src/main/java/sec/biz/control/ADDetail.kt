/*
 * Describes one ad slot: an optional list of AD entries plus click and show counts, compared by
 * value.
 */
package sec.biz.control

import com.google.gson.annotations.SerializedName

class ADDetail(
    @SerializedName("effervescence")
    var ad_sources: List<AD>?,
    @SerializedName("nostalgia")
    val clicktime: Int,
    @SerializedName("ephemeral")
    val showtime: Int
) {
    override fun toString(): String {
        return "showtime:${showtime} clicktime:${clicktime} ad_sources -> ${ad_sources} "
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ADDetail) return false
        // List equality checks each AD in order with AD.equals, so the same entries in a different
        // order make two details unequal.
        return ad_sources == other.ad_sources &&
                clicktime == other.clicktime &&
                showtime == other.showtime
    }

    override fun hashCode(): Int {
        var result = ad_sources?.hashCode() ?: 0
        result = 31 * result + clicktime
        result = 31 * result + showtime
        return result
    }
}
