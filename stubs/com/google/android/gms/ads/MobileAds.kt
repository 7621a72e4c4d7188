/*
 * Stand-in for the ad service's SDK, which is not served: every load succeeds on the main thread with
 * no real ad behind it.
 */
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context, onInitializationComplete: () -> Unit) = onInitializationComplete()
}
