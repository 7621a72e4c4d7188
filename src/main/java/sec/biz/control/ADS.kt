/*
 * Top-level ad configuration read by Gson: two overall counts, an optional ADCONTENT and a rate
 * field.
 */
package sec.biz.control

import com.google.gson.annotations.SerializedName

class ADS(
    @SerializedName("aborigines")
    var allCanClickTimes: Int,
    @SerializedName("oatmeal")
    var allCanShowTimes: Int,
    @SerializedName("blossom")
    var content: ADCONTENT?
) {
    /**
     * The JSON key is rate while the property is random; toString prints it, but equals and
     * hashCode leave it out, so configurations differing only here compare equal.
     */
    @SerializedName("rate")
    var random: Int = 100

    override fun toString(): String {
        return "rate:${random} allshowtimes:${allCanShowTimes} allclicktimes:${allCanClickTimes}  \n ${content}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ADS) return false
        return allCanClickTimes == other.allCanClickTimes &&
                allCanShowTimes == other.allCanShowTimes &&
                content == other.content
    }

    override fun hashCode(): Int {
        var result = allCanClickTimes
        result = 31 * result + allCanShowTimes
        result = 31 * result + (content?.hashCode() ?: 0)
        return result
    }
}
