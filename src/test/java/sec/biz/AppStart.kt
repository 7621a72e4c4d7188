/*
 * Walks the app from its launch screen through each activity it opens in turn. texts collects the
 * visible labels depth-first across the view tree. The loop prints the current screen, waits for
 * the application's next started intent, then builds and sets up that activity from the intent.
 */
package sec.biz

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * The start (README): the app under Robolectric against the replacement backend, VPN consent
 * granted as the system would; it follows each activity the app starts and prints its texts.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart : Served() {
    private fun texts(view: View): List<String> = when {
        // Only TextViews that are shown and have non-blank text count; buttons are TextViews too,
        // so their labels appear.
        view is TextView && view.isShown && view.text.isNotBlank() -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        // A null prepare result means consent is already given, so no consent screen is started.
        ShadowVpnService.setPrepareResult(null)
        var activity: Activity = Robolectric.buildActivity(LaunchAty::class.java).setup().get()
        while (true) {
            println("${activity.javaClass.simpleName}: ${texts(activity.window.decorView)}")
            val next = try {
                var started: android.content.Intent? = null
                // Polls the application shadow, which records intents started from any context.
                // waitUntil throws IllegalStateException after 15 seconds.
                waitUntil(15) { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.also { started = it } != null }
                started!!
            } catch (e: IllegalStateException) {
                // A timeout ends the walk normally, because the last screen started nothing more.
                return
            }
            // Building from the started intent gives the new activity the extras it was started
            // with.
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
    }
}
