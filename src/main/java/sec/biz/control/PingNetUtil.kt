/*
 * Runs the system ping command against a list of addresses and stores each address's round-trip
 * time and reachability in its own PingData entry. startPing records a start time and hands off to
 * runICMP. runICMP works through the list in pages of 25 and launches one IO coroutine per entry.
 * Each coroutine starts a process through testPing and reads that process's output with
 * StreamReader. Each page gets a bounded wait before its jobs are cancelled, and once every page
 * is done the same list, now filled in, is passed to action.
 */
package sec.biz.control

import android.util.Log
import java.io.IOException
import kotlin.math.ceil
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object PingNetUtil {
    var needLog = false
    /**
     * Set by startPing and read only for the elapsed time in the summary log, so a second batch
     * started before the first ends replaces it.
     */
    var start = 0L

    /**
     * 批量测试
     */
    fun startPing(
        waitList: List<PingData>,
        pingCount: Int = 1,
        timeout: Int = 1,
        phaseAction: ((PingData) -> Unit)? = null,
        action: (List<PingData>) -> Unit
    ) {
        start = System.currentTimeMillis()
        runICMP(waitList, pingCount, timeout, phaseAction, action)
    }

    fun runICMP(
        list: List<PingData>,
        pingCount: Int,
        timeout: Int,
        phaseAction: ((PingData) -> Unit)?,
        action: (List<PingData>) -> Unit,
    ) {
        GlobalScope.launch {
            val requestSize = list.size
            val maxPingPage = 25 //每一页请求数
            // Number of pages, rounded up. For example, 60 entries give 3 pages covering indices
            // 0–25, 25–50 and 50–60. An empty list gives 0 pages, so action is called right away.
            val total = ceil(requestSize.toDouble() / maxPingPage).toInt() //总轮询次数
            val coroutineList = mutableListOf<Job>()
            for (pageIndex in 0 until total) {
                val fromIndex = pageIndex * maxPingPage
                val toIndex = min(requestSize, fromIndex + maxPingPage)
                val curList = list.subList(fromIndex, toIndex) //实际请求list
                for (i in curList.indices) {
                    val pingEntity = curList[i]
                    // 在协程中执行每个ping
                    val job = launch(Dispatchers.IO) {
                        //ping命令，参数分别为：次数、等待时间、IP
                        if (pingEntity.address == "0" || !pingEntity.address.contains(".")) {
                            // An entry whose address is "0" or has no dot is left untouched and
                            // keeps whatever tms and accessibility it already had.
                            return@launch
                        }
                        // A null process means exec threw an IOException, and the entry is skipped
                        // the same way.
                        val process = testPing(pingEntity.address, pingCount, timeout)
                            ?: return@launch
                        StreamReader(process.errorStream, "ERROR:${pingEntity.address}", pingEntity)
                            .start()
                        // Only the output reader gets a callback. Each parsed average time is
                        // logged and passed to phaseAction from StreamReader's own coroutine,
                        // possibly before the exit code is known.
                        StreamReader(process.inputStream, "OUTPUT:${pingEntity.address}", pingEntity)
                            .start {
                                loggeri("Result-ICMP " + it.address + " " + it.tms.toString() + "\n")
                                phaseAction?.invoke(it)
                            }
                        // 等待ping命令完成或超时
                        val waitTime = pingCount * 1000
                        // Polls the exit code every 50 ms for up to pingCount seconds, so
                        // pingCount 2 allows 40 polls. exitValue throws
                        // IllegalThreadStateException while ping still runs, and a process still
                        // alive at the limit leaves accessibility unset.
                        val sleepTime = 50

                        var elapsedTime = 0
                        while (elapsedTime < waitTime) {
                            try {
                                val exitValue = process.exitValue()
                                pingEntity.setAccessible(exitValue == 0)
                                break
                            } catch (e: IllegalThreadStateException) {
                                elapsedTime += sleepTime
                                delay(sleepTime.toLong())
                            }
                        }
                    }
                    coroutineList.add(job)
                }
                // Each page gets pingCount seconds in total. It first waits 500 ms. Only if some
                // entry's isFinish is still false does it wait the remaining pingCount*1000-500 ms
                // (500 ms for one ping) and then cancel every job launched so far, including jobs
                // from earlier pages.
                delay(500) //至少等待500ms
                val isFinish = curList.any {
                    !it.isFinish()
                }
                if (isFinish) {
                    delay(pingCount * 1000 - 500L) //剩下等待 time - 500ms
                    coroutineList.forEach { it.cancel() } //超时强制结束
                }
            }
            if (needLog) {
                loggeri(
                    "ICMP结果成功 " + StringBuilder()
                        .append("Ping Total Size: " + list.size + " successList Size:" + list.filter { it.isFinish() }.size)
                        .append("总耗时: " + (System.currentTimeMillis() - start) + "\n") + " \n"
                )
                loggeri("ICMP结果成功 " + list + " \n")
            }
            // action receives the same list instance, filled in place, on the background coroutine
            // rather than the main thread.
            action.invoke(list)
        }
    }

    /**
     * 测试网络连接.
     */
    fun testPing(
        ip: String,
        pingCount: Int,
        pingTimeout: Int
    ): Process? {
        val runtime = Runtime.getRuntime() //调用Runtime.getRuntime()返回当前应用程序的Runtime对象
        // -c sets the packet count and -w the deadline in seconds. The returned process's output
        // and error streams must be drained by the caller, which runICMP does with two
        // StreamReader instances.
        val cmd = "ping -c $pingCount -w $pingTimeout $ip"//命令
        try {
            return runtime.exec(cmd) //调用Runtime类的exec(cmd)方法,生成一个本机的进程
        } catch (e: IOException) { //捕获IO例外
        }
        return null
    }


    fun loggeri(msg: String) {
        if (needLog) {
            Log.i("testPing", msg)
        }
    }
}
