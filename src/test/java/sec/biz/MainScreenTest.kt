/*
 * Exercises the main VPN screen. It covers the version, the server label, the drawer, the state
 * drawing, the drawer's rate, share and terms rows, the reload through the launch screen after
 * time away, and the device identifier kept in a hidden file. drawsState pushes a state code into
 * VpnController and polls until the action label starts with that state's text. leaveAndReturn
 * stops and restarts a fresh screen after a pause of the given length. It returns the intent
 * started on return, or null when nothing starts within two seconds.
 */
package sec.biz

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.airbnb.lottie.LottieAnimationView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sec.biz.control.VpnController
import sec.biz.view.PrivacyAty
import sec.util.DeviceUtils
import sec.util.FileUtils

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : Served() {
    /**
     * The application shadow records activities started from any context, such as the drawer rows.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    private fun drawsState(vpn: VpnAty, state: Int, action: Int) {
        VpnController.changeVPNState(state)
        // startsWith allows the label to carry more text after the state text.
        waitUntil { vpn.findViewById<TextView>(R.id.m_action).text.startsWith(vpn.getString(action)) }
    }

    @Test
    fun mainScreenDrawsVersionServerDrawerAndStates() {
        val vpn = Robolectric.buildActivity(VpnAty::class.java).setup().get()
        assertEquals("v1.0.0", vpn.findViewById<TextView>(R.id.item_version).text.toString())
        assertEquals(vpn.getString(R.string.fast_server), vpn.findViewById<TextView>(R.id.m_chose_name).text.toString())
        val drawer = vpn.findViewById<DrawerLayout>(R.id.m_drawer)

        drawsState(vpn, 3, R.string.connecting)
        // While connecting, opening the drawer and choosing a server do nothing. After the drawer
        // settles it is closed and no activity has been started.
        vpn.findViewById<View>(R.id.m_menu).performClick()
        vpn.findViewById<View>(R.id.m_chose).performClick()
        // 50 steps of 20 ms give any drawer animation one second of looper time.
        repeat(50) {
            drawer.computeScroll()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertNull(shadowOf(vpn).nextStartedActivity)

        drawsState(vpn, 1, R.string.vpn_disconnect)
        assertEquals(R.drawable.conned_ic, shadowOf(vpn.findViewById<ImageView>(R.id.m_logo).drawable).createdFromResId)
        drawsState(vpn, 4, R.string.disconnecting)
        drawsState(vpn, 0, R.string.vpn_connect)
        // Level 0 means the progress drawable shows empty when idle.
        assertEquals(0, (vpn.findViewById<ImageView>(R.id.m_progress).drawable).level)
        assertFalse(vpn.findViewById<LottieAnimationView>(R.id.m_logo).isAnimating)

        vpn.findViewById<View>(R.id.m_menu).performClick()
        // computeScroll advances the drawer slide on each poll so that it can report open.
        waitUntil {
            drawer.computeScroll()
            drawer.isDrawerOpen(GravityCompat.START)
        }
        vpn.findViewById<View>(R.id.m_chose).performClick()
        assertEquals(ServerChoseAty::class.java.name, shadowOf(vpn).nextStartedActivity.component!!.className)
    }

    @Test
    fun drawerRatesSharesAndShowsTheTerms() {
        val vpn = Robolectric.buildActivity(VpnAty::class.java).setup().get()
        val rows = vpn.findViewById<ViewGroup>(R.id.d_setting)
        // The rows by index are 0 rate, 1 share and 3 terms. The share click starts a chooser
        // whose EXTRA_INTENT is the send intent.
        rows.getChildAt(0).performClick()
        val rate = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertTrue(rate.data.toString().startsWith("https://play.google.com/store/apps/details"))
        rows.getChildAt(1).performClick()
        val share = app.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Secure VPN https://"))
        rows.getChildAt(3).performClick()
        // The terms open in the same screen class as the privacy policy. The screen is built from
        // the started intent so that it sees its extras.
        val terms = Robolectric.buildActivity(PrivacyAty::class.java, app.nextStartedActivity).setup().get()
        assertEquals(vpn.getString(R.string.ts_content), terms.findViewById<TextView>(R.id.privacy_content).text.toString())
    }

    private fun leaveAndReturn(away: Long): Intent? {
        // Each call builds a fresh screen, and clearing the started activities first leaves only
        // what the return starts.
        val vpn = Robolectric.buildActivity(VpnAty::class.java).setup()
        app.clearNextStartedActivities()
        vpn.pause().stop()
        // The real sleep plus the looper idling move both the wall clock and the looper clock
        // forward by away milliseconds.
        Thread.sleep(away)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(away))
        vpn.start().resume()
        var reload: Intent? = null
        try {
            // Two seconds without a started activity leave reload null.
            waitUntil(2) { app.nextStartedActivity.also { reload = it } != null }
        } catch (e: IllegalStateException) {
        }
        return reload
    }

    @Test
    fun returnAfterTwoSecondsReloadsThroughTheLaunchScreen() {
        // Being away 2100 ms, just over two seconds, must reload with isReload set.
        val reload = leaveAndReturn(2100)!!
        assertTrue(reload.getBooleanExtra("isReload", false))
        val launch = Robolectric.buildActivity(LaunchAty::class.java, reload).setup().get()
        waitUntil { launch.isFinishing }
        // On a reload, the launch screen finishes without starting another activity.
        assertNull(app.nextStartedActivity)

        // Being away 100 ms does not reload, and neither does 2100 ms once the state is 3,
        // connecting.
        assertNull(leaveAndReturn(100))
        VpnController.changeVPNState(3)
        assertNull(leaveAndReturn(2100))
    }

    @Test
    fun deviceIdIsKeptInTheHiddenFile() {
        // Deleting the file and clearing the cached id force a new id to be generated and written.
        File(Environment.getExternalStorageDirectory(), ".SN_UNIQUE").delete()
        DeviceUtils.uniqueIdentifier = null
        val id = DeviceUtils.getUniqueIdentifier()
        // The id is 32 uppercase hex digits.
        assertTrue(id.matches(Regex("[0-9A-F]{32}")))
        assertEquals(id, FileUtils.getUniequeIdentifierFromFile())
        // Once the cache is cleared, a value already in the file is used rather than a new one
        // being generated.
        File(Environment.getExternalStorageDirectory(), ".SN_UNIQUE").writeText("0123456789ABCDEF0123456789ABCDEF")
        DeviceUtils.uniqueIdentifier = null
        assertEquals("0123456789ABCDEF0123456789ABCDEF", DeviceUtils.getUniqueIdentifier())
    }
}
