/*
 * Sets up the app process and tracks whether any activity is visible. onCreate initialises Core,
 * then prepare does the ad, VPN, network and Adjust setup only in the main process. The lifecycle
 * callbacks keep a count of started activities and the last resumed one; when the app comes back
 * after more than HOT_RELOAD milliseconds away, and the VPN is not mid-transition, the top
 * activity is handed to LaunchAty. isAppInBackground reads that same count.
 */
package sec.biz

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.github.shadowsocks.Core
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import sec.biz.control.ADProvider
import sec.biz.control.EventUploader
import sec.biz.control.VpnController
import sec.net.OkHttpUtils
import sec.util.DeviceUtils
import sec.util.L

/**
 * 一些核心的配置在这里初始化
 */
class SecApp : Application(), androidx.work.Configuration.Provider by Core, Application.ActivityLifecycleCallbacks {

    override fun onCreate() {
        super.onCreate()
        Core.init(this,VpnAty::class);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        prepare()

    }

    // Process name of the "default process" (the only process for most people).
    //use to check if we in default process or child process
    val pkgName = "com.secure.fast.super.vpn.androidproxy"

    fun prepare() {
        // Other processes of the app also run onCreate; this check keeps the one-time setup and
        // lifecycle tracking in the main process only.
        if (currentProcessName(applicationContext) == pkgName) {
            registerActivityLifecycleCallbacks(this)
            ADProvider.load(this)
            VpnController.checkNewDay();
            OkHttpUtils.init()
            initAdjust()
        }

    }


    /**
     * 返回当前进程名
     */
    fun currentProcessName(ctx: Context): String {
        // (API >= 28) Get processName directly
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return getProcessName()

        // Fallbacks for processName
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.runningAppProcesses.forEach { if (it.pid == android.os.Process.myPid()) return it.processName }

        return ""
    }

    fun initAdjust() {
        //Adjust config
        val config = AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION)
        // Verbose logging applies to every build, since the environment is fixed to production.
        config.setLogLevel(LogLevel.VERBOSE)
        Adjust.onCreate(config)
        // Attaches the device identifier to every later Adjust session report.
        Adjust.addSessionCallbackParameter("devId", DeviceUtils.getUniqueIdentifier())

        EventUploader.postEvent()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Core.updateNotificationChannels()
    }

    override fun onActivityResumed(activity: Activity) {
        // Remembered so a later return to the app knows which activity to pass to LaunchAty.
        topAty = activity
        // Adjust tracks sessions from these resume and pause calls.
        Adjust.onResume()
    }

    override fun onActivityPaused(activity: Activity) {
        //Adjust . send the paused state of the app
        Adjust.onPause()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    /**
     * Time the last activity stopped, or -1 while the app is in the foreground.
     */
    var leftApp = -1L
    /**
     * Started minus stopped activities; zero means nothing is visible.
     */
    var activeAtyCount = 0


    override fun onActivityStarted(activity: Activity) {
        // Only the first start after every activity stopped counts as a return to the app.
        if (activeAtyCount == 0) {
            if (leftApp != -1L) {
                // Example: left at 10000 ms and returned at 13000 ms gives 3000 > 2000, so a
                // reload is scheduled; returning at 11500 ms gives 1500 and nothing happens.
                if (System.currentTimeMillis() - leftApp > HOT_RELOAD && !VpnController.isConnting() && !VpnController.isDisconning()) {
                    // The 200 ms delay gives the returning activity time to resume and update
                    // topAty before it is checked on the main thread.
                    Observable.just(1).delay(200, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
                        L.e("HOT","Leve aty reload -> $topAty")
                        // Skips activities that are not BaseActivity and skips LaunchAty itself,
                        // so it is never relaunched over itself.
                        if(null !=topAty &&  topAty!! is  BaseActivity && topAty!! !is LaunchAty){
                            LaunchAty.launch(topAty!!,true)
                        }
                    }
                }
                // Cleared whether or not a reload ran, so one absence triggers at most one check.
                leftApp = -1L
            }
        }
        activeAtyCount++
    }



    override fun onActivityStopped(activity: Activity) {
        activeAtyCount--
        if(activeAtyCount == 0 ){
            // Marks the moment the last visible activity stopped, which the next start measures
            // against.
            leftApp = System.currentTimeMillis()
            L.e("HOT","Left app")
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {


    }

    var topAty:Activity? =null;

    override fun onActivityDestroyed(activity: Activity) {
    }

    /**
     * Time away in milliseconds that must be exceeded before a return triggers a reload.
     */
    val HOT_RELOAD = 2000;

    companion object{
        fun isAppInBackground() : Boolean{
            // Relies on Core.app being this SecApp instance, or the cast throws.
            return (Core.app as SecApp).activeAtyCount <= 0
        }
    }

}
