/*
 * Handles taps on the main screen, with classId choosing one of four actions. Id 0 starts the
 * tunnel task, id 1 opens the account menu, id 2 opens settings, and any other id opens the server
 * picker.
 */
package com.mirobex.app.activity

import android.content.Intent
import android.net.VpnService
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.mirobex.app.ApplicationOnCreateTask
import com.mirobex.app.util.menu
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.launch

/** Click listeners of the main screen; classId selects the action. */
class MainActivityClickListener(private val activity: MainActivity, private val classId: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (classId) {
            // The permission check runs only when the tunnel exists and is not UP; if prepare
            // throws, it is treated as already granted.
            0 -> { val t = activity.tunnel; if (t != null) { if (t.state != Tunnel.State.UP) {
                // ask for VPN permission first if it has not been granted yet
                val i = try { VpnService.prepare(activity) } catch (e: Exception) { null }
                if (i != null) { activity.vpnPermissionLauncher.launch(i); return }
            }
            // activity.tunnel is read again here instead of using t.
            activity.tunnel?.let { activity.lifecycleScope.launch(block = ApplicationOnCreateTask(it, activity, null, 7)) } } }
            // The chosen entry's index goes to MainActivityCallback(0), whose branches map 0..3 to
            // these labels in order.
            1 -> { activity.menu("account",
                listOf("add time", "manage account", "sign out", "delete account"),
                MainActivityCallback(0, activity)::invoke) }
            2 -> { activity.startActivity(Intent(activity, MiroBexSettingsActivity::class.java)) }
            else -> { if (!activity.serverPickerOpen) { activity.serverPickerOpen = true; activity.lifecycleScope.launch(block = MainActivityOnResumeTask(activity, null, 5)) } }
        }
    }
}
