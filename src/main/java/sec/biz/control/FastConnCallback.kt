/*
 * Picks a server for the fast connect from the fetched list. Each server's ip is pinged and the
 * results are collected. After a 3 s pause, one of the three fastest finished servers is chosen at
 * random, falling back to any random server. The connection then starts no earlier than
 * minConnTime after startTime. An empty list shows a failure toast instead.
 */
package sec.biz.control

import com.github.shadowsocks.Core
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import sec.biz.R
import sec.biz.e.VPNDetail
import sec.util.L
import sec.util.UIUtils

/**
 * startTime is the moment the connect began, used to enforce VpnController.minConnTime.
 */
internal class FastConnCallback constructor(private val startTime: Long) :
    (ArrayList<VPNDetail>) -> Unit {

    override fun invoke(rst: ArrayList<VPNDetail>) {
        if (rst.isNotEmpty()) {
            var item: VPNDetail? = null
            val sortList = ArrayList<PingData>()
            L.e("SMART", "SERVER data -> $rst")
            val list = ArrayList<PingData>(rst.size)
            rst.forEach {
                // The server id travels with each ping so a result can be mapped back to its
                // VPNDetail.
                list.add(PingData(it.ip, n_id = it.id))
            }
            L.e("SMART", "waitList data -> $rst")
            // The first callback receives each ping result as it arrives, and the trailing block
            // starts the selection.
            PingNetUtil.startPing(list, 1, 1, {
                // Each ping reports from its own thread.
                synchronized(sortList) {
                    sortList.add(it)
                    L.e("SMART", "Ping entity -> $sortList")
                }
            }) {
                L.e("SMART", "Action")
                // The 3000 ms delay runs on an io thread, and the selection itself runs on the
                // main thread afterwards.
                Observable.just(1).delay(3000, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        L.e("SMART", "PING data -> $sortList")
                        try {
                            if (sortList.size > 1) {
                                // Ascending by tms, so the fastest result comes first.
                                sortList.sortBy { it.tms }
                            }
                            val intList = sortList.filter {
                                it.isFinish()
                            }
                            L.e("SMART", "SORT filter data -> $intList")
                            // pick one of the three fastest finished servers at random
                            item = if (intList.isNotEmpty()) {
                                // With five finished results, topList holds the first three and
                                // the random index is 0, 1 or 2. With two results, both are
                                // candidates.
                                val topList = intList.subList(0, minOf(intList.size, 3))
                                val nId = topList[(0 until topList.size).random()].n_id
                                // If no server id matches, item stays null and goToConn receives
                                // null.
                                rst.firstOrNull {
                                    it.id == nId
                                }
                            } else {
                                // When no ping finished, any server from the list is used.
                                rst.random()
                            }
                            L.e("SMART", "CHOSE data -> $item")

                            // For example, with minConnTime 3000 and 1200 ms elapsed since
                            // startTime, rest1 is 1800, so goToConn runs 1800 ms later. A zero or
                            // negative value connects at once.
                            val rest1 = VpnController.minConnTime - System.currentTimeMillis() + startTime
                            if (rest1 > 0) {
                                Observable.just(1).delay(rest1, TimeUnit.MILLISECONDS)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe { VpnController.goToConn(item) }
                            } else {
                                //去连接
                                VpnController.goToConn(item)
                            }
                        } catch (e: Exception) {
                            // Any exception during selection falls back to a random server, with
                            // the same minimum-time wait.
                            item = rst.random()
                            val rest1 = VpnController.minConnTime - System.currentTimeMillis() + startTime
                            if (rest1 > 0) {
                                Observable.just(1).delay(rest1, TimeUnit.MILLISECONDS)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe { VpnController.goToConn(item) }
                            } else {
                                //去连接
                                VpnController.goToConn(item)
                            }
                        }
                    }
            }
        } else {
            // With no servers nothing is pinged: a toast is shown, event code 1 is posted as a
            // failure and the state is set to 0.
            UIUtils.showToast(Core.app.getString(R.string.conn_failed))
            EventUploader.postConnEvent(1, "", false, 0)
            VpnController.changeVPNState(0)
        }
    }
}
