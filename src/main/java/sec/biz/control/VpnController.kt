/*
 * Drives the VPN lifecycle on top of the shadowsocks service: picking a server, gating the connect
 * on an interstitial ad, starting and stopping the service, and publishing a numeric state through
 * vpnConnState. A connect sets state 3, then requests the ad and asks CoreResourceProvider for
 * server details in parallel. It proceeds only after finishAD sets adReady, and never sooner than
 * minConnTime after it began. Service callbacks map back onto states 0 and 1, stop the per-minute
 * heartbeat, and post a duration event once a started connection stops.
 */
package sec.biz.control

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.google.firebase.analytics.FirebaseAnalytics

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

import sec.biz.R
import sec.biz.SayHiAty
import sec.biz.data.SecureDB
import sec.biz.e.VPNDetail
import sec.biz.event.ServerChoseInfo
import sec.net.OkHttpUtils
import sec.util.DeviceUtils
import sec.util.L
import sec.util.LYSLiveData
import sec.util.UIUtils

object VpnController : ShadowsocksConnection.Callback {
    /**
     * Bound lazily to the main looper, so the connect, stop, delayed-close and duration runnables
     * posted here all run on the UI thread.
     */
    val handler: Handler by lazy { handlerInitializer() }
    /**
     * Minimum time in ms from the start of a connect attempt to performToConn; faster attempts are
     * padded with a delay.
     */
    internal val minConnTime = 3000L
    private var connADProvider: ADProvider.InterstialProvider? = null
    var headtBeatSubscribe: Disposable? = null
    /**
     * Time of the last day change seen by checkNewDay; 0 means no check has happened yet.
     */
    var checkTime = 0L
    /**
     * Set when the service reports Connected and reset after the duration event is posted; 0 means
     * there is no duration to post.
     */
    private var launchTime = 0L
    private var state = BaseService.State.Idle
    var servChoseInfo = ServerChoseInfo(true)
    val vpnConnState = LYSLiveData(VPNState())
    /**
     * lock and adReady form the handshake between the ad callbacks and threads waiting to connect.
     * Waiters loop on adReady while holding lock, and finishAD sets adReady and then notifies.
     */
    internal val lock = Any()
    internal val adReady = AtomicBoolean(false)
    val connection = ShadowsocksConnection(true)
    /**
     * Must be set by initServer before any other code reads it.
     */
    lateinit var weakContext: WeakReference<Context>

    fun initServer(context: Context) {
        weakContext = WeakReference(context)
        weakContext.get()?.let {
            // Registers this object as the callback, so stateChanged receives the service's state
            // changes.
            connection.connect(it, this)
        }
    }

    fun requestConnAD() {
        // An ad provider from an earlier attempt is interrupted before a new one replaces it.
        connADProvider?.interrupt()
        connADProvider = ADProvider.InterstialProvider(2, 8000L, requestConnADCallback())
        connADProvider?.launch()
    }

    fun finishAD() {
        // adReady is set before the lock is taken, so a waiter woken by notifyAll, or one that has
        // not started waiting yet, finds it true in its loop check.
        adReady.set(true)
        synchronized(lock) {
            (lock as Object).notifyAll()
        }
    }

    fun startLocalServer(detail: VPNDetail) {
        // The profile store is cleared first, leaving the new profile as the only one. Feature
        // settings are copied from the current main profile when there is one. Cipher, port and
        // password come from the first entry of detail.infos, which must not be empty.
        ProfileManager.clear()
        val profile = Profile().also { f -> Core.currentProfile?.main?.copyFeatureSettingsTo(f) }.also { p ->
            p.name = detail.network
            p.host = detail.ip
            p.method = detail.infos.first().mtd
            p.remotePort = detail.infos.first().port
            p.password = detail.infos.first().pwd
        }
        ProfileManager.createProfile(profile)
        Core.switchProfile(profile.id)
        Core.startService()
        L.e("EVENT", "sc_connect_success")
        FirebaseAnalytics.getInstance(Core.app).logEvent("sc_connect_success", null)
        startHeartBeat()
        // Reset last, so the next connect attempt waits for its own ad.
        adReady.set(false)
    }

