/*
 * Robolectric tests of the server list screen against the loopback backend. When the network
 * fails, the cached groups show. A network refresh replaces them and stores the served servers,
 * and ping text then fills each row. Picking a server, or the fast option, updates the main screen
 * and moves the VPN state. Each test starts with VPN permission already granted.
 */
package sec.biz

import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.shadowsocks.preference.DataStore
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import sec.biz.control.CoreResourceProvider
import sec.biz.control.VpnController
import sec.biz.data.SecureDB
import sec.biz.e.SItem
import sec.biz.e.ServerGroup
import sec.net.OkHttpUtils

@RunWith(RobolectricTestRunner::class)
class ServerListTest : Served() {
    @Before
    fun ready() {
        // VpnService.prepare then returns null, as if the user had already allowed the VPN, so
        // connecting asks for no consent.
        ShadowVpnService.setPrepareResult(null)
    }

    private val state get() = VpnController.vpnConnState.value!!.connState

    /**
     * Reads names from the list's live adapter; the cast fails if the view holds another adapter
     * type.
     */
    private fun groupNames(list: ServerChoseAty): List<String?> {
        val adapter = list.findViewById<ExpandableListView>(R.id.sev_content_view).expandableListAdapter as ServerChoseAty.ConnServerAdapter
        return adapter.data.map { it.g_name }
    }

    @Test
    fun cachedGroupsThenServedOnesWithServersAndPings() {
        SecureDB.groupListDB.saveAll(listOf(ServerGroup(9, 1, 0, "", "Cached")))
        SecureDB.serverItemDB.saveALL(listOf(SItem().apply { s_id = 91; s_name = "Old"; g_id = 9 }))
        // No backend listens here, so the first refresh fails and only the group cached above is
        // shown.
        OkHttpUtils.BASE_URAL = "http://127.0.0.1:1"
        val list = Robolectric.buildActivity(ServerChoseAty::class.java).setup().get()
        val refresh = list.findViewById<SwipeRefreshLayout>(R.id.sev_refresh_ly)
        waitUntil { !refresh.isRefreshing }
        assertEquals(listOf("Cached"), groupNames(list))

        OkHttpUtils.BASE_URAL = backend.url
        // Appends Boston after the server already in the second served group, so it becomes that
        // group's second row.
        backend.data.groups[1].asJsonObject["verkko"].asJsonArray.add(JsonParser.parseString("""{"v_id": 22, "v_n": "Boston", "v_i": "us", "v_r": 2, "ips": []}"""))
        list.updateFromNetWork()
        assertTrue(refresh.isRefreshing)
        waitUntil { !refresh.isRefreshing }
        // The served groups replace the cached one, and the DAO read below shows their servers
        // were written to the database.
        assertEquals(listOf("Japan", "United States"), groupNames(list))
        assertEquals(listOf("Tokyo", "Osaka"), CoreResourceProvider.getLocListFromDao()!!.first { it.g_id == 1L }.serverItems!!.map { it.s_name })

        val view = list.findViewById<ExpandableListView>(R.id.sev_content_view)
        assertTrue(view.expandGroup(0))
        val adapter = view.expandableListAdapter
        // Pings fill in after the rows appear, so the first row's text is polled until it ends in
        // ms.
        waitUntil { (adapter.getChildView(0, 0, false, null, view).findViewById<TextView>(R.id.ping_tv).text).endsWith(" ms") }
        val row = adapter.getChildView(0, 1, false, null, view)
        assertEquals("Osaka", row.findViewById<TextView>(R.id.g_item_tv).text.toString())
        assertEquals(R.drawable.img_globe_bg, shadowOf(row.findViewById<ImageView>(R.id.g_item_iv).drawable).createdFromResId)
        assertTrue(view.expandGroup(1))
        assertEquals("Boston", adapter.getChildView(1, 1, false, null, view).findViewById<TextView>(R.id.g_item_tv).text.toString())
    }

    @Test
    fun choosingAServerOrTheFastOneConnectsFromTheMainScreen() {
        val vpn = Robolectric.buildActivity(VpnAty::class.java).setup().get()
        var list = Robolectric.buildActivity(ServerChoseAty::class.java).setup().get()
        val refresh = list.findViewById<SwipeRefreshLayout>(R.id.sev_refresh_ly)
        waitUntil { !refresh.isRefreshing }
        // Groups start collapsed, so flat position 2 follows two group headers and is group 1's
        // first child: New York, id 21.
        list.findViewById<ExpandableListView>(R.id.sev_content_view).apply { expandGroup(1) }.performItemClick(null, 2, 0)
        assertTrue(list.isFinishing)
        assertEquals(21L, DataStore.lastConnId)
        assertEquals("New York", vpn.findViewById<TextView>(R.id.m_chose_name).text.toString())
        // Core posts its state reports to the main looper, so the state still reads 3 right after
        // the click and only later reaches 1.
        assertEquals(3, state)
        waitUntil { state == 1 }

        // connected: the fast server is picked only after the warning, which disconnects first
        list = Robolectric.buildActivity(ServerChoseAty::class.java).setup().get()
        list.findViewById<View>(R.id.fast_conn_bar).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(list.getString(R.string.warning), dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
        assertFalse(list.isFinishing)
        // The list stays open until the dialog's action is clicked; after that the fast server is
        // stored and shown.
        dialog.findViewById<View>(R.id.dialog_action).performClick()
        assertTrue(list.isFinishing)
        assertEquals(-1L, DataStore.lastConnId)
        assertEquals(vpn.getString(R.string.fast_server), vpn.findViewById<TextView>(R.id.m_chose_name).text.toString())
        // The stop reports are posted the same way, so 4 shows first and 0 only once they have
        // run.
        assertEquals(4, state)
        waitUntil { state == 0 }
    }
}
