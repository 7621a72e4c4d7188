/*
 * Holds the numeric connection state that VpnController publishes through vpnConnState.
 */
package sec.biz.control

import sec.biz.e.VPNDetail

class VPNState {
    var connState: Int = 0

    fun setConnItem(detail: VPNDetail?) {
    }
}
