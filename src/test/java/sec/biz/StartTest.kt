/*
 * Tests app start and the launch screen against the loopback backend. They cover the start event
 * post, and the ad config and ad count after launch. They check the update and ban dialogs picked
 * by the backend's version and country checks, and the order in which OkHttpUtils.decrypt reads
 * what Backend.encode writes.
 */
package sec.biz

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sec.biz.control.ADProvider
import sec.biz.control.Counter
import sec.biz.data.SecureDB
import sec.net.OkHttpUtils

@RunWith(RobolectricTestRunner::class)
class StartTest : Served() {
    @Test
    fun appStartPostsTheInstallEvent() {
        // Clears events from earlier starts, so the wait sees only this onCreate's post.
        backend.events.clear()
        RuntimeEnvironment.getApplication().onCreate()
        waitUntil { backend.events.any { "\"et1\"" in it } }
    }

    private fun launchUntilMainScreen(): LaunchAty {
        val launch = Robolectric.buildActivity(LaunchAty::class.java).setup().get()
        // Waits on the intent LaunchAty starts, not a fixed delay, since the move to VpnAty comes
        // asynchronously.
        waitUntil { shadowOf(launch).nextStartedActivity?.component?.className == VpnAty::class.java.name }
        assertTrue(launch.isFinishing)
        return launch
    }

    @Test
    fun launchTakesServedConfigAndShowsItsAdFirst() {
        launchUntilMainScreen()
        assertEquals(60, ADProvider.adConfigs!!.allCanShowTimes)
        assertEquals(listOf("loading-a", "loading-b"), ADProvider.getAdsByAdType(1).map { it.ID })
        assertEquals(1, SecureDB.counterDB.queryByType(1, 0)!!.count)
    }

    @Test
    fun launchMovesOnAtTheAdLimit() {
        // With a count of 10 preset, launch must still reach the main screen and leave the count
        // unchanged.
        SecureDB.counterDB.saveCount(Counter(1, 10, 0))
        launchUntilMainScreen()
        assertEquals(10, SecureDB.counterDB.queryByType(1, 0)!!.count)
    }

    private fun dialogTexts(): List<String> {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        return listOf(R.id.dialog_title, R.id.dialog_subtitle).map { dialog.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun oldVersionGetsTheUpdateDialog() {
        // Backend.isBelow compares the sent vvrr version with this minimum; when lower, every
        // answer carries data.update with status 61004 instead of the asked-for data.
        backend.data.minVersion = "1.1.0"
        Robolectric.buildActivity(VpnAty::class.java).setup()
        ADProvider.updateConfig()
        assertEquals(listOf("Update to 1.1.0", backend.data.update!!.asJsonObject["info"].asString), dialogTexts())
    }

    @Test
    fun bannedCountryGetsTheBanDialog() {
        // The backend then answers with an empty result and status 61070, and still sends its
        // country in the ccrr header.
        backend.data.banned.add(backend.data.country)
        Robolectric.buildActivity(VpnAty::class.java).setup()
        ADProvider.updateConfig()
        assertEquals("Sorry, we do not provide servers in your country!", dialogTexts()[1])
        assertEquals(backend.data.country, OkHttpUtils.countID)
    }

    @Test
    fun decryptKeepsTheSuffixLast() {
        // Backend.encode writes 5 rows of n = 12 / 5 = 2; reading columns back gives a,c,e,g,i
        // then b,d,f,h,j, and xy, past 5 * n, stays last.
        assertEquals("acegibdfhjxy", OkHttpUtils.decrypt("abcdefghijxy"))
    }
}
