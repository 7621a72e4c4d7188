/*
 * Stand-in for the ad service's SDK, which is not served: every load succeeds on the main thread with
 * no real ad behind it.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.formats.UnifiedNativeAd

class AdLoader private constructor(private val onLoaded: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener?) {

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { onLoaded?.onUnifiedNativeAdLoaded(UnifiedNativeAd()) }
    }

    class Builder(context: Context, adUnitId: String) {
        private var onLoaded: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener? = null

        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) = apply { onLoaded = listener }

        /**
         * The listener is dropped here; the SDK reports load events to it.
         */
        fun withAdListener(listener: AdListener) = this

        fun build() = AdLoader(onLoaded)
    }
}
