/*
 * Carries five display switches for an ad, each defaulting to true, with value equality and a hash
 * built from all five.
 */
package sec.biz.control

import com.google.gson.annotations.SerializedName

class ADSetting(
    var icon_enable: Boolean = true,
    @SerializedName("serendipity")
    var img_enable: Boolean = true,
    @SerializedName("judge")
    var cta_enable: Boolean = true,
    @SerializedName("facepalm")
    var desc_enable: Boolean = true,
    @SerializedName("lunule")
    var title_enable: Boolean = true
) {
    override fun toString(): String {
        return "icon_enable->${icon_enable} " +
                "\nimg_enable->${img_enable} " +
                "\ncta_enable->${cta_enable}" +
                "\ndesc_enable->${desc_enable}" +
                "\ntitle_enable->${title_enable}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ADSetting) return false

        if (icon_enable != other.icon_enable) return false
        if (img_enable != other.img_enable) return false
        if (cta_enable != other.cta_enable) return false
        if (desc_enable != other.desc_enable) return false
        if (title_enable != other.title_enable) return false

        return true
    }

    override fun hashCode(): Int {
        // Each switch adds 1 or 0 after a multiply by 31; with all five true the running value
        // goes 1, 32, 993, 30784, then 954305.
        var result = if (icon_enable) 1 else 0
        result = 31 * result + (if (img_enable) 1 else 0)
        result = 31 * result + (if (cta_enable) 1 else 0)
        result = 31 * result + (if (desc_enable) 1 else 0)
        result = 31 * result + (if (title_enable) 1 else 0)
        return result
    }
}
