/*
 * Checks the account menu of MainActivity against AppTestBase's BackendServer. open signs in and
 * waits for the tunnel, pick taps the account button and then a menu entry, and the dialog helpers
 * search only the latest dialog that is showing. The payment tests mark orders on the server, then
 * pause and resume the activity so that it polls the pending order.
 */
package com.mirobex.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.mirobex.app.activity.LoginActivity
import com.mirobex.app.activity.MainActivity
import com.mirobex.app.activity.MainActivityMaybePollOrderTask
import com.mirobex.app.activity.checkout
import com.mirobex.app.util.MiroBexApi
import com.mirobex.start.texts
import com.mirobex.start.until
import com.mirobex.start.waitFor
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTestBase() {
    private val acct = "acct-000001"
    private var token = ""
    /**
     * Set by open(), which every test must call before touching main.
     */
    private lateinit var ctl: ActivityController<MainActivity>
    private val main get() = ctl.get()
    private val prefs get() = MiroBexApi.prefs(app)

    /** Signs in and opens the main screen, as it is once its tunnel shows. */
    private fun open() {
        token = signIn(acct)
        ctl = screen(MainActivity::class.java)
        until { main.tunnel != null }
    }

    /**
     * Searches depth-first, checking the view before its children in order, and returns the first
     * match or null.
     */
    private fun View.find(p: (View) -> Boolean): View? = if (p(this)) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(p) } }
    /**
     * Null once the latest dialog is dismissed, so shown() then gives an empty list.
     */
    private fun showing() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
    private fun shown() = showing()?.let { texts(it) } ?: emptyList()
    private fun inDialog(p: (View) -> Boolean) = waitFor { showing()?.find(p) }
    private fun tap(s: String) = inDialog { it is TextView && it.text.toString() == s }.performClick()
    private fun field() = inDialog { it is EditText } as EditText

    /** Account button, then the menu entry. */
    private fun pick(item: String) {
        main.findViewById<View>(R.id.accountBtn).performClick()
        tap(item)
    }

    /**
     * Types the phrase, then taps the button whose text is exactly "delete".
     */
    private fun delete(phrase: String) { field().setText(phrase); tap("delete") }

    @Test
    fun addTimeOpensCheckoutAndPollsTheOrderOnReturn() {
        open()
        pick("add time"); tap("30 days")
        val pay = waitFor { main.started() }
        assertEquals(Intent.ACTION_VIEW, pay.action)
        assertTrue(pay.dataString!!.startsWith(server.url + "/pay/"))
        // The pending order time is stored before the browser opens.
        assertTrue(prefs.contains("pending_order_at"))
        server.markOrder(acct, "paid")
        // The resume is what triggers the poll of the paid order.
        ctl.pause().resume()
        until { "\u2713 payment successful" in shown() }
        assertTrue(shown().any { "your 30 days were activated" in it })
        assertFalse(prefs.contains("pending_order_at"))
        val left = main.findViewById<TextView>(R.id.timeLeft).text.toString()
        // Accepts 30d 0h 0m, or 29d 23h with 50 to 59 minutes, so up to ten minutes may pass
        // between activation and display.
        assertTrue(left, left.matches(Regex("time left: (30d 0h 0m|29d 23h 5\\dm)")))
    }

    @Test
    fun manageAccountOpensTheDashboard() {
        open()
        pick("manage account")
        assertEquals("https://provider.example/dashboard.html", main.started()!!.dataString)
    }

    @Test
    fun withoutBrowserBothLinksSayNoBrowser() {
        open()
        // With activity checks on, Robolectric throws ActivityNotFoundException for an intent that
        // no installed activity resolves, so neither browser link can open.
        shadowOf(app).checkActivities(true)
        pick("manage account")
        assertEquals("no browser", shown()[0]); tap("ok")
        pick("add time"); tap("90 days")
        until { shown().firstOrNull() == "no browser" }
        // No pending order is stored when the browser could not be started.
        assertFalse(prefs.contains("pending_order_at"))
    }

    @Test
    fun signOutEndsTheSessionEverywhere() {
        open()
        pick("sign out")
        assertEquals(LoginActivity::class.java.name, waitFor { main.started() }.component!!.className)
        assertTrue(main.isFinishing)
        assertFalse(server.tokenValid(token))
        assertNull(MiroBexApi.token(app))
        assertNull(run { app.tunnelManager.tunnels.await()["mirobex"] })
    }

    @Test
    fun deleteAccountOnlyWithTheExactConsentPhrase() {
        open()
        pick("delete account")
        val f = field()
        assertFalse(f.isLongClickable)
        for (cb in listOf(f.customSelectionActionModeCallback, f.customInsertionActionModeCallback))
            // Both action mode callbacks refuse to start, so neither the selection menu nor the
            // insertion menu can appear.
            assertFalse(cb.onCreateActionMode(null, null))
        delete("YES! I CONSENT")
        assertEquals("type exactly: YES! I CONSENT!", ShadowToast.getTextOfLatestToast())
        // A wrong phrase reopens the dialog with a new field, and the account survives.
        assertNotSame(f, field())
        assertTrue(server.accountExists(acct))
        delete("YES! I CONSENT!")
        assertEquals(LoginActivity::class.java.name, waitFor { main.started() }.component!!.className)
        assertFalse(server.accountExists(acct))
        assertNull(MiroBexApi.token(app))
    }

    @Test
    fun refusedDeleteKeepsTheSession() {
        open()
        // Logging out on the server alone leaves a local token that the backend rejects.
        MiroBexApi.request("/api/logout", "POST", null, token)
        pick("delete account")
        delete("YES! I CONSENT!")
        until { shown().firstOrNull() == "delete failed" }
        assertEquals(token, MiroBexApi.token(app))
        assertFalse(main.isFinishing)
    }

    @Test
    fun failedPaymentsAreFinal() {
        open()
        run { main.checkout(30) }
        server.markOrder(acct, "expired")
        ctl.pause().resume()
        until { shown().firstOrNull() == "payment failed" }
        assertFalse(prefs.contains("pending_order_at"))
    }

    @Test
    fun unpaidOrderIsStillProcessingAfterTwoMinutesAndNoTokenPollsNothing() {
        open()
        run { main.checkout(30) }
        ctl.pause().resume()
        // Advances the clock past two minutes so the pending order counts as still being
        // processed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        until { shown().firstOrNull() == "payment is being processed" }
        assertTrue(prefs.contains("pending_order_at"))

        MiroBexApi.clearSession(app)
        val last = ShadowDialog.getLatestDialog()
        // With no session the poll task shows no new dialog, which is checked by dialog identity.
        run { MainActivityMaybePollOrderTask(main)() }
        assertSame(last, ShadowDialog.getLatestDialog())
    }
}
