/*
 * Stand-in for the ad service's SDK, which is not served: every load succeeds on the main thread with
 * no real ad behind it.
 */
package com.google.android.gms.ads.formats

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/** Holds the asset views it is given and the ad bound to them. */
class UnifiedNativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    lateinit var mediaView: MediaView
    lateinit var iconView: View
    lateinit var headlineView: View
    lateinit var bodyView: View
    lateinit var callToActionView: View
    var boundAd: UnifiedNativeAd? = null
        private set

    fun setNativeAd(ad: UnifiedNativeAd) {
        boundAd = ad
    }

    fun destroy() {
        boundAd = null
    }
}
