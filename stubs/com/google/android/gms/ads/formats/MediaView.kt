/*
 * Stand-in for the ad service's SDK, which is not served: every load succeeds on the main thread with
 * no real ad behind it.
 */
package com.google.android.gms.ads.formats

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var imageScaleType: ImageView.ScaleType? = null
}
