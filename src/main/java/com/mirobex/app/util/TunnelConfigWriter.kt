/*
 * Writes a config as wg-quick text to the file the config store assigns to the fixed tunnel name,
 * refusing to overwrite it, and returns the same config unchanged.
 */
package com.mirobex.app.util

import android.util.Log
import com.mirobex.app.R
import com.mirobex.app.model.TunnelManager
import com.wireguard.config.Config
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets

class TunnelConfigWriter(private val tunnelManager: TunnelManager) {
    suspend fun write(config: Config): Config {
        val configStore = tunnelManager.configStore
        Log.d(TAG, "Creating configuration for tunnel $TUNNEL_NAME")
        val targetFile = configStore.fileFor(TUNNEL_NAME)
        // createNewFile returns false when the file already exists, so a second write for the same
        // name fails with a localized error naming that file.
        if (!targetFile.createNewFile()) {
            throw IOException(
                configStore.context.getString(
                    R.string.config_file_exists_error,
                    targetFile.name
                )
            )
        }
        FileOutputStream(targetFile, false).use { stream ->
            stream.write(config.toWgQuickString().toByteArray(StandardCharsets.UTF_8))
        }
        return config
    }

    companion object {
        private const val TAG = "WireGuard/FileConfigStore"
        private const val TUNNEL_NAME = "mirobex"
    }
}
