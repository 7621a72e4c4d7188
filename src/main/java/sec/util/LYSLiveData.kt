/*
 * Extends MutableLiveData so that an observer can register without receiving the value held before
 * it subscribed. When active is false, the base class's version counter is hidden during
 * registration, then restored. The new observer's last-seen version is then set to that counter,
 * so only later setValue or postValue calls reach it. All of this reaches private LiveData fields
 * by reflection; any failure is logged and the plain registration still stands. With active true,
 * both methods behave like the inherited ones.
 */
package sec.util

import android.util.Log
import androidx.arch.core.internal.SafeIterableMap
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * 可选择不接收订阅前已有值的 MutableLiveData<T>
 */
class LYSLiveData<T> : MutableLiveData<T> {

    constructor() : super()

    constructor(obj: T) : super(obj)

    fun observe(owner: LifecycleOwner, observer: Observer<in T>, active: Boolean = false) {
        // A started owner gets the held value during registration, so the version is hidden
        // until then.
        val version = if (active) null else swapVersion(-1)
        observe(owner,observer)
        // The version is restored before syncing because the sync copies the current mVersion into
        // the observer. For example, with mVersion 3, the observer ends with mLastVersion 3, and
        // the next setValue, making 4, is delivered.
        if (!active) {
            version?.let { swapVersion(it) }
            @Suppress("UNCHECKED_CAST")
            syncChangedVersion(this as MutableLiveData<Any>, observer)
        }
    }

    /**
     * observeForever makes the observer active at once, so it needs the same hiding as a started
     * owner.
     */
    fun observeForever(observer: Observer<in T>, active: Boolean = false) {
        val version = if (active) null else swapVersion(-1)
        observeForever(observer)
        if (!active) {
            version?.let { swapVersion(it) }
            @Suppress("UNCHECKED_CAST")
            syncChangedVersion(this as MutableLiveData<Any>, observer)
        }
    }

    /**
     * Sets mVersion and returns the one it had; -1, the version a fresh observer starts from,
     * makes registration deliver nothing. Null when the field can't be reached.
     */
    private fun swapVersion(version: Int): Int? {
        return try {
            // The superclass of MutableLiveData is LiveData, which declares mVersion.
            val mVersionField = MutableLiveData::class.java.superclass?.getDeclaredField("mVersion") ?: return null
            mVersionField.isAccessible = true
            (mVersionField.get(this) as Int).also { mVersionField.set(this, version) }
        } catch (e: Exception) {
            Log.e("LiveDataEventBus", e.toString())
            null
        }
    }

    /**
     * observer.mLastVersion = livedata.mVersion.
     */
    private fun syncChangedVersion(data: MutableLiveData<Any>, observer: Observer<out Any?>) {
        try {
            val mVersionField = MutableLiveData::class.java.superclass?.getDeclaredField("mVersion")
            mVersionField?.isAccessible = true
            // If the field is missing, -1 is written to the observer, the same value it started
            // with.
            val mVersionValue = mVersionField?.get(data) ?: -1
            val mObserversField = MutableLiveData::class.java.superclass?.getDeclaredField("mObservers") ?: return
            mObserversField.isAccessible = true
            val mObserversObject = mObserversField.get(data)
            // A non-map value leaves null, so the invoke below throws and the catch only logs.
            val mObservers = if (mObserversObject is SafeIterableMap<*,*>) mObserversObject else null

            // SafeIterableMap.get is not public, so it is opened by reflection and keyed by the
            // observer object itself.
            val getMethod = SafeIterableMap::class.java.getDeclaredMethod("get", Any::class.java)
            getMethod.isAccessible = true
            val entryObject = getMethod.invoke(mObservers, observer)

            var entry = if (entryObject is Map.Entry<*,*>) entryObject else null
            var observerWrapper = entry?.value
            // Only the wrapper class's direct superclass is searched for mLastVersion; when none
            // is found, nothing is changed.
            val mLastVersionField = observerWrapper?.let { it::class.java.superclass?.getDeclaredField("mLastVersion") }
            if (mLastVersionField != null) {
                mLastVersionField.isAccessible = true
                mLastVersionField.set(observerWrapper, mVersionValue)
            }
        } catch (e: Exception) {
            Log.e("LiveDataEventBus", e.toString())
        }
    }
}