    fun startHeartBeat() {
        // Emits at once and then every minute on the main thread, and each tick posts a heartbeat.
        headtBeatSubscribe = createCountDownTak(1L)
            .subscribe(heartBeatConsumer())
    }

    fun stopVpn(taskRelated: (() -> Unit)?) {
        L.e("EVENT", "sc_disconnect_success")
        FirebaseAnalytics.getInstance(Core.app).logEvent("sc_disconnect_success", null)
        Core.stopService()
        taskRelated?.invoke()
        // State 0 is posted 200 ms after the stop request rather than immediately.
        handler.postDelayed(stopVpnRunnable(), 200L)
    }

    fun choiceConn() {
        // Without a chosen server nothing happens and the state stays as it was.
        val sitem = servChoseInfo.sitem ?: return
        val sid = sitem.s_id
        val connStartTime = System.currentTimeMillis()

        changeVPNState(3)
        requestConnAD()
        CoreResourceProvider.postDecConn(sid.toString(), { vpnDetail ->
            if (adReady.get()) {
                // Pads the attempt to minConnTime. If server details arrive 1200 ms after the
                // start, delay is 3000 - 1200 = 1800 ms. At 3000 ms or later the connection starts
                // at once.
                val delay = minConnTime - (System.currentTimeMillis() - connStartTime)
                L.e("TEMP", "delay time out -> $delay")
                if (delay > 0) {
                    Observable.just(1)
                        .delay(delay, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            performToConn(vpnDetail)
                        }
                } else {
                    performToConn(vpnDetail)
                }
            } else {
                // The ad is still running, so a coroutine blocks its thread on lock until finishAD
                // and then applies the same padding. Any exception while waiting or connecting
                // resets the state to 0.
                GlobalScope.launch {
                    synchronized(lock) {

                        try {
                            // block until the connect ad has finished
                            while (!adReady.get()) {
                                (lock as Object).wait()
                            }
                            val delay = minConnTime - (System.currentTimeMillis() - connStartTime)
                            L.e("TEMP", "delay time out -> $delay")
                            if (delay > 0) {
                                Observable.just(1)
                                    .delay(delay, TimeUnit.MILLISECONDS)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe {
                                        performToConn(vpnDetail)
                                    }
                            } else {
                                performToConn(vpnDetail)
                            }
                        } catch (e: Exception) {
                            L.e("EVENT", "connect_failed")
                            FirebaseAnalytics.getInstance(Core.app).logEvent("connect_failed", null)
                            cancelConn()
                        }
                    }
                }
            }

        }, {
            // A failed server request shows a toast, posts a failure event and resets the state to
            // 0, while the ad request keeps running.
            L.e("EVENT", "sc_connect_failed")
            FirebaseAnalytics.getInstance(Core.app).logEvent("sc_connect_failed", null)
            UIUtils.showToast(Core.app.getString(R.string.conn_failed))
            EventUploader.postConnEvent(3, "", true, 0L)
            changeVPNState(0)
        })
    }

    fun cancelConn() {
        changeVPNState(0)
    }

    fun performToConn(detail: VPNDetail) {
        // startLocalServer and sayHi run on the main thread, whichever thread calls this.
        handler.post(performToConnRunnable(detail))
    }

    fun sayHi(background: Boolean) {
        SayHiAty.startPage(background)
    }

    /**
     * delta is in minutes; each emission is mapped to an empty string that carries no data.
     */
    fun createCountDownTak(delta: Long): Observable<String> = Observable.interval(0, delta, TimeUnit.MINUTES)
        .map { "" }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

