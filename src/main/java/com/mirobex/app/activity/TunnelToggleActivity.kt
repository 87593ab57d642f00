/*
 * Toggles a tunnel from an activity that has no layout of its own, through
 * toggleTunnelFromActivity. The permission launcher toggles again after the user grants the VPN
 * prompt and closes the activity if they refuse. connectTunnel toggles and then closes the
 * activity. Context.toggleTunnel is the shared toggle, and it shows any failure as a toast.
 */
package com.mirobex.app.activity

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.mirobex.app.Application
import com.mirobex.app.model.ObservableTunnel
import com.mirobex.app.toggleTunnelFromActivity
import com.mirobex.app.util.ErrorMessages
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.launch

/** Toggles the last used tunnel, asking for VPN permission first when needed, then closes. */
class TunnelToggleActivity : AppCompatActivity() {
    val permissionActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) lifecycleScope.launch { toggleTunnelFromActivity(this@TunnelToggleActivity) } else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            toggleTunnelFromActivity(this@TunnelToggleActivity)
            // With no last used tunnel there is nothing to toggle, so the activity closes right
            // away.
            if (Application.getTunnelManager().lastUsedTunnel == null) finish()
        }
    }
}

suspend fun connectTunnel(tunnel: ObservableTunnel, activity: TunnelToggleActivity) {
    activity.toggleTunnel(tunnel)
    activity.finish()
}

/** Toggles the tunnel; a failure is shown as a toast. */
suspend fun Context.toggleTunnel(tunnel: ObservableTunnel) {
    try {
        // TOGGLE leaves the backend to flip the current state; the manager records the result and
        // saves the running set.
        Application.getTunnelManager().setTunnelState(tunnel, Tunnel.State.TOGGLE)
    } catch (e: Exception) {
        Toast.makeText(this, ErrorMessages.get(e), Toast.LENGTH_LONG).show()
    }
}
