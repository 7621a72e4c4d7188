/*
 * Groups four optional ADDetail blocks, one for each serialized key such as sc_loading_ads, with
 * value equality over all four.
 */
package sec.biz.control

import com.google.gson.annotations.SerializedName

class ADCONTENT(
    @SerializedName("sc_loading_ads")
    var sc_loading_ads: ADDetail?,
    @SerializedName("sc_connect_ads")
    var sc_connect_ads: ADDetail?,
    @SerializedName("sc_disconnect_ads")
    var sc_disconnect_ads: ADDetail?,
    @SerializedName("sc_result_ads")
    var sc_result_ads: ADDetail?
) {
    override fun toString(): String {
        // Each block starts on its own line and prints as the text null when absent, because
        // string templates render a null reference that way.
        return "\n ad_loading->${sc_loading_ads}" +
                " \n ad_connect->${sc_connect_ads}" +
                " \n ad_disconnect->${sc_disconnect_ads}" +
                " \n ad_results_page->${sc_result_ads} "
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ADCONTENT) return false
        return sc_loading_ads == other.sc_loading_ads &&
                sc_connect_ads == other.sc_connect_ads &&
                sc_disconnect_ads == other.sc_disconnect_ads &&
                sc_result_ads == other.sc_result_ads
    }

    override fun hashCode(): Int {
        // A missing block adds 0, so a value with only sc_result_ads set hashes to that detail's
        // hash alone: the three leading zeros stay zero through each multiply by 31.
        var result = sc_loading_ads?.hashCode() ?: 0
        result = 31 * result + (sc_connect_ads?.hashCode() ?: 0)
        result = 31 * result + (sc_disconnect_ads?.hashCode() ?: 0)
        result = 31 * result + (sc_result_ads?.hashCode() ?: 0)
        return result
    }
}
