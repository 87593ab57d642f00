/*
 * Fills the main screen's text labels from activity state: a countdown from secondsLeft, a
 * power-button label from the tunnel state, and a server bar naming the selected server with its
 * latest ping from serverPingMs.
 */
package com.mirobex.app.activity

import android.widget.TextView
import com.mirobex.app.R
import com.mirobex.app.util.MiroBexApi
import com.wireguard.android.backend.Tunnel

/** Shows the time left and the tunnel's state. */
fun MainActivity.updateUi() {
    // secondsLeft is split into days, hours and minutes, so 90061 seconds reads "1d 1h 1m".
    findViewById<TextView>(R.id.timeLeft).text = if (!timeKnown) "time left: \u2026"
        else "time left: ${secondsLeft / 86400}d ${secondsLeft % 86400 / 3600}h ${secondsLeft % 3600 / 60}m"
    findViewById<TextView>(R.id.powerBtn).text = when (tunnel?.state) {
        null -> "no tunnel"
        Tunnel.State.UP -> "connected \u2014 tap to disconnect"
        else -> "disconnected \u2014 tap to connect"
    }
}

/** Shows the chosen server (or the first one) with its last ping. */
fun MainActivity.updateServerBar() {
    val chosen = MiroBexApi.selectedServer(this)
    // If the saved id matches no listed server, the first server is shown instead.
    val s = serverList.firstOrNull { it.id == chosen } ?: serverList.firstOrNull()
    val ms = s?.let { serverPingMs[it.id] }
    findViewById<TextView>(R.id.serverBar).text = when {
        s == null -> "server: \u2026"
        ms == null -> "server: ${s.name}"
        // A negative ping result is treated as unreachable.
        ms < 0L -> "server: ${s.name} \u00b7 offline"
        else -> "server: ${s.name} \u00b7 $ms ms"
    }
}
