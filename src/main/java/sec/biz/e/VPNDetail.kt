/*
 * Holds ip, domain, network and id strings read from JSON, plus a list of VINFO entries.
 */
package sec.biz.e

import com.google.gson.annotations.SerializedName

data class VPNDetail(
    @SerializedName("ists")
    val ip: String,
    @SerializedName("d")
    val domain: String,
    @SerializedName("verkko")
    val network: String,
    @SerializedName("v_ist")
    val id: String,
    @SerializedName("tilit")
    val infos: List<VINFO>
)
