/*
 * Refreshes the server picker's ping labels every three seconds until the dialog closes or the
 * coroutine is cancelled, storing each result in serverPingMs and redrawing the main server bar as
 * well.
 */
package com.mirobex.app.activity

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import com.mirobex.app.util.MiroBexApi
import com.mirobex.app.util.Server
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** re-ping each server every 3s while the picker is open. */
suspend fun MainActivity.pingServersWhileShowing(
    dlg: Ref.ObjectRef<Dialog?>,
    rows: ArrayList<Pair<Server, LinearLayout>>,
) {
    // The dialog is read through the Ref on each pass, so a null or dismissed dialog ends the
    // loop.
    while (dlg.element?.isShowing == true && coroutineContext.isActive) {
        for (s in serverList) {
            val ms = MiroBexApi.pingServer(s.host, s.port)
            serverPingMs[s.id] = ms
            // A server with no matching row still gets its ping stored, just no label update.
            rows.firstOrNull { it.first.id == s.id }?.second?.let { rowEl ->
                // the ping label is child 1 of the row's second child
                val txt = (rowEl.getChildAt(1) as LinearLayout).getChildAt(1) as TextView
                // A negative result shows "offline" and gets its own text colour.
                txt.text = if (ms < 0L) "offline" else "$ms ms"
                txt.setTextColor(
                    if (ms < 0L) 0xFFEF4444.toInt() else 0xFF16A34A.toInt()
                )
            }
        }
        updateServerBar()
        delay(3000L)
    }
}
