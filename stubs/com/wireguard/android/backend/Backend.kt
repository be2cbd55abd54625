/*
 * Stand-in for com.wireguard.android.backend.Backend of the WireGuard library: what brings a
 * tunnel up or down; see GoBackend.kt.
 */
package com.wireguard.android.backend

import com.wireguard.config.Config

interface Backend {
    /** Brings the tunnel to state, with config when it comes up, and returns the state it is in. */
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State
}
