/* Stand-in for the VPN engine's service connection (see Core): registers its callback for state reports. */
package com.github.shadowsocks.aidl

import android.content.Context
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService

class ShadowsocksConnection(private val listenForDeath: Boolean = false) {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun onServiceConnected(service: IShadowsocksService)
    }

    fun connect(context: Context, callback: Callback) {
        // Answers at once, without binding a service.
        if (callback !in Core.callbacks) Core.callbacks.add(callback)
        callback.onServiceConnected(Core.service)
    }
}
