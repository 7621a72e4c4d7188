/*
 * Shows a result screen after the VPN connects or disconnects, with a native ad below. startPage
 * stores the connection state as an intent extra, and initUI reads it back through isConn to
 * choose texts and icon. initUI then builds a NativeADProvider whose callback fills the ad views,
 * and onDestroy releases that provider.
 */
package sec.biz

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.github.shadowsocks.Core.app
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import sec.biz.control.ADProvider

class SayHiAty : BaseActivity() {
    override fun bindLayout(savedInstanceState: Bundle?): Int {
        return R.layout.aty_say_hi
    }

    companion object {

        /**
         * Starts from the application context rather than an activity, so FLAG_ACTIVITY_NEW_TASK
         * is required.
         */
        fun startPage(isConnected: Boolean) {
            val viewIt = Intent(app, SayHiAty::class.java)
            viewIt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            viewIt.putExtra("isConn", isConnected)
            app.startActivity(viewIt)
        }
    }

    /**
     * The View parameter matches the signature Android needs for layout onClick handlers, as with
     * close.
     */
    fun goToRate(view: View) {
        try {
            val marketIt = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.secure.fast.super.vpn.androidproxy"))
            marketIt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Pinning the package opens the listing in the Play Store app; if that start throws,
            // the catch retries without it.
            marketIt.setPackage("com.android.vending")
            app.startActivity(marketIt)
        } catch (e: Exception) {
            // Same listing URL with no package set, so any app that handles the link, such as a
            // browser, can open it.
            val viewIt = Intent(Intent.ACTION_VIEW)
            viewIt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            viewIt.data = Uri.parse("https://play.google.com/store/apps/details?id=com.secure.fast.super.vpn.androidproxy")
            app.startActivity(viewIt)
        }
    }
    /**
     * False when the activity was started without the extra, so the screen then shows the
     * disconnected state.
     */
    fun isConn(): Boolean {
        return intent.getBooleanExtra("isConn",false)
    }

    override fun initUI(state: Bundle?) {
        super.initUI(state)
        findViewById<TextView>(R.id.hi_title).text = if (isConn()) "Connection succeeded" else "Disconnected"
        findViewById<TextView>(R.id.hi_subtitle).text = if (isConn()) "Secure VPN is protecting you" else "Secure VPN is disconnected"
        findViewById<ImageView>(R.id.hi_icon).setImageResource(if (isConn()) R.drawable.ic_malw_con else R.drawable.ic_malw_dis)


        val adView = findViewById<UnifiedNativeAdView>(R.id.hi_ad)
        // Reports one event code when the ad is requested and another once it arrives, each split
        // by connection state.
        ADProvider.postADEvent(4, if (isConn()) 55 else 77)
        // Runs when an ad is ready: it drops the placeholder background, reveals the ad tag and
        // action button, and fills the asset views.
        adProvider = ADProvider.NativeADProvider { adView, nativeAd ->
            findViewById<FrameLayout>(R.id.hi_ad).background = null
            ADProvider.postADEvent(4, if (isConn()) 66 else 88)
            findViewById<ImageView>(R.id.ad_tag).visibility = View.VISIBLE
            findViewById<TextView>(R.id.ad_action).visibility = View.VISIBLE
            adView.setNativeAd(nativeAd)
            (adView.iconView as ImageView).setImageDrawable(nativeAd.icon?.drawable)
            (adView.headlineView as TextView).text = nativeAd.headline
            (adView.bodyView as TextView).text = nativeAd.body
            (adView.callToActionView as TextView).text = nativeAd.callToAction

        }
        // Bind the layout's views to the native ad's assets
        adProvider.launch(adView) {
            it.mediaView = findViewById(R.id.ad_media)
            // CENTER_CROP makes the media fill its box, cropping edges rather than letterboxing.
            findViewById<MediaView>(R.id.ad_media).imageScaleType = ImageView.ScaleType.CENTER_CROP
            it.iconView = findViewById<ImageView>(R.id.ad_icon)
            it.bodyView = findViewById<TextView>(R.id.ad_subtitle)
            it.callToActionView = findViewById<TextView>(R.id.ad_action)
            it.headlineView = findViewById<TextView>(R.id.ad_title)
        }

    }

    fun close(view: View) {
        finish()
    }

    /**
     * Assigned only in initUI, so onDestroy depends on initUI having run.
     */
    lateinit var adProvider: ADProvider.NativeADProvider
    override fun onDestroy() {
        adProvider.release()
        super.onDestroy()
    }
}
