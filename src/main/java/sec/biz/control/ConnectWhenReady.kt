/*
 * Blocks the calling thread on VpnController.lock until adReady becomes true, then connects to the
 * given server; any failure is logged to analytics and the connection is cancelled.
 */
package sec.biz.control

import com.github.shadowsocks.Core
import com.google.firebase.analytics.FirebaseAnalytics
import sec.biz.e.VPNDetail
import sec.util.L

internal fun connectWhenReady(item: VPNDetail?) {
    synchronized(VpnController.lock) {
        try {
            //阻塞线程
            while(!VpnController.adReady.get()){
                (VpnController.lock as java.lang.Object).wait()
            }
            // A null item throws here and is handled like any other connection failure.
            VpnController.performToConn(item!!)
        } catch (e: Exception) {
            L.e("EVENT", "connect_failed")
            FirebaseAnalytics.getInstance(Core.app).logEvent("connect_failed", null)
            VpnController.cancelConn()
        }
    }
}
