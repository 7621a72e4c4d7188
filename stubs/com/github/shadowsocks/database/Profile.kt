/* Stand-in for the VPN engine's server profile (see Core): the fields the app sets. */
package com.github.shadowsocks.database

class Profile {
    var id = 0L
    var name: String? = null
    var host = ""
    var remotePort = 0
    var password = ""
    var method = ""

    /** This stand-in has no per-app feature settings, so there is nothing to carry over. */
    fun copyFeatureSettingsTo(profile: Profile) {}
}
