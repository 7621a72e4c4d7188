/*
 * Tests the timed uploads, with RxJava's computation scheduler swapped for a TestScheduler so
 * delayed work runs only as each test advances the clock. One test checks the heartbeat's requests
 * to the selected profile's host. The other checks a connection event moving to the next host when
 * the first does not answer 200.
 */
package sec.biz

import com.github.shadowsocks.Core
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sec.biz.control.EventUploader
import sec.biz.control.VpnController
import sec.net.OkHttpUtils

@RunWith(RobolectricTestRunner::class)
class UploadTest : Served() {
    private val clock = TestScheduler()

    @Before
    fun takeTheClock() {
        // Installed before each test, so computation-scheduler work waits on this clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
    }

    @After
    fun giveTheClockBack() {
        // Restores the schedulers and the single-host list, since the second test swaps in two
        // hosts.
        RxJavaPlugins.reset()
        EventUploader.ipList = listOf(backend.url)
    }

    @Test
    fun heartbeatRequestsTheProfileHostWithEachTick() {
        val seen = CopyOnWriteArrayList<HttpUrl>()
        // Answers every request here with an empty 200 and records only heartbeat paths.
        OkHttpUtils.client = OkHttpUtils.client.newBuilder().addInterceptor { chain ->
            chain.request().url.takeIf { it.encodedPath == "/sec3_ll/" }?.let { seen.add(it) }
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK").body("".toResponseBody()).build()
        }.build()
        Core.switchProfile(ProfileManager.createProfile(Profile().apply { host = "127.0.0.3" }).id)
        VpnController.startHeartBeat()
        waitUntil {
            // One minute per poll; three recorded URLs mean at least three ticks fired.
            clock.advanceTimeBy(1, TimeUnit.MINUTES)
            seen.size >= 3
        }
        VpnController.headtBeatSubscribe!!.dispose()
        // Sorted because requests may be recorded out of order, and cut to 3 because more may land
        // before the dispose.
        assertEquals(listOf(0, 1, 2), seen.map { it.queryParameter("lv")!!.toInt() }.sorted().take(3))
        assertEquals(setOf("127.0.0.3"), seen.map { it.host }.toSet())
    }

    @Test
    fun connectionEventTakesTheNextHostWhenOneAnswersOtherThan200() {
        backend.events.clear()
        // The backend answers 404 to paths it does not know, so the first entry fails and the
        // event must reach the second.
        EventUploader.ipList = listOf(backend.url + "/gone", backend.url)
        EventUploader.index = 0
        EventUploader.postConnEvent(0, "127.0.0.2", true, 1234)
        waitUntil {
            // Ten seconds per poll lets delayed work on the computation scheduler run.
            clock.advanceTimeBy(10, TimeUnit.SECONDS)
            backend.events.any { "params2" in it }
        }
        val params = JSONArray(backend.events.single { "params2" in it }).getJSONObject(0).getJSONObject("params2")
        assertEquals(listOf("127.0.0.2", "choice", 1234L), listOf(params.getString("proxy"), params.getString("st2"), params.getLong("keep")))
        assertEquals(2, EventUploader.index)
    }
}
