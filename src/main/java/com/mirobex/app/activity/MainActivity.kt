/*
 * Sets up the main screen. onCreate registers the VPN-permission result handler, gives each button
 * its own MainActivityClickListener with a classId, and starts two coroutines that live as long as
 * the activity: a start-up task and a server ping loop. The tunnel field holds the tunnel named
 * mirobex from the tunnel manager; refreshTunnels refreshes it, and both the permission handler
 * and signOut read it. onResume starts an order poll only while the pending_order_at preference
 * exists and no poll is already active.
 */
package com.mirobex.app.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ActionMode
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.mirobex.app.Application
import com.mirobex.app.ApplicationAction
import com.mirobex.app.ApplicationOnCreateTask
import com.mirobex.app.R
import com.mirobex.app.model.ObservableTunnel
import com.mirobex.app.util.CaptchaLambda
import com.mirobex.app.util.MiroBexApi
import com.mirobex.app.util.Server
import com.mirobex.app.util.show
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The main screen: time left, the tunnel's power button, the server bar, account and settings. */
class MainActivity : AppCompatActivity() {
    var tunnel: ObservableTunnel? = null
    lateinit var vpnPermissionLauncher: ActivityResultLauncher<Intent>
    var serverPickerOpen = false
    var serverList: List<Server> = emptyList()
    val serverPingMs = HashMap<String, Long>()
    var secondsLeft = 0L
    var timeKnown = false
    var lastMeFetch = 0L
    /**
     * Kept so onResume can tell whether an earlier poll is still running.
     */
    private var orderPoll: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        supportActionBar?.hide()
        vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            val t = tunnel
            // Only a granted permission with a known tunnel leads on, to branch 7 of
            // ApplicationOnCreateTask, which toggles the tunnel and refreshes the UI.
            if (it.resultCode == RESULT_OK && t != null) lifecycleScope.launch(block = ApplicationOnCreateTask(t, this, null, 7))
        }
        // The classId given to each listener picks its action: 0 for power, 1 for account, 2 for
        // settings, 3 for the server bar.
        for ((id, classId) in listOf(R.id.powerBtn to 0, R.id.accountBtn to 1, R.id.settingsBtn to 2, R.id.serverBar to 3))
            findViewById<TextView>(id).setOnClickListener(MainActivityClickListener(this, classId))
        findViewById<TextView>(R.id.powerBtn).setOnLongClickListener(MainActivityLongClickListener())
        updateUi()
        lifecycleScope.launch { MainActivityOnCreateTask(this@MainActivity)() }
        lifecycleScope.launch { pingServersForever() }
    }

    override fun onResume() {
        super.onResume()
        // Back from the checkout page: poll the order until it is final, one poll at a time.
        if (MiroBexApi.prefs(this).contains("pending_order_at") && orderPoll?.isActive != true)
            orderPoll = lifecycleScope.launch { MainActivityMaybePollOrderTask(this@MainActivity)() }
    }

    suspend fun loadServers() {
        // The list is fetched on IO and replaces serverList as a whole before the server bar is
        // redrawn.
        serverList = withContext(Dispatchers.IO, CaptchaLambda(null, 7) as suspend CoroutineScope.() -> List<Server>)
        updateServerBar()
    }

    suspend fun refreshTunnels() {
        // Null when no tunnel has that name; waits for the tunnel manager's list if it has not
        // been built yet.
        tunnel = Application.getTunnelManager().tunnels.await()["mirobex"]
        updateUi()
    }

    /**
     * Returns false instead of throwing when no app can handle the link.
     */
    fun openUrl(url: String) = try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }

    fun showNoBrowser() {
        show("no browser", "no app can open web links on this device. install a browser and try again.", "ok")
    }

    fun showPayResult(kind: String, title: String, body: String) {
        updateUi()
        // Only kind "ok" puts a check mark before the title.
        show(if (kind == "ok") "\u2713 $title" else title, body, "ok")
    }

    /** Deletes the account once the consent phrase is typed; copy and paste stay off on the field. */
    fun confirmDelete() {
        val input = EditText(this)
        input.customSelectionActionModeCallback = MainActivityConfirmDeleteInputCallback()
        input.customInsertionActionModeCallback = MainActivityConfirmDeleteInputCallback()
        input.isLongClickable = false
        show("delete account", "this deletes your account and its time for good. type YES! I CONSENT! to go on.", "delete", "cancel",
            MainActivityDeleteConfirmAction(input, ApplicationAction(this), this), input)
    }

    /** Ends the session here: the tunnel and the stored session go, and sign-in opens. */
    suspend fun signOut() {
        // Deleting goes through the tunnel manager, which brings an UP tunnel down first and
        // removes its config file.
        tunnel?.let { Application.getTunnelManager().delete(it) }
        MiroBexApi.clearSession(this)
        startActivity(Intent(this, LoginActivity::class.java))
        // Closes this screen so that Back does not return to it from sign-in.
        finish()
    }
}
