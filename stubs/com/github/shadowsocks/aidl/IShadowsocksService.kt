/* Stand-in for the VPN engine's service interface (see Core): the handle a connection is given. */
package com.github.shadowsocks.aidl

interface IShadowsocksService
