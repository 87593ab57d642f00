/*
 * Gets a device ID, creating and saving one on first use, then fetches the VPN config text from
 * the backend for that device, the token and an optional selected server.
 */
package com.mirobex.app.util

import android.content.Context
import android.provider.Settings
import java.net.URLEncoder
import java.util.UUID

/** Стабильный ID устройства + запрос конфига у бэкенда по токену. */
class VpnConfigFetcher(private val context: Context) {
    suspend fun fetch(token: String): String {
        val prefs = MiroBexApi.prefs(context)
        var devId = prefs.getString("device_id", null)
        if (devId == null) {
            // ANDROID_ID is used when available, with a random UUID as the fallback; either way
            // the value is saved, so later calls reuse it.
            devId = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID
            ) ?: UUID.randomUUID().toString()
            prefs.edit().putString("device_id", devId).apply()
        }
        val dev     = URLEncoder.encode(devId, "UTF-8")
        val serv    = MiroBexApi.selectedServer(context)
        val servQ   = if (serv != null)
            "&server=" + URLEncoder.encode(serv, "UTF-8") else ""

        return MiroBexApi.request(
            "/api/vpnconfig?device=$dev$servQ", "GET", null, token
        ).getString("config")
    }
}
