/*
 * Sends analytics events to the hosts in ipList by HTTP POST, taking the hosts in turn. postEvent
 * waits for Adjust to return the Google advertising id and then sends app and device fields.
 * postConnEvent sends a connection result that buildEvent assembles. Both senders enqueue the
 * request on the shared OkHttp client. After a network failure or any status other than 200, each
 * sender calls itself again ten seconds later. Each sender keeps its pending retry in its own
 * Disposable and disposes it on entry. Both senders share the index counter, so their calls take
 * turns over the same host rotation.
 */
package sec.biz.control

import android.os.Build
import com.adjust.sdk.Adjust
import com.github.shadowsocks.Core
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import sec.net.OkHttpUtils
import sec.util.DeviceUtils
import sec.util.L

object EventUploader {
    /**
     * Each entry is a scheme and host, and "/evets/e1/" is appended to it to form the endpoint.
     */
    var ipList: List<String> = listOf("https://api-one.example", "https://api-two.example")
    /**
     * Rotation counter shared by both senders, taken modulo ipList.size. With two hosts,
     * successive calls pick entries 0, 1, 0, 1. ipList must not be empty, or the modulo throws.
     */
    var index = 0

    fun postEvent() {
        // Cancels a retry still waiting from an earlier failure, so a direct call replaces that
        // retry instead of starting a second chain.
        eventDisable?.dispose()
        // The host is chosen before the counter moves. For example, index 3 with two hosts picks
        // ipList[1] and leaves index at 4. A retry calls postEvent again, so it moves on to the
        // next host.
        val currentDomen = ipList[index % ipList.size];
        index++
        Adjust.getGoogleAdId(Core.app) { id ->
            val jArray = JSONArray()
            val _eventObj = JSONObject()
            // A new random id is made on every call, so a retried event carries a different eId.
            _eventObj.put("eId", UUID.randomUUID())
            _eventObj.put("app", Core.app.packageName)
            _eventObj.put("appVer", Core.packageInfo.versionName)
            _eventObj.put("os ", "android")
            _eventObj.put("osVer ", android.os.Build.VERSION.RELEASE)
            _eventObj.put("Id1", DeviceUtils.getUniqueIdentifier())
            _eventObj.put("Id2", Adjust.getAdid())
            _eventObj.put("lat", 0)
            _eventObj.put("model", Build.MODEL)
            val locale = Locale.getDefault().toString()
            _eventObj.put("locale", locale)
            _eventObj.put("build", "Build/" + Build.VERSION.RELEASE + "}")
            // params is an array holding a single object whose arg is "et1".
            val params = JSONArray()
            val _param1 = JSONObject()
            _param1.put("arg", "et1")
            params.put(_param1)
            _eventObj.put("params", params)
            _eventObj.put("Id3", id)
            _eventObj.put("localTs", System.currentTimeMillis())// epoch milliseconds
            jArray.put(_eventObj)

            // The request body is a one-element JSON array that wraps the event object.
            val r = jArray.toString()
            L.e("NET", "postEvent Event -> " + r);

            var requestB = Request.Builder();
            requestB.post(
                r.toRequestBody("application/json; charset=UTF-8".toMediaTypeOrNull())
            )
            requestB.url(currentDomen + "/evets/e1/")
            val request = requestB.build()
            // enqueue runs the call asynchronously, and OkHttp invokes the callbacks on its own
            // threads.
            OkHttpUtils.client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    L.e("NET", "postEvent Failed -> " + e.message);

                    // Waits ten seconds, then calls postEvent on the main thread, which rebuilds
                    // the event and uses the next host.
                    eventDisable = Observable.just(1).delay(10000, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe { data -> postEvent() }
                }

                override fun onResponse(call: Call, response: Response) {
                    // string() consumes the response body, so the body is read only once, here,
                    // for the log.
                    L.e(
                        "NET",
                        "postEvent Success -> \n request:${call.request()} \nCode ${response.code} response->${
                            response.body?.string() ?: "null"
                        } ! "
                    );
                    // Only exactly 200 counts as success; any other code, including other 2xx
                    // codes, schedules the same ten-second retry.
                    if(response.code != 200) {
                        eventDisable = Observable.just(1).delay(10000, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { data -> postEvent() }
                    }
                }
            })
        }
    }

    /**
     * Separate holders for the two senders, so a connection retry and a general event retry never
     * dispose each other.
     */
    private var connDisable: Disposable? = null;
    private var eventDisable: Disposable? = null

    /**
     * state is sent as "return", ip as "proxy" and useTime as "keep". isPostConn is inverted into
     * isSmart, so true sends "choice" and false sends "smart".
     */
    fun postConnEvent(state: Int, ip: String, isPostConn: Boolean, useTime: Long) {
        connDisable?.dispose()
        val domen = ipList[index % ipList.size];
        index++;
        val result = buildEvent(state, useTime, ip, !isPostConn)
        L.e("NET", "postCONNEvent Event -> " + result);
        var requestB = Request.Builder();
        requestB.post(
            RequestBody.create("application/json; charset=UTF-8".toMediaTypeOrNull(), result.toString())
        );
        requestB.url(domen + "/evets/e1/")
        val request = requestB.build()
        OkHttpUtils.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                L.e("NET", "postCONNEvent Failed -> " + e.message);
                // The retry passes the original arguments back, so the rebuilt event carries the
                // same values but goes to the next host.
                connDisable = Observable.just(1).delay(10000, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe { data -> postConnEvent(state, ip, isPostConn, useTime) }
            }

            override fun onResponse(call: Call, response: Response) {
                L.e(
                    "NET",
                    "postCONNEvent Success -> \n request:${call.request()} \nCode ${response.code} response->${
                        response.body?.string() ?: "null"
                    } ! "
                );
                // As in postEvent, any code other than 200 schedules another attempt.
                if(response.code != 200) {
                    connDisable = Observable.just(1).delay(10000, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe { data -> postConnEvent(state, ip, isPostConn, useTime) }
                }
            }
        })
    }

    /**
     * Returns a one-element array whose object holds the app identity fields and a params2 object.
     * Note the argument order: allSelect ends up under "keep", not next to isConnected.
     */
    fun buildEvent(
        isConnected: Int, allSelect: Long, proxy: String, isSmart: Boolean
    ): JSONArray {
        val jArray = JSONArray()
        val _event = JSONObject()
        _event.put("app", Core.app.packageName)
        _event.put("appVer", Core.packageInfo.versionName)
        _event.put("Id1", DeviceUtils.getUniqueIdentifier())
        _event.put("et2", "et2")
        val params = JSONObject()
        params.put("return", isConnected);//返回码
        params.put("proxy", proxy);
        params.put("st2", if (isSmart) "smart" else "choice");//智能选择 自主选择
        params.put("keep", allSelect);
        _event.put("params2", params)
        jArray.put(_event);
        return jArray
    }
}
