/*
 * Forwards error-level messages to Timber under a tag, but only while the shared isLogEnable
 * switch is on.
 */
package sec.util

import timber.log.Timber

object L {
    @JvmField
    var isLogEnable = false

    fun e(tag: String, msg: String) {
        if (isLogEnable) {
            Timber.tag(tag).e(msg)
        }
    }

    fun AD(msg: String) {
        if (isLogEnable) {
            Timber.tag("AD").e(msg)
        }
    }
}