    fun fastConn() {
        // Follows the same pattern as choiceConn, except that CoreResourceProvider.fastConn picks
        // the server.
        val connStartTime = System.currentTimeMillis()

        changeVPNState(3)
        requestConnAD()
        CoreResourceProvider.fastConn(fastConnSuccess(connStartTime), fastConnFailed())
    }

    fun goToConn(vpnDetail: VPNDetail?) {
        if (adReady.get()) {
            // Once the ad has finished, vpnDetail must be non-null or the !! throws.
            performToConn(vpnDetail!!)
        } else {
            // Otherwise the wait happens in connectWhenReady on a GlobalScope coroutine.
            GlobalScope.launch {
                goToConnBody(vpnDetail)
            }
        }
    }

    /**
     * 状态改变
     */
    fun changeVPNState(state: Int, detail: VPNDetail? = null) {
        // The single VPNState held by vpnConnState is changed in place and reposted, so observers
        // receive the same object each time. postValue lets this run from any thread, and
        // observers see the change once the main thread handles it.
        val newState = vpnConnState.value!!
        newState.connState = state
        newState.setConnItem(detail)
        vpnConnState.postValue(newState)
    }

    /**
     * State codes used here: 0 idle or stopped, 1 connected, 3 connecting, 4 disconnecting.
     */
    fun isConnted(): Boolean = vpnConnState.value!!.connState == 1
    fun isConnting(): Boolean = vpnConnState.value!!.connState == 3
    fun isDisconning(): Boolean = vpnConnState.value!!.connState == 4

    fun disconnectedVpn(animationEnd: Boolean, taskRelated: (() -> Unit)?) {
        // Once the animation has ended, state 4 is posted and a disconnect ad is launched with a
        // listener that receives the start time. Otherwise the service is stopped at once and
        // SayHiAty opens with background set to false.
        if (animationEnd) {
            changeVPNState(4)
            val disconnStartTime = System.currentTimeMillis()
            ADProvider.InterstialProvider(3, 8000L, disconnectedVpnCallback(disconnStartTime)).launch()
        } else {
            stopVpn(taskRelated)
            sayHi(false)
        }
    }

