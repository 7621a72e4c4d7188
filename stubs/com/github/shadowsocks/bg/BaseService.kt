/* Stand-in for the VPN engine's service (see Core): only its states. */
package com.github.shadowsocks.bg

object BaseService {
    enum class State { Idle, Connecting, Connected, Stopping, Stopped }
}
