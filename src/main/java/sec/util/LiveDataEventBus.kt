package sec.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

/**
 * App-wide event channels keyed by Int: 0 update required, 1 banned, 2 server chosen.
 */
object LiveDataEventBus {
    /**
     * Every access to this map goes through channel, which holds its lock.
     */
    private val channels = HashMap<Int, LYSLiveData<Any?>>()

    @Suppress("UNCHECKED_CAST")
    private fun <T> channel(key: Int): LYSLiveData<T> = synchronized(channels) {
        channels.getOrPut(key) { LYSLiveData() }
    } as LYSLiveData<T>

    /**
     * Main thread only.
     */
    fun setValue(key: Int, value: Any?) {
        channel<Any?>(key).value = value
    }

    /**
     * Unlike setValue, this may be called from any thread.
     */
    fun <T> postValue(key: Int, value: T) {
        channel<T>(key).postValue(value)
    }

    /**
     * With active false the observer skips the value the channel already holds.
     */
    fun <T> register(owner: LifecycleOwner, observer: Observer<T>, key: Int, active: Boolean = true) {
        channel<T>(key).observe(owner, observer, active)
    }
}