    fun delayClose(st: Long, taskRelated: () -> Unit) {
        // Holds the close until 2000 ms after st. For example, 500 ms already elapsed gives a 1500
        // ms delay, and 2000 ms or more runs it with no delay.
        val selectTime = 2000 - (System.currentTimeMillis() - st)
        handler.postDelayed(delayCloseRunnable(taskRelated), if (selectTime <= 0) 0 else selectTime)
    }


    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        // Idle and Stopped both publish state 0, but only Stopped also disposes the heartbeat
        // subscription.
        when (state) {
            BaseService.State.Connected -> {
                changeVPNState(1)
                launchTime = System.currentTimeMillis()
            }
            BaseService.State.Idle -> {
                changeVPNState(0)
            }
            BaseService.State.Stopped -> {
                changeVPNState(0)
                headtBeatSubscribe?.dispose()
                // A Stopped with no Connected recorded since the last post produces no duration
                // event.
                if (launchTime == 0L) return
                handler.postDelayed(stateChangedRunnable(), 500L)
            }
            else -> {}
        }
    }

    fun postHeartEvent(h: Int) {
        val host = Core.currentProfile?.main?.host ?: return
        // The heartbeat goes to the current server's host and carries the package name, app
        // version, the tick count as lv, and the device identifier.
        val request = Request.Builder().get()
            .url("https://$host/sec3_ll/?app=${Core.app.packageName}&appVer=${Core.packageInfo.versionName}&lv=$h&Id1=${DeviceUtils.getUniqueIdentifier()}&pw=s")
            .build()
        try {
            OkHttpUtils.client.newCall(request).enqueue(postHeartEventCallback())
        } catch (e: Exception) {
        }
    }

    override fun onServiceConnected(service: IShadowsocksService) {
    }

    fun checkNewDay() {
        // The first call only records the time. Later calls compare calendar year and day of year
        // in the default time zone, so a check at 23:59 followed by one at 00:01 clears
        // SecureDB.counterDB and moves checkTime forward.
        if (checkTime == 0L) {
            checkTime = System.currentTimeMillis()
        } else {
            val nowCalendar = Calendar.getInstance()
            val lastCalendar = Calendar.getInstance().also { it.timeInMillis = checkTime }
            val nYear = nowCalendar.get(Calendar.YEAR)
            val lYear = lastCalendar.get(Calendar.YEAR)
            val nDayOfYear = nowCalendar.get(Calendar.DAY_OF_YEAR)
            val lDayOfYear = lastCalendar.get(Calendar.DAY_OF_YEAR)
            if (nYear != lYear || nDayOfYear != lDayOfYear) {
                checkTime = System.currentTimeMillis()
                SecureDB.counterDB.clearAll()
            }
        }
    }
    private fun handlerInitializer() = Handler(Looper.getMainLooper())

    private fun fastConnSuccess(startTime: Long): (ArrayList<VPNDetail>) -> Unit =
        FastConnCallback(startTime)

    private fun fastConnFailed(): () -> Unit = FastConnFailedCallback

    private fun disconnectedVpnCallback(startTime: Long): ADProvider.ADProvideListener<ADProvider.InterstialProvider> =
        DisconnectedVpnListener(startTime)

    private fun delayCloseRunnable(taskRelated: () -> Unit): Runnable = DelayCloseRunnable(taskRelated)

    private fun goToConnBody(vpnDetail: VPNDetail?) = connectWhenReady(vpnDetail)

    /**
     * The connect ad is shown when it can be; every way the ad ends releases the wait in
     * connectWhenReady and choiceConn through finishAD.
     */
    private fun requestConnADCallback() = object : ADProvider.ADProvideListener<ADProvider.InterstialProvider> {
        override fun canShow(provider: ADProvider.InterstialProvider) {
            if (!provider.show()) finishAD()
        }

        override fun onAdClose() = finishAD()

        override fun onADLimit() = finishAD()

        override fun onADTimeOut() = finishAD()
    }

    private fun performToConnRunnable(detail: VPNDetail) = Runnable {
        startLocalServer(detail)
        sayHi(true)
    }

    private fun stopVpnRunnable() = Runnable { changeVPNState(0) }

    /**
     * Posts how the finished connection went: its server, smart or chosen, and how long it lasted.
     */
    private fun stateChangedRunnable() = Runnable {
        // The duration runs from the Connected callback to this runnable, which runs about 500 ms
        // after Stopped; resetting launchTime stops a later Stopped from posting it again.
        EventUploader.postConnEvent(0, Core.currentProfile?.main?.host ?: "", !servChoseInfo.isFast,
            System.currentTimeMillis() - launchTime)
        launchTime = 0L
    }

    /**
     * Each heartbeat carries the number of ticks sent before it.
     */
    private fun heartBeatConsumer(): Consumer<String> {
        // ticks lives in this closure, so each call to startHeartBeat counts from 0 again.
        var ticks = 0
        return Consumer { postHeartEvent(ticks++) }
    }

    private fun postHeartEventCallback() = object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            L.e("NET", "postHeartEvent Failed -> " + e.message)
        }

        override fun onResponse(call: Call, response: Response) {
            L.e("NET", "postHeartEvent Success -> \n request:${call.request()} \nCode ${response.code}")
            // The body is never read, and closing the response releases its connection.
            response.close()
        }
    }
}

fun getCityRseIDbyName(iconName: String): Int {
    val resID = Core.app.resources.getIdentifier(
        iconName,
        "drawable",
        Core.app.packageName
    )
    // getIdentifier returns 0 when no drawable has that name, so unknown names fall back to the
    // globe image.
    return if (resID == 0) R.drawable.img_globe_bg else resID
}
