/*
 * Robolectric tests of the sign-in screen. An incomplete id is refused with a message, a wrong
 * captcha cell loads a new captcha, and the right cell signs in and opens the main screen with a
 * saved account id, token and tunnel. The sign-up link and the messages for server failures are
 * also covered. readyLogin registers the account on the server and waits until a captcha id is set
 * and the grid has all nine cells.
 */
package com.mirobex.app

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import com.mirobex.app.activity.LoginActivity
import com.mirobex.app.activity.MainActivity
import com.mirobex.app.util.MiroBexApi
import com.mirobex.start.until
import com.mirobex.start.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class SignInTest : AppTestBase() {
    private fun openLogin(): LoginActivity {
        // With no session, the main screen hands over to LoginActivity.
        val main = startMain()
        val next = waitFor { main.started() }
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        return screen(LoginActivity::class.java, next).get()
    }

    private fun LoginActivity.message() = findViewById<TextView>(R.id.loginErr).text.toString()
    private fun LoginActivity.cell(i: Int) = findViewById<GridLayout>(R.id.capGrid).getChildAt(i)

    /** The sign-in screen with its captcha shown, for an account the server knows. */
    private fun readyLogin(): LoginActivity {
        server.addAccount("acct-000001")
        // cell(8) exists only once the grid holds all nine cells.
        return openLogin().also { l -> until { l.captchaId.isNotEmpty() && l.cell(8) != null } }
    }

    @Test
    fun signInWithAccountIdAndCaptcha() {
        val login = readyLogin()
        login.findViewById<EditText>(R.id.idInput).setText("acct-0001")
        login.findViewById<TextView>(R.id.loginBtn).performClick()
        assertEquals("enter your account id first", login.message())

        login.findViewById<EditText>(R.id.idInput).setText("acct-000001")
        val first = login.captchaId
        // (answer + 1) % 9 is always a wrong cell and wraps 8 to 0. A miss must load a fresh
        // captcha id and clear busy.
        login.cell((server.answerFor(first) + 1) % 9).performClick()
        until { login.captchaId != first && !login.busy }
        assertEquals("wrong one, try again", login.message())

        // Tapping the right cell signs in directly, with no further button press.
        login.cell(server.answerFor(login.captchaId)).performClick()
        val main = waitFor { login.started() }
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("acct-000001", MiroBexApi.prefs(app).getString("account_id", null))
        assertNotNull(MiroBexApi.token(app))
        assertNotNull(run { app.tunnelManager.tunnels.await()["mirobex"] })
    }

    @Test
    fun signUpLinkOpensTheSignUpPage() {
        val login = openLogin()
        login.findViewById<TextView>(R.id.signupLink).performClick()
        val view = login.started()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://service.example/signup.html"), view.data)
    }

    @Test
    fun serverFailuresAreShown() {
        val login = readyLogin()
        login.findViewById<EditText>(R.id.idInput).setText("acct-000001")
        // With the server closed, a cell tap shows a network error. A sign-in screen opened
        // afterwards reports that it cannot reach the server.
        server.close()
        login.cell(0).performClick()
        until { login.message() == "network error, try again" }
        val again = screen(LoginActivity::class.java).get()
        until { again.message() == "cannot reach server, check connection" }
    }
}
