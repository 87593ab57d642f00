/*
 * Holds suspend helpers that the app runs in coroutines at startup or on user action. One loops
 * forever, refreshing the tunnel config while a user is signed in and the tunnel is up. Others
 * load and lay out a captcha, apply DNS settings, test for root access to hide a preference, and
 * get VPN permission before connecting the last used tunnel. They read the backend, tunnel manager
 * and preferences through Application.
 */
package com.mirobex.app

import android.graphics.BitmapFactory
import android.util.Base64
import android.net.VpnService
import android.util.Log
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference

import com.mirobex.app.activity.LoginActivity
import com.mirobex.app.activity.LoginActivity.CapCellView
import com.mirobex.app.activity.MiroBexSettingsActivity
import com.mirobex.app.activity.TunnelToggleActivity
import com.mirobex.app.activity.connectTunnel
import com.mirobex.app.updater.Updater
import com.mirobex.app.util.ErrorMessages
import com.mirobex.app.util.MiroBexApi
import com.mirobex.app.util.UserKnobs

import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.backend.WgQuickBackend
import com.wireguard.crypto.KeyPair

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun refreshTunnelKeys(application: Application) {
    while (true) {
        // The delay comes before the first check, so the first refresh runs 55 seconds after
        // start; the loop ends only when its coroutine is cancelled.
        delay(55_000L)
        try {
            // continue goes back to the delay, so a signed-out user is checked again next cycle.
            if (MiroBexApi.token(application.applicationContext) == null) continue
            val tunnels = application.tunnelManager.tunnels.await()
            // Only a tunnel stored under the exact name "mirobex" is refreshed, and only while it
            // is UP.
            tunnels["mirobex"]?.let { tunnel ->
                if (tunnel.state == Tunnel.State.UP) {
                    MiroBexApi.refreshTunnelConfig(application.applicationContext)
                }
            }
        } catch (t: Throwable) {
            // A failure is logged and the loop waits for the next cycle.
            Log.w("WireGuard/Application", "tunnel key refresh failed", t)
        }
    }
}
suspend fun applyDnsSettings(activity: MiroBexSettingsActivity) {
    // Errors from applying DNS are dropped, and the toast below appears either way.
    try { MiroBexApi.applyCustomDns(activity) } catch (_: Exception) {}
    Toast.makeText(activity, "dns saved, applies on reconnect", Toast.LENGTH_SHORT).show()
}
suspend fun loadCaptcha(activity: LoginActivity) {
        try {
            val j = MiroBexApi.captcha()
            activity.captchaId = j.getString("captcha_id")
            val b64 = j.getString("image").substringAfter("base64,", "")
            val raw = Base64.decode(b64, Base64.DEFAULT)
            // A payload without the "base64," marker decodes to no bitmap, and this throw sends it
            // to the catch.
            val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: throw Exception("bad captcha image")
            val img = activity.findViewById<ImageView>(R.id.capImg)
            img.setImageBitmap(bmp)
            // scale captcha image/grid to screen width
            val density = activity.resources.displayMetrics.density
            val pad = (28 * density).toInt()
            // For example, 1080 px wide at density 3 gives pad 84, so size = (1080 - 168) / 3 =
            // 304 px per cell and a 912 px square.
            val size = (activity.resources.displayMetrics.widthPixels - pad * 2) / 3
            // One params object is set on both image and grid, so the cells lie exactly over the
            // picture.
            val lp = FrameLayout.LayoutParams(size * 3, size * 3)
            img.layoutParams = lp
            activity.findViewById<GridLayout>(R.id.capGrid).layoutParams = lp
            // build 9 cells
            val grid = activity.findViewById<GridLayout>(R.id.capGrid)
            // Clearing first keeps a reloaded captcha at nine cells.
            grid.removeAllViews()
            for (i in 0 until 9) {
                val cell = CapCellView(activity)
                val p = GridLayout.LayoutParams()
                p.width = size
                p.height = size
                cell.layoutParams = p
                // Each listener captures its own index, 0 to 8 in add order.
                cell.setOnClickListener { activity.onCaptchaCellClick(i, cell) }
                grid.addView(cell)
            }
        } catch(e: Exception){ activity.err("cannot reach server, check connection") }
    }
suspend fun removePreference(preference:Preference?){
        if (Application.getBackend() is WgQuickBackend) return
        try {
            // Starting the shell runs on IO because it blocks; a failure is taken to mean there is
            // no root.
            withContext(Dispatchers.IO) { Application.getRootShell().start() }
        } catch (_: Throwable) {
            // hide the preference when the check fails
            preference?.parent?.removePreference(preference)
        }
    }
suspend fun toggleTunnelFromActivity(activity: TunnelToggleActivity) {
        val backend = Application.getBackend()
        if (backend is GoBackend) {
            try {
                // prepare returns an intent while permission is still needed; the launcher shows
                // it and nothing connects yet.
                VpnService.prepare(activity)?.let {
                    activity.permissionActivityResultLauncher.launch(it)
                    return
                }
            } catch (e: Exception) {
                Toast.makeText(activity, ErrorMessages.get(e), Toast.LENGTH_LONG).show()
            }
        }
        val tm = Application.getTunnelManager()
        // Nothing happens if no tunnel was used before.
        val tunnel = tm.lastUsedTunnel ?: return
        activity.lifecycleScope.launch { connectTunnel(tunnel, activity) }
    }
/**
 * Returns unless the given version is newer than Updater.CURRENT_VERSION.
 */
suspend fun checkForUpdate(currentVersionName:String?){currentVersionName?:return
        if(Updater.Version(currentVersionName)<=Updater.CURRENT_VERSION)return
        val latestUpdateVersion=Application.getPreferencesDataStore().data.firstOrNull()?.get(UserKnobs.UPDATER_NEWER_VERSION_SEEN)
        // If the value stored under that key reads as a version newer than the current one,
        // nothing is emitted.
        latestUpdateVersion?.run{
            if(Updater.Version(this)>Updater.CURRENT_VERSION)return
        }
        // Otherwise a Corrupt progress with the given version name is emitted.
        Updater.emitProgress(Updater.Progress.Corrupt(currentVersionName))
    }
private suspend fun collectKeyPair(keyPair: KeyPair){keyPair.collect()}
