/*
 * Keeps the broadcast pending with goAsync while BootShutdownRestorer runs for the intent's action
 * on the app's scope. finish sits in finally, so the pending result is released even when the
 * restorer throws. An intent with no action is ignored before goAsync is called.
 */
package com.mirobex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.mirobex.app.util.BootShutdownRestorer
import kotlinx.coroutines.launch

/** Restores the running tunnels at boot and saves them at shutdown. */
class BootShutdownReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        val result = goAsync()
        Application.get().coroutineScope.launch {
            try {
                BootShutdownRestorer(action).run()
            } finally {
                result.finish()
            }
        }
    }
}
