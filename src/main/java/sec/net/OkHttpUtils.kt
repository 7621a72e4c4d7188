/*
 * Sends GET requests to BASE_URAL through one shared OkHttp client and decodes the replies for
 * SecCallBack subclasses. normalGet tags each request with the package name, version name, countID
 * and device identifier, both as headers and, through pkgUrl, as query parameters. A reply body is
 * unscrambled by decrypt, Base64-decoded, stripped of its wrapper characters and read as a
 * BizEntity, whose status picks onSuccess or onFailed. countID is shared state: every request
 * reads it, and each reply overwrites it. init must run before normalGet, since client is
 * lateinit.
 */
package sec.net

import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.github.shadowsocks.Core
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import sec.biz.e.UPDATE_INFO
import sec.util.DeviceUtils
import sec.util.L
import sec.util.LiveDataEventBus

object OkHttpUtils {
    lateinit var client: OkHttpClient
    /**
     * Bound to the main looper, so onSuccess and onFailed run on the main thread while OkHttp's
     * callbacks run on its worker threads.
     */
    private var mHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Read and write timeouts are 10 seconds. Other settings keep OkHttp's defaults.
     */
    fun init() {
        val builder = OkHttpClient.Builder()
        builder.readTimeout(10000, TimeUnit.MILLISECONDS)
        builder.writeTimeout(10000, TimeUnit.MILLISECONDS)
        client = builder.build()
    }
    /**
     * The returned Call is already enqueued, so the caller can only cancel it. The result arrives
     * through callback.
     */
    fun normalGet(url: String,callback: SecCallBack): Call {
        val request = Request.Builder().apply {
            get()
            addHeader("ppgg", Core.app.packageName)
            addHeader("ccrr", countID.toString())
            addHeader("vvrr", Core.packageInfo.versionName)
            addHeader("ddee", DeviceUtils.getUniqueIdentifier())
        }
        request.url(pkgUrl(url))
        return client.newCall(request.build()).apply {
            enqueue(callback)
        }
    }
    /**
     * Subclasses implement onSuccess and onFailed, and both are only called through mHandler. A
     * transport failure becomes NetworkError.
     */
    abstract class SecCallBack:Callback{
        override fun onFailure(call: Call, e: IOException) {
            L.e("NET","Request Failed! url -> \n ${call.request().url} \n $e")
            mHandler.post{
                onFailed(ErrorCode.NetworkError)
            }
        }

        override fun onResponse(call: Call, response: Response) {
            L.e("NET","Request Success url -> \n ${call.request().url} \n head->${call.request().headers} \nCode:${response.code}" )
            try {
                // Without a ccrr header, the current countID is written back. While it is still
                // 9999, that stores a fresh random value such as 4821, which later reads return. A
                // non-numeric header makes toInt throw, and the request ends as UnKnown.
                OkHttpUtils.countID = response.header("ccrr",OkHttpUtils.countID.toString())?.toInt() ?: OkHttpUtils.countID
                // The body goes through decrypt and then a UTF-8 Base64 decode. An empty body
                // yields an empty string, which makes the wrapper strip below throw and ends as
                // UnKnown.
                val reqString = Base64.decode(decrypt(response.body?.string() ?: ""),Base64.DEFAULT).toString(charset = Charsets.UTF_8)
                L.e("NET","Request Success Data -> $reqString" )
                // The decoded payload is wrapped in one extra character on each side
                val JsonStr = reqString.subSequence(1,reqString.length - 1).toString()
                // Parsed here only for the status. data stays untyped because the class literal
                // carries no type argument.
                val biz = GsonBuilder().create().fromJson(JsonStr ,BizEntity::class.java)
                if(biz.isRequestSuccess()){
                    mHandler.post{
                        // resultaat is passed on as raw JSON text, so each caller parses its own
                        // type. A missing field or a throwing callback is reported to onFailed.
                        try {
                            val entity = JSONObject(JsonStr)
                            val data = entity.getString("resultaat")
                            onSuccess(data)
                        }catch (e: Exception){
                            L.e("NET","Request failed Data -> " + e.message)
                            onFailed(ErrorCode.UnKnown)
                        }
                    }
                }else{
                    // For Update, resultaat is also parsed into UPDATE_INFO and posted before
                    // onFailed. A malformed payload throws into the catch, so onFailed gets
                    // UnKnown instead of Update.
                    val errorCode = biz.handleErrorResult()
                    if(errorCode == ErrorCode.Update){
                        val entity = JSONObject(JsonStr)
                        val data = entity.getString("resultaat")
                        // Event 0: app update required
                        LiveDataEventBus.postValue<UPDATE_INFO>(0,
                            Gson().fromJson(data,UPDATE_INFO::class.java))
                    }else if(errorCode == ErrorCode.BAN){
                        // Event 1: app banned
                        LiveDataEventBus.postValue<Any>(1,Any())
                    }
                    mHandler.post{
                        onFailed(errorCode)
                    }
                }
            }catch (e: Exception){
                L.e("NET","Request failed Data -> " + e.message)
                mHandler.post{
                    onFailed(ErrorCode.UnKnown)
                }
            }
        }
        abstract fun onSuccess(data: String)

