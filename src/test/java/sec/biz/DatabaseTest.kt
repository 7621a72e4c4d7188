/*
 * Checks the Room-backed caches through the app's own entry points. Servers and groups saved
 * through the DAOs come back as a grouped list. The ad counters kept by Counter.showPlus and
 * clickPlus are summed, then reset by VpnController.checkNewDay once a day has passed. The main
 * screen names the server whose id is stored as the last connection.
 */
package sec.biz

import android.widget.TextView
import com.github.shadowsocks.preference.DataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sec.biz.control.CoreResourceProvider
import sec.biz.control.Counter
import sec.biz.control.VpnController
import sec.biz.data.SecureDB
import sec.biz.e.SItem
import sec.biz.e.ServerGroup

@RunWith(RobolectricTestRunner::class)
class DatabaseTest : Served() {
    private fun saveServer(): SItem {
        // g_id 7 ties the server to the group saved next; the two addresses check that the ip list
        // survives storage.
        val item = SItem().apply { s_id = 71; s_name = "Tokyo 2"; icon_name = "jp"; ipList = listOf("127.0.0.2", "127.0.0.3"); g_id = 7 }
        SecureDB.serverItemDB.saveALL(listOf(item))
        SecureDB.groupListDB.saveAll(listOf(ServerGroup(7, 1, 0, "jp", "Japan")))
        return item
    }

    @Test
    fun cachedServerListComesBackWithItsServers() {
        saveServer()
        val groups = CoreResourceProvider.getLocListFromDao()!!
        assertEquals(listOf("Japan"), groups.map { it.g_name })
        val item = groups[0].serverItems!!.single()
        assertEquals("Tokyo 2", item.s_name)
        assertEquals(listOf("127.0.0.2", "127.0.0.3"), item.ipList)
    }

    @Test
    fun adCountersCountAndClearOnANewDay() {
        // As the reads below show, showPlus adds to count type 0 and clickPlus to count type 1 for
        // the given ad type. For example, two shows of type 1 give 2 at (1, 0).
        Counter.showPlus(1)
        Counter.showPlus(1)
        Counter.clickPlus(3)
        Counter.clickPlus(1)
        assertEquals(2, SecureDB.counterDB.queryByType(1, 0)!!.count)
        assertEquals(1, SecureDB.counterDB.queryByType(1, 1)!!.count)
        assertEquals(1, SecureDB.counterDB.queryByType(3, 1)!!.count)
        assertEquals(2, SecureDB.counterDB.countAll(1))

        // Within the same day the counters stay.
        VpnController.checkNewDay()
        assertEquals(2, SecureDB.counterDB.queryByType(1, 0)!!.count)
        // Moving the last check back by a full day makes the next check remove every counter row.
        VpnController.checkTime -= 24 * 3600 * 1000L
        VpnController.checkNewDay()
        assertNull(SecureDB.counterDB.queryByType(1, 0))
        // With no rows left, the count type 3 sum reads 0.
        assertEquals(0, SecureDB.counterDB.countAll(3))
    }

    @Test
    fun mainScreenShowsTheStoredServer() {
        DataStore.lastConnId = saveServer().s_id
        val vpn = Robolectric.buildActivity(VpnAty::class.java).setup().get()
        assertEquals("Tokyo 2", vpn.findViewById<TextView>(R.id.m_chose_name).text.toString())
    }
}
