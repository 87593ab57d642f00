/*
 * Checks the session's remaining time, sends the user to login if it is gone, ensures the tunnel
 * exists, then refreshes the tunnel list. lastMeFetch is stamped before the result is checked.
 */
package com.mirobex.app.activity

import android.content.Intent
import android.util.Log
import com.mirobex.app.util.MiroBexApi

class MainActivityOnCreateTask(private val activity: MainActivity) {
    suspend operator fun invoke() {
        val left = MiroBexApi.sessionSecondsLeft(activity)
        activity.lastMeFetch = System.currentTimeMillis()
        // -1 means the session is gone: back to login
        if (left == -1L) { activity.startActivity(Intent(activity, LoginActivity::class.java)); activity.finish(); return }
        // Negative values other than -1 leave the time unknown but still continue.
        if (left >= 0) { activity.secondsLeft = left; activity.timeKnown = true }
        // An ensureTunnel failure is only logged, so refreshTunnels still runs.
        try { MiroBexApi.ensureTunnel(activity) } catch (e: Exception) { Log.e("SecureTunnel/MainActivity", "ensureTunnel failed", e) }
        activity.refreshTunnels() }
}
