/*
 * Stand-in for the VPN engine's core library, a device-level host that is not served: it keeps the
 * Application, the selected profile and the service state, and reports state changes to each
 * connected ShadowsocksConnection. It tunnels no traffic.
 */
package com.github.shadowsocks

import android.app.Application
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper
import androidx.work.Configuration
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import kotlin.reflect.KClass

object Core : Configuration.Provider {
    lateinit var app: Application
    val packageInfo: PackageInfo get() = app.packageManager.getPackageInfo(app.packageName, 0)

    /** The selected profile, as its main (and only) part. */
    class Current(val main: Profile)

    private var selectedId = -1L
    val currentProfile: Current? get() = ProfileManager.getProfile(selectedId)?.let { Current(it) }

    internal val callbacks = mutableListOf<ShadowsocksConnection.Callback>()
    internal val service = object : IShadowsocksService {}
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * configureClass is ignored in this stub; the library keeps it.
     */
    fun init(app: Application, configureClass: KClass<out Any>) {
        this.app = app
    }

    fun updateNotificationChannels() {}

    fun switchProfile(id: Long): Profile? {
        selectedId = id
        return ProfileManager.getProfile(id)
    }

    /**
     * This stub starts no VPN service, unlike the library; it only reports the states.
     */
    fun startService() {
        val name = currentProfile?.main?.name
        report(BaseService.State.Connecting, name)
        report(BaseService.State.Connected, name)
    }

    fun stopService() {
        report(BaseService.State.Stopping, null)
        report(BaseService.State.Stopped, null)
    }

    private fun report(state: BaseService.State, profileName: String?) {
        mainHandler.post {
            callbacks.toList().forEach { it.stateChanged(state, profileName, null) }
        }
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
