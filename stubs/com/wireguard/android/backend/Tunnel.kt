/*
 * Stand-in for com.wireguard.android.backend.Tunnel of the WireGuard library, whose device side
 * (GoBackend and its native wg-go) runs on Android only; see GoBackend.kt.
 */
package com.wireguard.android.backend

interface Tunnel {
    fun getName(): String

    fun onStateChange(newState: State)

    enum class State { DOWN, UP }
}
