/*
 * Robolectric tests of the main screen after sign-in: the time-left and power labels, handing a
 * rejected session back to sign-in, the VPN permission round trip that brings the tunnel up and
 * down, the server picker, and tunnel reuse per account. Each check polls the main looper with
 * until or waitFor instead of asserting at once, because labels and tunnels change only after
 * queued work runs.
 */
package com.mirobex.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mirobex.app.activity.LoginActivity
import com.mirobex.app.util.MiroBexApi
import com.mirobex.start.texts
import com.mirobex.start.until
import com.mirobex.start.waitFor
import com.wireguard.android.backend.Tunnel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

class MainScreenTest : AppTestBase() {
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Depth-first search that returns the parent ViewGroup of the first TextView whose text ends
     * with name, so the click lands on the whole row and not only its label. It returns null when
     * no view in the tree matches.
     */
    private fun View.rowOf(name: String): View? = (this as? ViewGroup)?.let { g ->
        (0 until g.childCount).map { g.getChildAt(it) }.firstNotNullOfOrNull { if (it is TextView && it.text.endsWith(name)) g else it.rowOf(name) }
    }

    @Test
    fun startShowsTimeLeftAndTunnel() {
        signIn()
        val main = startMain()
        until { main.text(R.id.timeLeft) == "time left: 0d 0h 0m" }
        until { main.text(R.id.powerBtn) == "disconnected \u2014 tap to connect" }
    }

    @Test
    fun rejectedOrMissingSessionGoesBackToSignIn() {
        // This token was never issued by the server. The main screen's check must clear it and
        // hand over to LoginActivity.
        MiroBexApi.saveSession(app, "acct-000001", "not-a-token")
        val main = startMain()
        val next = waitFor { main.started() }
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertNull(MiroBexApi.token(app))
        // -1 is the result with no saved token. The -2 below comes from a network failure, and
        // unlike a rejection it leaves the saved token in place.
        assertEquals(-1L, run { MiroBexApi.sessionSecondsLeft(app) })
        MiroBexApi.saveSession(app, "acct-000001", "kept")
        server.close()
        assertEquals(-2L, run { MiroBexApi.sessionSecondsLeft(app) })
        assertEquals("kept", MiroBexApi.token(app))
    }

    @Test
    fun powerButtonAsksPermissionThenConnectsAndDisconnects() {
        signIn()
        val main = startMain()
        until { main.tunnel != null }
        // The first tap only asks for VPN permission. The tunnel stays DOWN until the result comes
        // back.
        main.findViewById<TextView>(R.id.powerBtn).performClick()
        val ask = shadowOf(main).nextStartedActivityForResult
        assertEquals(Tunnel.State.DOWN, main.tunnel!!.state)
        // From here VpnService.prepare reports the permission as granted, and the permission
        // activity's OK result is replayed to the screen.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, Intent())
        until { main.text(R.id.powerBtn) == "connected \u2014 tap to disconnect" }
        // The backend reports exactly one running tunnel, named mirobex.
        assertEquals(setOf("mirobex"), run { Application.getBackend().runningTunnelNames })
        main.findViewById<TextView>(R.id.powerBtn).performClick()
        until { main.tunnel!!.state == Tunnel.State.DOWN && main.text(R.id.powerBtn).startsWith("disconnected") }
    }

    @Test
    fun serverPickerPingsAndPicks() {
        signIn()
        val main = startMain()
        // Zurich is the server chosen before any pick, and its ping is shown as a whole number of
        // ms.
        until { main.text(R.id.serverBar).matches(Regex("server: Zurich \u00b7 \\d+ ms")) }
        main.findViewById<TextView>(R.id.serverBar).performClick()
        val dialog = waitFor { ShadowDialog.getLatestDialog() }
        // The list is ready once one row reads offline and two rows show ping times.
        until { texts(dialog.window!!.decorView).let { t -> "offline" in t && t.count { it.endsWith(" ms") } == 2 } }
        val row = dialog.window!!.decorView.rowOf("Frankfurt")!!
        // A pick replaces the tunnel object, so the check below compares identity with this one.
        val before = main.tunnel
        row.performClick()
        until { main.tunnel != null && main.tunnel !== before }
        assertEquals("de1", MiroBexApi.selectedServer(app))
        // The most recent config request named de1, so the new tunnel came from a fresh request
        // for that server.
        assertEquals("de1", server.requestedServers.last())
        assertSame(main.tunnel, run { app.tunnelManager.tunnels.await()["mirobex"] })
    }

    @Test
    fun ensureTunnelReusesOnlyTheSameAccountsTunnel() {
        signIn("acct-000001")
        // For the same account, ensureTunnel returns the existing object.
        val first = run { MiroBexApi.ensureTunnel(app) }
        assertSame(first, run { MiroBexApi.ensureTunnel(app) })
        // Signing in as another account builds a new tunnel, and prefs record its owner under
        // tunnel_account.
        signIn("acct-000002")
        assertNotSame(first, run { app.tunnelManager.tunnels.await()["mirobex"] })
        assertEquals("acct-000002", MiroBexApi.prefs(app).getString("tunnel_account", null))
    }
}
