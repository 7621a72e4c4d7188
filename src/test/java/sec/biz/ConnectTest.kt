/*
 * Drives connecting and disconnecting from the main VPN screen against the replacement backend. It
 * checks the connection state, the result page, the active profile, the uploaded events and the ad
 * counters. As these assertions use them, the state codes read through state are 0 after a failure
 * or a disconnect, 1 connected, 3 connecting and 4 disconnecting. tapConnect builds the screen and
 * clicks its action view, while nextResultPage and assertConnectedTo poll the main looper until
 * the result intent or the connected state appears.
 */
package sec.biz

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.github.shadowsocks.Core
import com.google.gson.Gson
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import sec.biz.control.VpnController
import sec.biz.data.SecureDB
import sec.biz.e.SItem
import sec.biz.e.VPNDetail
import sec.biz.event.ServerChoseInfo

@RunWith(RobolectricTestRunner::class)
class ConnectTest : Served() {
    @Before
    fun ready() {
        backend.events.clear()
        ShadowVpnService.setPrepareResult(null)
    }

    /**
     * Reads the current state code; the !! fails the test if the state LiveData holds no value.
     */
    private val state get() = VpnController.vpnConnState.value!!.connState

    private fun tapConnect(): VpnAty {
        val vpn = Robolectric.buildActivity(VpnAty::class.java).setup().get()
        vpn.findViewById<TextView>(R.id.m_action).performClick()
        return vpn
    }

    private fun nextResultPage(): Intent {
        var started: Intent? = null
        waitUntil(15) {
            // Other started activities are popped and skipped; only an intent for the result page
            // ends the wait.
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.takeIf { it.component?.className == SayHiAty::class.java.name }
                ?.also { started = it } != null
        }
        return started!!
    }

    /**
     * Finds the backend detail whose v_ist equals id, so the profile is compared with exactly what
     * the backend serves. first throws if no detail matches.
     */
    private fun detail(id: String): VPNDetail = Gson().fromJson(backend.data.details.first { it.asJsonObject["v_ist"].asString == id }, VPNDetail::class.java)

    private fun assertConnectedTo(detail: VPNDetail) {
        waitUntil { state == 1 }
        val profile = Core.currentProfile!!.main
        // The host, port, method and password of the active profile must match the first info
        // entry of the detail.
        assertEquals(listOf(detail.ip, detail.infos[0].port, detail.infos[0].mtd, detail.infos[0].pwd),
            listOf(profile.host, profile.remotePort, profile.method, profile.password))
        // The heartbeat subscription must still be live once connected.
        assertFalse(VpnController.headtBeatSubscribe!!.isDisposed)
    }

    @Test
    fun fastConnectTakesOneOfTheFastestServers() {
        // servers that answer no ping are never among the fastest
        backend.data.details = JsonArray().apply {
            // Keeps the first entry and adds three copies with ists set to 0 and ids 91 to 93. The
            // test then expects server 11, the first entry.
            add(backend.data.details[0])
            (1..3).forEach { n -> add(backend.data.details[0].deepCopy().asJsonObject.apply { addProperty("ists", "0"); addProperty("v_ist", "9$n") }) }
        }
        val start = System.currentTimeMillis()
        tapConnect()
        // The state switches to connecting as soon as the click returns.
        assertEquals(3, state)
        assertTrue(nextResultPage().getBooleanExtra("isConn", false))
        // The result page appears only after three seconds or more have passed since the click.
        assertTrue(System.currentTimeMillis() - start >= 3000)
        assertConnectedTo(detail("11"))
        // After this one connect, the counter for ad type 2 and count type 0 reaches 1.
        assertEquals(1, SecureDB.counterDB.queryByType(2, 0)!!.count)
    }

    private fun assertFailed(code: Int) {
        // Waits for an uploaded event carrying the given return code. The tests below pass 1 for
        // an empty list and 3 for a failed request.
        waitUntil { backend.events.any { "\"return\":$code" in it } }
        waitUntil { state == 0 }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.conn_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fastConnectFailsOnAnEmptyList() {
        backend.data.details = JsonArray()
        tapConnect()
        assertFailed(1)
    }

    @Test
    fun fastConnectFailsOnAFailedRequest() {
        // Raising the backend's minimum version turns the server request into a failure, which is
        // reported with return code 3.
        backend.data.minVersion = "9"
        tapConnect()
        assertFailed(3)
    }

    @Test
    fun refusedConsentToasts() {
        // A non-null prepare result means the system would ask for consent, so the screen starts
        // that intent for a result.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        val vpn = tapConnect()
        val asked = shadowOf(vpn).nextStartedActivityForResult
        // A cancelled result stands for the user refusing consent.
        shadowOf(vpn).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        assertEquals(vpn.getString(R.string.vpn_permission_denied), ShadowToast.getTextOfLatestToast())
        assertEquals(0, state)
    }

    @Test
    fun outsideVpnModeConnectsWithoutConsent() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        // Proxy mode needs no VPN consent, so even with consent pending the attempt reaches the
        // empty list and fails with code 1.
        Core.app.getSharedPreferences("DataStore", 0).edit().putString("serviceMode", "proxy").commit()
        backend.data.details = JsonArray()
        tapConnect()
        assertFailed(1)
    }

    @Test
    fun chosenServerIsFetchedByIdAndConnected() {
        val vpn = Robolectric.buildActivity(VpnAty::class.java).setup().get()
        // A ServerChoseInfo naming s_id 12 replaces the fast pick, so the connect fetches that
        // server's detail.
        VpnController.servChoseInfo = ServerChoseInfo(false, SItem().apply { s_id = 12 })
        vpn.findViewById<TextView>(R.id.m_action).performClick()
        nextResultPage()
        assertConnectedTo(detail("12"))
    }

    @Test
    fun disconnectStopsShowsResultAndPostsTheConnection() {
        val vpn = Robolectric.buildActivity(VpnAty::class.java).setup().get()
        // Connects straight from a detail and skips the server pick.
        VpnController.performToConn(detail("21"))
        nextResultPage()
        waitUntil { state == 1 }
        vpn.findViewById<TextView>(R.id.m_action).performClick()
        // Clicking while connected moves the state to 4 at once.
        assertEquals(4, state)
        assertFalse(nextResultPage().getBooleanExtra("isConn", true))
        waitUntil { state == 0 }
        waitUntil { backend.events.any { "\"return\":0" in it } }
        // The last event with return 0 is a JSON array whose first object's params2 describes the
        // finished connection.
        val event = org.json.JSONArray(backend.events.last { "\"return\":0" in it }).getJSONObject(0).getJSONObject("params2")
        assertEquals("127.0.0.4", event.getString("proxy"))
        assertEquals("smart", event.getString("st2"))
        assertTrue(event.getLong("keep") > 0)
        // After the disconnect, the counter for ad type 3 and count type 0 reaches 1.
        assertEquals(1, SecureDB.counterDB.queryByType(3, 0)!!.count)
    }
}
