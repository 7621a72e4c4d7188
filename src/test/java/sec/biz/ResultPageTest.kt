/*
 * Opens the result page once for a connected state and once for a disconnected state. Each pass
 * checks the title, the icon, the bound native ad, the rate link and closing. Each pass first
 * polls until the ad action view turns visible, and then the ad view must hold a bound ad.
 */
package sec.biz

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sec.biz.data.SecureDB

@RunWith(RobolectricTestRunner::class)
class ResultPageTest : Served() {
    @Test
    fun resultPageShowsEachStateWithItsAdRateAndClose() {
        for ((connected, title, icon) in listOf(Triple(true, "Connection succeeded", R.drawable.ic_malw_con),
                Triple(false, "Disconnected", R.drawable.ic_malw_dis))) {
            // The isConn extra selects between the success state and the disconnected state.
            val page = Robolectric.buildActivity(SayHiAty::class.java, Intent().putExtra("isConn", connected)).setup().get()
            waitUntil { page.findViewById<View>(R.id.ad_action).visibility == View.VISIBLE }
            assertEquals(title, page.findViewById<TextView>(R.id.hi_title).text.toString())
            assertEquals(icon, shadowOf(page.findViewById<ImageView>(R.id.hi_icon).drawable).createdFromResId)
            assertNotNull(page.findViewById<UnifiedNativeAdView>(R.id.hi_ad).boundAd)
            // goToRate and close are click handlers, called directly here with any view.
            page.goToRate(page.findViewById(R.id.hi_title))
            val rate = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, rate.action)
            assertTrue(rate.data.toString().endsWith("id=com.secure.fast.super.vpn.androidproxy"))
            page.close(page.findViewById(R.id.hi_title))
            assertTrue(page.isFinishing)
        }
        // The two pages each count once under ad type 4 and count type 0.
        assertEquals(2, SecureDB.counterDB.queryByType(4, 0)!!.count)
    }
}
