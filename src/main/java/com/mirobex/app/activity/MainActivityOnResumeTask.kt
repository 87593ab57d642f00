/*
 * Implements a suspend lambda that dispatches on classId, bound to a MainActivity. Branch 5 builds
 * the server picker dialog and clears serverPickerOpen in finally, so the flag is reset even when
 * loading or showing the dialog fails. Tapping a row launches useServer, which replaces the tunnel
 * for the new server and brings it back up if the old one was up. Any other classId does nothing.
 */
package com.mirobex.app.activity

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.mirobex.app.Application
import com.mirobex.app.util.MeLambda
import com.mirobex.app.util.MiroBexApi
import com.mirobex.app.util.Server
import com.mirobex.app.util.menu
import com.mirobex.app.util.show
import com.mirobex.app.util.textColor
import com.wireguard.android.backend.Tunnel
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Main screen tasks; classId picks one: 2 sign out, 3 add time, 5 server picker. */
class MainActivityOnResumeTask(private val activity: MainActivity, completion: Continuation<*>?, private val classId: Int) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (classId) {
            2 -> {
                // Runs only when a token is stored; its result is not checked, and signOut follows
                // once the call returns.
                MiroBexApi.token(activity)?.let { withContext(Dispatchers.IO, MeLambda(it, null, 2) as suspend CoroutineScope.() -> Any?) }
                activity.signOut()
            }
            3 -> {
                val days = listOf(30, 90, 365)
                // The tapped index picks from days; for example, index 1 checks out 90 days.
                activity.menu("add time", days.map { "$it days" }) { activity.lifecycleScope.launch { activity.checkout(days[it]) } }
            }
            5 -> try { pickServer() } finally { activity.serverPickerOpen = false }
        }
    }

    /** Lists the servers with their pings; a pick stores it and provisions the tunnel for it. */
    private suspend fun pickServer() {
        // Loads the list only when it is empty; a list that is already loaded is reused.
        if (activity.serverList.isEmpty()) activity.loadServers()
        // This holder is filled only after the dialog is shown, so row listeners created before
        // that can still dismiss it.
        val dlg = Ref.ObjectRef<Dialog?>()
        val rows = ArrayList<Pair<Server, LinearLayout>>()
        val col = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val fg = activity.textColor()
        for (s in activity.serverList) {
            val row = LinearLayout(activity)
            row.addView(TextView(activity).apply { text = "${s.cc.uppercase()}  ${s.name}"; textSize = 16f; setTextColor(fg) })
            row.addView(LinearLayout(activity).apply {
                // The check mark goes on the server whose id matches the stored selection.
                addView(TextView(activity).apply { text = if (s.id == MiroBexApi.selectedServer(activity)) "  \u2713 " else "   "; setTextColor(fg) })
                addView(TextView(activity).apply { text = "\u2026" })
            })
            row.setPadding(0, 24, 0, 24)
            row.setOnClickListener { dlg.element?.dismiss(); activity.lifecycleScope.launch { useServer(s) } }
            rows.add(s to row)
            col.addView(row)
        }
        dlg.element = activity.show("servers", null, "close", extraView = col)
        activity.pingServersWhileShowing(dlg, rows)
    }

    private suspend fun useServer(s: Server) {
        // Saved before provisioning, so the new choice is kept even if ensureTunnel fails.
        MiroBexApi.prefs(activity).edit().putString("server_id", s.id).apply()
        activity.updateServerBar()
        // Read before the old tunnel is deleted, because delete brings an UP tunnel down.
        val wasUp = activity.tunnel?.state == Tunnel.State.UP
        activity.tunnel?.let { Application.getTunnelManager().delete(it) }
        try {
            val t = MiroBexApi.ensureTunnel(activity)
            if (wasUp) Application.getTunnelManager().setTunnelState(t, Tunnel.State.UP)
        } catch (e: Exception) {
            // A missing message falls back to a generic line, and the text is lowercased.
            activity.show("server change failed", (e.message ?: "please try again.").lowercase(), "ok")
        }
        // Runs after success or failure, so tunnel matches whatever the manager now holds.
        activity.refreshTunnels()
    }
}
