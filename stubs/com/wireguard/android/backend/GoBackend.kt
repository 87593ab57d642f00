// Stand-in for the library's GoBackend (the VPN device): tunnel states in a map, no native
// library. It shadows the real class on the test class path.
package com.wireguard.android.backend

import android.content.Context
import android.net.VpnService
import com.wireguard.config.Config

class GoBackend(private val context: Context) : Backend {
    private val states = HashMap<String, Tunnel.State>()

    @Synchronized override fun getRunningTunnelNames() = states.filterValues { it == Tunnel.State.UP }.keys.toSet()
    @Synchronized override fun getState(tunnel: Tunnel) = states[tunnel.name] ?: Tunnel.State.DOWN
    override fun getStatistics(tunnel: Tunnel) = Statistics()
    override fun getVersion() = "stand-in"
    override fun isAlwaysOn() = false
    override fun isLockdownEnabled() = false

    @Synchronized override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val target = if (state == Tunnel.State.TOGGLE) Tunnel.State.of(getState(tunnel) != Tunnel.State.UP) else state
        if (target == Tunnel.State.UP) {
            // Like the real device: the user's VPN consent and a config come first.
            if (VpnService.prepare(context) != null) throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
            if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
        }
        states[tunnel.name] = target
        tunnel.onStateChange(target)
        return target
    }
}
