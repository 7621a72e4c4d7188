/*
 * Drains one stream of a ping process on a GlobalScope coroutine and, from the summary line
 * containing "avg", stores the average round-trip time in whole milliseconds in the shared
 * PingData. start only launches run. run reads line by line until the end of the stream, then
 * closes both the stream and its reader even after an IOException.
 */
package sec.biz.control

import android.text.TextUtils
import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class StreamReader(
    val inputStream: InputStream?,
    val type: String,
    val pingEntity: PingData
) {
    var needLog = false
    fun start(action: ((PingData) -> Unit)? = null) {
        GlobalScope.launch {
            run(action)
        }
    }

    fun run(action: ((PingData) -> Unit)?) {
        var outputThreadOutput: BufferedReader? = null
        // The copy of the output is built only when needLog is on, and needLog starts off false
        // for each instance.
        val cmdSb: StringBuffer? =
            if (!needLog) null else StringBuffer().apply {
                append("StreamReader $type::\n")
            }
        try {
            outputThreadOutput = BufferedReader(
                InputStreamReader(inputStream)
            )
            var line: String?
            while (outputThreadOutput.readLine().also { line = it } != null) {
                // The number is taken between the first '/' at or after index 20 and the next '.'.
                // For "rtt min/avg/max/mdev = 12.345/23.456/34.567/1.2 ms" that gives "23", so tms
                // becomes 23 and action runs. A value containing any non-digit is ignored.
                if (line!!.contains("avg")) {
                    val indexStart = 20
                    val indexMiddle = line!!.indexOf("/", indexStart)
                    val indexEnd = line!!.indexOf(".", indexMiddle)
                    val rttTime = line!!.substring(indexMiddle + 1, indexEnd)
                    if (TextUtils.isDigitsOnly(rttTime)) {
                        pingEntity.tms = rttTime.toLong()
                        action?.invoke(pingEntity)
                    }
                }
                cmdSb?.append(line)
                cmdSb?.append("\n")
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (needLog && cmdSb != null) {
                Log.d(
                    "testIog", "" + cmdSb
                )
            }
            try {
                inputStream?.close()
                outputThreadOutput?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }


}
