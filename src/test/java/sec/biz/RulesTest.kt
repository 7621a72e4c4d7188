/*
 * Checks the app's rules in isolation. These cover when an ad may show, how an interstitial falls
 * back through its sources, how ping output gives the average time, how a throwing success
 * callback becomes a failure, and how inactive observers skip the held value. connectAds builds an
 * ad config around one detail listing the given sources, and source builds an enabled rank 1
 * source by default.
 */
package sec.biz

import androidx.lifecycle.Observer
import com.google.android.gms.ads.LoadAdError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sec.biz.control.AD
import sec.biz.control.ADCONTENT
import sec.biz.control.ADDetail
import sec.biz.control.ADProvider
import sec.biz.control.ADS
import sec.biz.control.Counter
import sec.biz.control.PingData
import sec.biz.control.StreamReader
import sec.biz.data.SecureDB
import sec.biz.view.PrivacyAty
import sec.net.ErrorCode
import sec.net.OkHttpUtils
import sec.util.LYSLiveData

@RunWith(RobolectricTestRunner::class)
class RulesTest : Served() {
    /**
     * The checks below show how the limits work. 3 caps count type 1 and 10 caps count type 0 for
     * one ad type, and 15 caps count type 1 summed over every ad type.
     */
    private fun connectAds(vararg sources: AD) = ADS(15, 50, ADCONTENT(null, ADDetail(sources.toList(), 3, 10), null, null))

    private fun source(id: String, on: Boolean = true, rank: Int = 1) = AD(id, on, 0, "", rank, "", null)

    @Test
    fun adCheckNeedsSourcesTheRandomGateAndRoomUnderEachLimit() {
        ADProvider.adConfigs = connectAds(source("off", on = false))
        // A config whose only source is off fails the check.
        assertFalse(ADProvider.adCheck(2))
        ADProvider.adConfigs = connectAds(source("on"))
        assertTrue(ADProvider.adCheck(2))
        // A random value of 0 closes the random gate, and 100 opens it again for the rest of the
        // test.
        ADProvider.adConfigs!!.random = 0
        assertFalse(ADProvider.adCheck(2))
        ADProvider.adConfigs!!.random = 100
        // saveCount replaces the row for ad type 2 and count type 1, so saving 3 and then 2 leaves
        // 2, which is under the limit.
        SecureDB.counterDB.saveCount(Counter(2, 3, 1))
        assertFalse(ADProvider.adCheck(2))
        SecureDB.counterDB.saveCount(Counter(2, 2, 1))
        assertTrue(ADProvider.adCheck(2))
        SecureDB.counterDB.saveCount(Counter(2, 10, 0))
        assertFalse(ADProvider.adCheck(2))
        // the overall limits count every ad type
        SecureDB.counterDB.clearAll()
        SecureDB.counterDB.saveCount(Counter(3, 15, 1))
        assertFalse(ADProvider.adCheck(2))
    }

    @Test
    fun interstitialFallsBackThroughItsSourcesTwiceThenLimits() {
        // The sources are listed out of order, yet the rank 1 source loads first.
        ADProvider.adConfigs = connectAds(source("second", rank = 2), source("first", rank = 1))
        var limits = 0
        val provider = ADProvider.InterstialProvider(2, 8000, object : ADProvider.ADProvideListener<ADProvider.InterstialProvider> {
            override fun canShow(provider: ADProvider.InterstialProvider) = throw AssertionError("nothing loaded")
            override fun onAdClose() {}
            override fun onADLimit() { limits++ }
            override fun onADTimeOut() {}
        })
        provider.launch()
        assertTrue(ADProvider.getInsertAdByID("first").isLoading)
        val noFill = LoadAdError(3, "no fill")
        // Each failure moves to the next source. Only the fourth failure, after both sources have
        // failed twice, fires onADLimit.
        provider.onAdFailedToLoad(noFill)
        assertTrue(ADProvider.getInsertAdByID("second").isLoading)
        repeat(2) { provider.onAdFailedToLoad(noFill) }
        assertEquals(0, limits)
        provider.onAdFailedToLoad(noFill)
        assertEquals(1, limits)
    }

    @Test
    fun pingSummaryLineGivesTheAverageTime() {
        val ping = PingData("127.0.0.2", n_id = "11")
        var reported: PingData? = null
        // The input is a reply line followed by the rtt summary; tms ends as 23, the whole
        // milliseconds of the 23.456 average.
        StreamReader("64 bytes from 127.0.0.2: icmp_seq=1 ttl=64 time=23.4 ms\nrtt min/avg/max/mdev = 12.345/23.456/34.567/1.234 ms\n".byteInputStream(), "OUTPUT", ping)
            .run { reported = it }
        assertEquals(23L, ping.tms)
        // The callback hands back the same PingData it filled in.
        assertSame(ping, reported)
    }

    @Test
    fun aThrowingSuccessCallbackIsReportedAsAFailure() {
        var failed: ErrorCode? = null
        // A success handler that throws must reach onFailed with UnKnown instead of escaping the
        // callback.
        OkHttpUtils.normalGet("/api/s2/slim/", object : OkHttpUtils.SecCallBack() {
            override fun onSuccess(data: String) = throw IllegalStateException("unreadable")
            override fun onFailed(code: ErrorCode) { failed = code }
        })
        waitUntil { failed != null }
        assertEquals(ErrorCode.UnKnown, failed)
    }

    @Test
    fun inactiveObserversSkipTheHeldValue() {
        val seen = mutableListOf<Int>()
        val data = LYSLiveData(1)
        // Passing false registers the observers as inactive, so the held 1 reaches neither of
        // them. The next value, 2, reaches both, and the lifecycle observer records it negated.
        data.observeForever(Observer<Int> { seen.add(it) }, false)
        val owner = Robolectric.buildActivity(PrivacyAty::class.java).setup().get()
        data.observe(owner, Observer<Int> { seen.add(-it) }, false)
        assertEquals(listOf<Int>(), seen)
        data.value = 2
        assertEquals(listOf(2, -2), seen)
    }
}
