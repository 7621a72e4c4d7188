/* Stand-in for the VPN engine's preference store (see Core): values kept in SharedPreferences. */
package com.github.shadowsocks.preference

import android.content.Context
import com.github.shadowsocks.Core

object DataStore {
    private val prefs get() = Core.app.getSharedPreferences("DataStore", Context.MODE_PRIVATE)

    /** -1 is the fast server. */
    var lastConnId: Long
        get() = prefs.getLong("lastConnId", -1L)
        set(value) = prefs.edit().putLong("lastConnId", value).apply()

    val serviceMode: String
        get() = prefs.getString("serviceMode", "vpn") ?: "vpn"

    var ad_config: String?
        get() = prefs.getString("ad_config", null)
        set(value) = prefs.edit().putString("ad_config", value).apply()
}
