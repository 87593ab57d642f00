/*
 * Restores tunnel state after a boot broadcast action or saves it on shutdown, doing nothing for
 * any other action or for any backend other than WgQuickBackend.
 */
package com.mirobex.app.util

import android.content.Intent
import android.util.Log
import com.mirobex.app.Application
import com.wireguard.android.backend.WgQuickBackend

class BootShutdownRestorer(private val action: String) {
    @Suppress("deprecation")
    suspend fun run() {
        if (Application.getBackend() !is WgQuickBackend)
            return
        val tunnelManager = Application.getTunnelManager()
        if (Intent.ACTION_BOOT_COMPLETED == action) {
            Log.i(TAG, "Broadcast receiver restoring state (boot)")
            tunnelManager.restoreState(false)
        } else if (Intent.ACTION_SHUTDOWN == action) {
            Log.i(TAG, "Broadcast receiver saving state (shutdown)")
            // Saving on shutdown leaves stored state for the boot branch above to restore later.
            tunnelManager.saveState()
        }
    }

    companion object {
        private const val TAG = "WireGuard/BootShutdownReceiver"
    }
}
