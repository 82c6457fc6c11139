package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the WireGuard device side of [GoBackend] (Android's VpnService and the native
 * wireguard-go library), neither of which runs under Robolectric. It keeps the parsed [Config] of
 * the one running tunnel, reports UP and DOWN to the [Tunnel] as the real backend does, and gives
 * [Statistics] per peer from the traffic counters below, which the host or a test sets.
 */
@Implements(GoBackend::class)
class ShadowGoBackend {
    private var currentTunnel: Tunnel? = null
    private var currentConfig: Config? = null

    @Implementation
    fun __constructor__(context: Context) {
    }

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State =
        if (tunnel === currentTunnel) Tunnel.State.UP else Tunnel.State.DOWN

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val current = getState(tunnel)
        val wanted = if (state == Tunnel.State.TOGGLE) Tunnel.State.of(current != Tunnel.State.UP) else state
        if (wanted == Tunnel.State.UP && (current != Tunnel.State.UP || config !== currentConfig)) {
            requireNotNull(config) { "No config for tunnel ${tunnel.name}" }
            currentTunnel?.takeIf { it !== tunnel }?.let { bringDown(it) }
            currentTunnel = tunnel
            currentConfig = config
            tunnel.onStateChange(Tunnel.State.UP)
        } else if (wanted == Tunnel.State.DOWN && current == Tunnel.State.UP) {
            bringDown(tunnel)
        }
        return getState(tunnel)
    }

    @Implementation
    fun getStatistics(tunnel: Tunnel): Statistics {
        val stats = Statistics()
        val config = currentConfig
        if (tunnel === currentTunnel && config != null) {
            for (peer in config.peers) {
                stats.add(peer.publicKey, rxBytes, txBytes, System.currentTimeMillis())
            }
        }
        return stats
    }

    private fun bringDown(tunnel: Tunnel) {
        currentTunnel = null
        currentConfig = null
        tunnel.onStateChange(Tunnel.State.DOWN)
    }

    companion object {
        /** Bytes received and sent through each peer of the running tunnel. */
        @Volatile
        var rxBytes = 0L

        @Volatile
        var txBytes = 0L
    }
}
