/*
 * Runnable that, when run, stops the VPN and passes onDoClose to stopVpn.
 */
package sec.biz.control

internal class DelayCloseRunnable(private val onDoClose: () -> Unit) : Runnable {

    override fun run() {
       VpnController.stopVpn(onDoClose)
    }
}
