/*
 * Stand-in for the ad service's SDK, which is not served: every load succeeds on the main thread with
 * no real ad behind it.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class InterstitialAd(context: Context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    var isLoading = false
        private set
    var isLoaded = false
        private set
    private val handler = Handler(Looper.getMainLooper())

    fun loadAd(request: AdRequest) {
        isLoading = true
        handler.post {
            isLoading = false
            isLoaded = true
            adListener?.onAdLoaded()
        }
    }

    /** The ad is used up by showing it, and is closed right after. */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        handler.post { adListener?.onAdClosed() }
    }
}
