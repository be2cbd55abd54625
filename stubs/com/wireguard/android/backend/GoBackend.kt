/*
 * Stand-in for com.wireguard.android.backend.GoBackend of the WireGuard library. The real one drives
 * a VPN tunnel device through its native wg-go library, built for Android devices only; this one
 * drives no device: it keeps the state each tunnel is set to and reports it to the tunnel.
 */
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

class GoBackend(@Suppress("UNUSED_PARAMETER") context: Context) : Backend {
    private val states = HashMap<String, Tunnel.State>()

    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (states.put(tunnel.getName(), state) != state) tunnel.onStateChange(state)
        return state
    }
}
