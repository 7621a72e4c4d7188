/*
 * Launch screen that holds the user until an interstitial ad has been shown, has failed or has
 * timed out, and then moves on. initUI logs the start and refreshes the ad config. Each onResume,
 * while needReload is still true, replaces the ad provider with a new one. All four listener
 * callbacks end in finalOperation, which either just finishes or opens VpnAty. Delayed callbacks
 * check that their provider is still the current adProvider before acting.
 */
package sec.biz

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.github.shadowsocks.Core
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import sec.biz.control.ADProvider
import sec.util.L

class LaunchAty : BaseActivity() {

    private var adProvider: ADProvider.InterstialProvider? = null

    private var startTime = 0L

    /**
     * Cleared only once an ad is really shown. Returning from that ad then starts no new provider;
     * until then every resume starts a fresh one.
     */
    private var needReload: Boolean = true
    private var needPreload = true

    /**
     * True when started through launch(activity, true); finalOperation then only finishes instead
     * of opening VpnAty.
     */
    val isReload: Boolean
        get() = intent.getBooleanExtra("isReload", false)

    override fun bindLayout(savedInstanceState: Bundle?) = R.layout.aty_launch

    override fun initUI(savedInstanceState: Bundle?) {
        super.initUI(savedInstanceState)
        L.e("EVENT", "sc_loading_start")
        FirebaseAnalytics.getInstance(Core.app).logEvent("sc_loading_start", null)

        ADProvider.initLocalData()
        ADProvider.updateConfig()
    }

    override fun onResume() {
        super.onResume()

        if(needReload){
            // Stops the previous provider before it is replaced, so only the newest one drives the
            // screen.
            adProvider?.interrupt()

            // Start of the minimum 2-second display that canShow and onADLimit measure against.
            startTime = System.currentTimeMillis()

            adProvider = ADProvider.InterstialProvider(1, 10 * 1000L,
                    object : ADProvider.ADProvideListener<ADProvider.InterstialProvider>{
                        override fun canShow(ad: ADProvider.InterstialProvider) {
                            val cTime = System.currentTimeMillis()
                            val dTime = cTime - startTime
                            val gap = 2 * 1000
                            // An ad ready after 500 ms waits another 1500 ms; an ad ready after
                            // 3000 ms is shown at once.
                            if(dTime > gap){
                                checkAndShow(ad)
                            } else{
                                Observable.just(1)
                                        .delay(gap - dTime, TimeUnit.MILLISECONDS)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe {
                                            // A provider replaced by a later resume is left alone.
                                            if (ad === adProvider) checkAndShow(ad)
                                        }
                            }
                        }

                        override fun onADLimit() {
                            L.AD("onADLimit")
                            val curTime = System.currentTimeMillis()
                            val spanTime = curTime - startTime
                            val gap = 2000
                            if(!SecApp.isAppInBackground()){
                                // Captured so that, if a later resume replaces the provider during
                                // the delay, this pending navigation does nothing.
                                val current = adProvider
                                // The delay makes up the rest of the 2 seconds since startTime
                                // before the screen moves on.
                                Observable.just(1)
                                        .delay(gap - spanTime, TimeUnit.MILLISECONDS)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe {
                                            if (current === adProvider) finalOperation()
                                        }
                            }
                        }

                        override fun onADTimeOut() {
                            if(!SecApp.isAppInBackground()) {
                                finalOperation()
                            }
                        }

                        override fun onAdClose() {
                            if(!SecApp.isAppInBackground()) {
                                finalOperation()
                            }
                        }
                    })

            adProvider?.launch()
        }

        // Runs once for each instance of this activity, on the first resume.
        if(needPreload) {
            ADProvider.preLoad(2)
            needPreload = false
        }

    }

    override fun onStart() {
        super.onStart()
    }



    fun checkAndShow(provider: ADProvider.InterstialProvider){
        // When show() succeeds, leaving the screen waits for onAdClose.
        if(provider.show()){
            needReload = false
        } else {
            // While the app is in the background no navigation happens here.
            if (!SecApp.isAppInBackground()) {
                finalOperation()
            }
        }
    }

    // Back navigation is ignored while the launch screen is shown
    override fun onBackPressed() {

    }

    fun finalOperation(){
        // Calls ADProvider.preLoad(3) before this screen is left.
        ADProvider.preLoad(3)

        L.e("EVENT", "sc_loading_complete")
        FirebaseAnalytics.getInstance(Core.app).logEvent("sc_loading_complete", null)

        // A reload launch returns to whatever started it, while a normal launch goes on to VpnAty.
        if (isReload) {
            finish()
        } else {
            startAty(VpnAty::class.java)
            finish()
        }
    }

    companion object {
        /**
         * Passes reload as the isReload extra read by isReload.
         */
        fun launch(activity: Activity, reload: Boolean) {
            activity.startActivity(Intent(activity, LaunchAty::class.java).apply {
                putExtra("isReload", reload)
            })
        }
    }
}
