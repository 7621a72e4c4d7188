/*
 * Fetches server details, fast-connect lists, ad config and server group lists over HTTP, parses
 * each JSON body with Gson and reports back through success and failure callbacks supplied by the
 * caller. Only the group list is written to SecureDB, which lets getLocListFromDao rebuild it
 * later without the network. getLocListPin takes groups from either source, pings one address per
 * server item and gathers the results in the shared pingCache before handing that map to the
 * caller. A Gson exception goes to the same failure callback as a failed request.
 */
package sec.biz.control

import com.github.shadowsocks.preference.DataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import sec.biz.data.SecureDB
import sec.biz.e.ServerGroup
import sec.biz.e.VPNDetail
import sec.net.ErrorCode
import sec.net.OkHttpUtils
import sec.util.L
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object CoreResourceProvider {

    /**
     * Keyed by ping address, with values such as "42 ms"; entries are only added or overwritten
     * here and never removed, so each post also carries results from earlier runs.
     */
    val pingCache: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    /**
     * nId goes into the query string as given; both a parse error and a failed request end in
     * onfailed, and the ErrorCode is not passed on.
     */
    fun postDecConn(nId: String, onSuccess: (VPNDetail) -> Unit, onfailed: () -> Unit) {
        OkHttpUtils.normalGet("/api/s2/keuze/?v_i=$nId", object : OkHttpUtils.SecCallBack() {
            override fun onSuccess(result: String) {
                try {
                    onSuccess(Gson().fromJson(result, object : TypeToken<VPNDetail>() {}.type))
                } catch (e: Exception) {
                    onfailed()
                }
            }

            override fun onFailed(errorCode: ErrorCode) {
                onfailed()
            }
        })
    }

    /**
     * Expects a JSON array of VPNDetail; unlike the group list, the result is not stored.
     */
    fun fastConn(onSuccess: (ArrayList<VPNDetail>) -> Unit, onfailed: () -> Unit) {
        OkHttpUtils.normalGet("/api/s2/slim/", object : OkHttpUtils.SecCallBack() {
            override fun onSuccess(result: String) {
                try {
                    onSuccess(Gson().fromJson(result, object : TypeToken<ArrayList<VPNDetail>>() {}.type))
                } catch (e: Exception) {
                    L.e("TEMP", "list $e")
                    onfailed()
                }
            }

            override fun onFailed(errorCode: ErrorCode) {
                onfailed()
            }
        })
    }

    fun getADConfig(succ: (ADS) -> Unit, onfailed: () -> Unit) {
        OkHttpUtils.normalGet("/api/s2/mon/", object : OkHttpUtils.SecCallBack() {
            override fun onSuccess(result: String) {
                try {
                    // The raw body is stored only once it parses, so a body that fails to parse
                    // leaves the saved ad config as it was.
                    val ads: ADS = Gson().fromJson(result, object : TypeToken<ADS>() {}.type)
                    DataStore.ad_config = result
                    succ(ads)
                } catch (e: Exception) {
                    L.e("TEMP", "list $e")
                    onfailed()
                }
            }

            override fun onFailed(errorCode: ErrorCode) {
                onfailed()
            }
        })
    }

    /**
     * Groups and their items live in separate tables, so each group's serverItems is reloaded by
     * g_id; a null group query returns null and skips the loop.
     */
    fun getLocListFromDao(): List<ServerGroup>? {
        val query = SecureDB.groupListDB.queryALL()
        query?.forEach {
            it.serverItems = SecureDB.serverItemDB.queryAll(it.g_id)
        }
        return query
    }

    fun getLocListPin(items: List<ServerGroup>, post: (Map<String, String>) -> Unit) {
        val list: MutableList<PingData> = mutableListOf()
        items.forEach { it ->
            it.serverItems?.forEach {
                // Only the first IP of each item is pinged; a null or empty ipList gives "" and
                // the item is still queued with that address.
                val ip = it.ipList?.run {
                    if (this.isNotEmpty()) return@run this[0]
                    null
                } ?: ""
                list.add(PingData(ip, n_id = it.s_id.toString()))
            }
        }
        PingNetUtil.startPing(list, phaseAction = {
            if (it.isFinish()) {
                // Only finished phases are cached, keyed by address rather than n_id, so two items
                // that share an IP share one entry.
                pingCache[it.address] = "${it.tms} ms"
            }
        }, action = {
            // Hand the collected results to the caller on the main thread two seconds after all pings end
            Observable.just(1)
                    .delay(2000, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { post(pingCache) }
        })
    }

    /**
     * A body that fails to parse is reported as ErrorCode.NetworkError, while request failures
     * pass their own code through.
     */
    fun getLocListFromNet(succ: (MutableList<ServerGroup>) -> Unit, failed: (ErrorCode) -> Unit) {
        OkHttpUtils.normalGet("/api/s2/lijst/", object : OkHttpUtils.SecCallBack() {
            override fun onSuccess(result: String) {
                try {
                    val data: MutableList<ServerGroup> =
                            Gson().fromJson(result, object : TypeToken<MutableList<ServerGroup>>() {}.type)
                    // An empty list skips all saving but still reaches succ, so the caller gets
                    // the empty list.
                    if (data.isNotEmpty()) {
                        data.forEach {
                            // Each item takes its group's g_id, which getLocListFromDao later uses
                            // to query the items back per group.
                            it.serverItems?.forEach { item ->
                                item.g_id = it.g_id
                            }
                            it.serverItems?.apply { SecureDB.serverItemDB.saveALL(this) }
                        }
                        SecureDB.groupListDB.saveAll(data)
                    }
                    succ(data)
                } catch (e: Exception) {
                    L.e("TEMP", "list $e")
                    failed(ErrorCode.NetworkError)
                }
            }

            override fun onFailed(errorCode: ErrorCode) {
                failed(errorCode)
            }
        })
    }

}
