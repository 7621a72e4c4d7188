/*
 * Opens the privacy policy from the main screen's drawer. It checks that the screen built from the
 * started intent shows the policy title and text. The intent is handed to the built activity so
 * that it sees whatever the drawer put in it.
 */
package sec.biz

import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sec.biz.view.PrivacyAty

@RunWith(RobolectricTestRunner::class)
class PrivacyTest : Served() {
    @Test
    fun drawerPrivacyRowOpensPolicy() {
        val vpn = Robolectric.buildActivity(VpnAty::class.java).setup().get()
        // the drawer's third row calls openPrivacy
        vpn.findViewById<ViewGroup>(R.id.d_setting).getChildAt(2).performClick()
        // Builds the privacy screen from the intent popped from the main screen's shadow.
        val privacy = Robolectric.buildActivity(PrivacyAty::class.java, shadowOf(vpn).nextStartedActivity).setup().get()
        assertEquals(vpn.getString(R.string.pp_title), privacy.findViewById<TextView>(R.id.privacy_title).text.toString())
        assertEquals(vpn.getString(R.string.pp_content), privacy.findViewById<TextView>(R.id.privacy_content).text.toString())
    }
}
