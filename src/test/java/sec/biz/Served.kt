package sec.biz

import android.os.Looper
import backend.Backend
import java.time.Duration
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import sec.biz.control.ADProvider
import sec.biz.control.EventUploader
import sec.biz.control.VpnController
import sec.biz.data.SecureDB
import sec.net.OkHttpUtils
import sec.util.LiveDataEventBus

/**
 * Tests whose app talks to the replacement backend; it is pointed at before the app starts.
 */
abstract class Served {
    /**
     * OkHttpUtils needs the main looper, which the app's environment brings. The event channels
     * live as long as the process, so an update posted in one test is dropped before the next;
     * the connection state, served data, database and ad config start afresh too.
     */
    @Before
    fun afresh() {
        // Set before any request, so nothing reaches another host.
        OkHttpUtils.BASE_URAL = backend.url
        // The field is private, hence the reflection. Clearing it drops every channel along with
        // its held value.
        LiveDataEventBus::class.java.getDeclaredField("channels").apply { isAccessible = true }
            .let { (it.get(LiveDataEventBus) as MutableMap<*, *>).clear() }
        VpnController.vpnConnState.value!!.connState = 0
        backend.data = Backend.load()
        SecureDB.INSTANCE.clearAllTables()
        ADProvider.initLocalData()
    }

    companion object {
        lateinit var backend: Backend

        @BeforeClass
        @JvmStatic
        fun serve() {
            backend = Backend()
            // Event uploads go to the same backend, where tests read them from backend.events.
            EventUploader.ipList = listOf(backend.url)
        }

        @AfterClass
        @JvmStatic
        fun stopServing() = backend.stop()

        /** Runs the main looper, its clock along with real time, until done holds. */
        fun waitUntil(seconds: Long = 10, done: () -> Boolean) {
            // Deadline on the monotonic clock; the default is 10 seconds.
            val end = System.nanoTime() + seconds * 1_000_000_000
            while (!done()) {
                // Throws IllegalStateException on timeout, which AppStart and leaveAndReturn catch
                // to mean "nothing came".
                check(System.nanoTime() < end) { "timed out" }
                Thread.sleep(10)
                // The looper moves 10 ms for each 10 ms slept, so delayed main-thread work runs
                // about on time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            }
        }
    }
}
