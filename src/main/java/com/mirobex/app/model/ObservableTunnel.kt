package com.mirobex.app.model

import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

/** A tunnel known to the tunnel manager; the backend reports its state changes here. */
class ObservableTunnel(private val name: String, var config: Config?, var state: Tunnel.State) : Tunnel {
    override fun getName() = name

    override fun onStateChange(newState: Tunnel.State) {
        state = newState
    }
}
