/*
 * Stand-in for the ad service's SDK, which is not served: every load succeeds on the main thread with
 * no real ad behind it.
 */
package com.google.android.gms.ads.formats

import android.graphics.drawable.Drawable

/** A native ad with blank assets. */
class UnifiedNativeAd {
    class Image(val drawable: Drawable?)

    val icon: Image? = null
    val headline = ""
    val body = ""
    val callToAction = ""

    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}
