package net.mivolix.sdwan

import com.wireguard.android.backend.Tunnel

/**
 * Obiekt tunelu WireGuard.
 * Zmiany stanu przekazywane przez callback [onState].
 */
class SdwanTunnel : Tunnel {
    @Volatile
    var onState: ((Tunnel.State) -> Unit)? = null

    override fun getName(): String = "sdwan_mivolix"

    override fun onStateChange(newState: Tunnel.State) {
        onState?.invoke(newState)
    }
}
