/*
 * Handles interstitial ad outcomes during a disconnect. A backgrounded app stops the VPN straight
 * away. Otherwise the work goes through delayClose measured from startTime and ends with
 * sayHi(false). Success or failure is logged to analytics.
 */
package sec.biz.control

import com.github.shadowsocks.Core
import com.google.firebase.analytics.FirebaseAnalytics
import sec.biz.SecApp
import sec.util.L

/**
 * startTime is the reference point handed to every delayClose call.
 */
internal class DisconnectedVpnListener constructor(private val startTime: Long) :
    ADProvider.ADProvideListener<ADProvider.InterstialProvider> {

    /**
     * When the ad limit is reached, a backgrounded app stops at once, while a foreground one logs
     * a failure and still waits out delayClose.
     */
    override fun onADLimit() {
        if (SecApp.isAppInBackground()) {
            VpnController.stopVpn { }
        } else {
            L.e("EVENT", "ads_disconnect_failed")
            FirebaseAnalytics.getInstance(Core.app).logEvent("ads_disconnect_failed", null)
            VpnController.delayClose(startTime) {
                VpnController.sayHi(false)
            }
        }
    }

    /**
     * The ad is shown only inside the delayClose callback, so the show attempt follows the delayed
     * close.
     */
    override fun canShow(ad: ADProvider.InterstialProvider) {
        VpnController.delayClose(startTime) {
            // delayClose has already stopped the VPN, so a failed show while backgrounded does
            // nothing further here.
            if (ad.show()) {
                L.e("EVENT", "ads_disconnect_success")
                FirebaseAnalytics.getInstance(Core.app).logEvent("ads_disconnect_success", null)
            } else {
                if (!SecApp.isAppInBackground()) {
                    L.e("EVENT", "ads_disconnect_failed")
                    FirebaseAnalytics.getInstance(Core.app).logEvent("ads_disconnect_failed", null)
                    VpnController.sayHi(false)
                }
            }
        }
    }

    /**
     * No delayClose is applied here, unlike the other callbacks.
     */
    override fun onAdClose() {
        if (SecApp.isAppInBackground()) {
            VpnController.stopVpn { }
        } else {
            VpnController.sayHi(false)
        }
    }

    /**
     * A timed-out ad counts as a failed disconnect ad but still waits out delayClose.
     */
    override fun onADTimeOut() {
        VpnController.delayClose(startTime) {
            L.e("EVENT", "ads_disconnect_failed")
            FirebaseAnalytics.getInstance(Core.app).logEvent("ads_disconnect_failed", null)
            VpnController.sayHi(false)
        }
    }
}