        abstract fun onFailed(code: ErrorCode)
    }


    var BASE_URAL: String = "https://api.backend.example"

    /**
     * Joins BASE_URAL and url with no separator and appends the same four values sent as headers.
     * For example, "/list" gets "?ppgg=…", while "/list?a=1" gets "&ppgg=…", so its existing query
     * is kept.
     */
    fun pkgUrl(url: String): String{
        val buffer = StringBuilder(BASE_URAL + url)
        if(url.contains("?")){
            buffer.append("&ppgg=").append(Core.app.packageName)
                .append("&vvrr=").append(Core.packageInfo.versionName)
                .append("&ccrr=").append(countID)
                .append("&ddee=").append(DeviceUtils.getUniqueIdentifier())
        }else{
            buffer.append("?ppgg=").append(Core.app.packageName)
                .append("&vvrr=").append(Core.packageInfo.versionName)
                .append("&ccrr=").append(countID)
                .append("&ddee=").append(DeviceUtils.getUniqueIdentifier())
        }

        return buffer.toString()
    }

    // 9999 means no id has been assigned by the server yet; a random one is used instead
    var countID: Int = 9999
        get() {
            // While unset, each read draws anew, so the header and the query parameter of one
            // request can carry different numbers.
            return if(field == 9999){
                (1000..9999).random()
            }else
                field
        }

    /**
     * Undoes a column interleave over the longest prefix whose length is a multiple of 5, then
     * appends the leftover 1 to 4 characters unchanged. For example, "abcdefghij" has perLen 2 and
     * gives "acegi" + "bdfhj" = "acegibdfhj", while "abcdefghijkl" does the same and keeps "kl".
     * Empty input returns "".
     */
    fun decrypt(data: String) :String{
        var content = data
        var suffix = ""
        if (data.length%5 != 0) {
            val end = data.length - data.length % 5
            content = data.substring(0,end)
            suffix = data.substring(end,data.length)
        }
        val perLen = content.length/5
        var rawCotent = ""
        for (index in 0 until perLen) {
            rawCotent += cussplit(content,index,perLen)
        }
        return "$rawCotent$suffix"
    }

    /**
     * Takes every step-th character of source, starting at offset start. With a source length of 5
     * × step and start below step, the indices 0, step, …, 4 × step all fall inside the slice, so
     * each call yields exactly 5 characters.
     */
    fun cussplit(source: String, start: Int,step: Int) : String {
        var result = ""
        val s = source.slice(IntRange( start, source.length-1))
        for (index in 0 until source.length step step) {
            result += s[index]
        }
        return result
    }
}
