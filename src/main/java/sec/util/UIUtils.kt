/*
 * Shows a short Toast from any thread, posting it to the main looper when called elsewhere.
 */
package sec.util

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.github.shadowsocks.Core

/**
 * UI工具
 */
object UIUtils {
    val mHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * 弹出Toast
     */
    fun showToast(text: String) {
        // Toast is created on the main looper, so calls from other threads are posted there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post { Toast.makeText(Core.app, text, Toast.LENGTH_SHORT).show() }
        } else {
            Toast.makeText(Core.app, text, Toast.LENGTH_SHORT).show()
        }
    }
}
