/*
 * Generic reply envelope that Gson maps by the serialized names. status decides success and which
 * ErrorCode a failure maps to.
 */
package sec.net

import com.google.gson.annotations.SerializedName

class BizEntity<T>{
    /**
     * Stays -1 when the reply has no status field, which counts as failure and maps to UnKnown.
     */
    @SerializedName("staat")
    var status: Int = -1

    @SerializedName("resultaat")
    var data: T? = null

    @SerializedName("tekst")
    var info: String = ""

    fun isRequestSuccess() = status == 100

    // Server status codes: 100 success, 61004 update required, 61070 banned
    fun handleErrorResult() = when(status){
        100 -> ErrorCode.Success
        61004 -> ErrorCode.Update
        61070 -> ErrorCode.BAN
        else -> ErrorCode.UnKnown
    }

}
