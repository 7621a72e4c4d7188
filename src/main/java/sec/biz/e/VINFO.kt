/*
 * Holds one entry's port, pwd, mode and mtd, read from JSON under short keys.
 */
package sec.biz.e

import com.google.gson.annotations.SerializedName

data class VINFO(
    @SerializedName("sa")
    val port: Int,
    @SerializedName("ss")
    val pwd: String,
    @SerializedName("ta")
    val mode: String,
    @SerializedName("ma")
    val mtd: String
)
