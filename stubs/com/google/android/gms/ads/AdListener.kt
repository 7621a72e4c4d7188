/*
 * Stand-in for the ad service's SDK, which is not served: every load succeeds on the main thread with
 * no real ad behind it.
 */
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdClosed() {}
    open fun onAdClicked() {}
}
