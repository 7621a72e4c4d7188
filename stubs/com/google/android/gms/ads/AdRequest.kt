/*
 * Stand-in for the ad service's SDK, which is not served: every load succeeds on the main thread with
 * no real ad behind it.
 */
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
