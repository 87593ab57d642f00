/*
 * Wraps tunnel restoration, a VPN address lookup, backend tunnel-name reads and updater progress
 * events as suspend calls. Each one delegates directly and the object keeps no state.
 */
package com.mirobex.app

import com.mirobex.app.updater.Updater
import com.mirobex.app.util.MiroBexApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DetermineBackendTasks {
    suspend fun restoreTunnels() {
        Application.get().tunnelManager.restoreState(true)
    }

    // Returns null when the lookup fails or reports a blank address.
    suspend fun fetchVpnIp(): String? = try {
        // The network call runs on the IO dispatcher, and the catch below turns any exception into
        // null.
        val json = withContext(Dispatchers.IO) { MiroBexApi.captcha() }
        json.optString("vpn_ip").takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }

    suspend fun runningTunnelNames(): Set<String> = Application.getBackend().runningTunnelNames
    suspend fun runningTunnelNamesAgain(): Set<String> = Application.getBackend().runningTunnelNames
    suspend fun emitCorrupt() { Updater.emitProgress(Updater.Progress.Corrupt) }
    suspend fun checkAndEmitCorrupt() {
        // Failures in the update check are discarded, so Corrupt is emitted whether or not the
        // check succeeds.
        runCatching { Updater.checkForUpdates() }
        Updater.emitProgress(Updater.Progress.Corrupt)
    }
    suspend fun downloadAndUpdate() {
        Updater.downloadAndUpdateWrapErrors()
    }
}
