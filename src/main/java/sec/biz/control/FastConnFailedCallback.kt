/*
 * Failure handler for the fast connect. It logs sc_connect_failed to analytics, posts connection
 * event code 3 as a failure, shows the failure toast and sets the VPN state to 0.
 */
package sec.biz.control

import com.github.shadowsocks.Core
import com.google.firebase.analytics.FirebaseAnalytics
import sec.biz.R
import sec.util.L
import sec.util.UIUtils

internal object FastConnFailedCallback : () -> Unit {
    override fun invoke() {
        L.e("EVENT", "sc_connect_failed")
        FirebaseAnalytics.getInstance(Core.app).logEvent("sc_connect_failed", null)
        EventUploader.postConnEvent(3, "", false, 0)
        UIUtils.showToast(Core.app.getString(R.string.conn_failed))
        VpnController.changeVPNState(0)
    }
}
