/*
 * Runs the sign-in screen: the login button only checks that an account id was typed, and the
 * sign-in request is made from submitCell with that id, the current captchaId and the index of the
 * picked cell. Loading the captcha and handling a pick are passed to the imported loadCaptcha and
 * pickCell helpers. A successful sign-in saves the returned session, tries to set up the tunnel
 * and then opens MainActivity in place of this screen. submitCell resets the busy flag after each
 * attempt. CapCellView draws a green or red overlay on a picked cell.
 */
package com.mirobex.app.activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import com.mirobex.app.R
import com.mirobex.app.loadCaptcha
import com.mirobex.app.util.MiroBexApi
import com.mirobex.app.util.pickCell

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sign in with an account id and a captcha: pick the cell that looks
 * different. Signing in provisions this device's tunnel and then opens
 * the main screen.
 */
class LoginActivity : AppCompatActivity() {
    var busy = false
    var captchaId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)
        supportActionBar?.hide()
        val dark = getColor(R.color.mirobex_bg)
        window.statusBarColor = dark
        window.navigationBarColor = dark
        // uiMode is masked to its night bits, so light-appearance bars with dark icons are used
        // unless the system is in night mode.
        val light = resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_YES
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = light
            isAppearanceLightNavigationBars = light
        }

        findViewById<TextView>(R.id.loginBtn).setOnClickListener {
            val id = findViewById<EditText>(R.id.idInput).text.toString().trim()
            // Ids shorter than 10 characters after trimming are rejected, and a long enough id
            // only shows a hint.
            if (id.length < 10) { err("enter your account id first"); return@setOnClickListener }
            // The actual sign-in happens when a captcha cell is picked.
            err("now tap the different cell in the picture")
        }
        findViewById<TextView>(R.id.signupLink).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://service.example/signup.html")))
        }
        loadCaptcha()
    }

    fun err(s: String) {
        findViewById<TextView>(R.id.loginErr).text = s
    }

    private fun loadCaptcha() {
        // Launching in lifecycleScope cancels the load if the activity is destroyed.
        lifecycleScope.launch { loadCaptcha(this@LoginActivity) }
    }

    fun onCaptchaCellClick(i: Int, cell: CapCellView) = pickCell(i, cell)

    /** The sign-in for a picked cell; finally clears the busy flag on every outcome. */
    suspend fun submitCell(id: String, i: Int, cell: CapCellView) {
        try {
            val session = MiroBexApi.signin(id, captchaId, i)
            cell.state = CapCellView.State.RIGHT
            cell.invalidate()
            // The 450 ms pause keeps the green mark on screen before the session is saved and the
            // screen moves on.
            delay(450)
            MiroBexApi.saveSession(this@LoginActivity, session.getString("id"), session.getString("token"))
            provisionAndContinue()
        } catch (e: MiroBexApi.ApiException) {
            // Errors whose message mentions captcha mark the cell red and load a fresh captcha
            // after 450 ms. Any other API error shows its message and reloads at once.
            if (e.message?.contains("captcha") == true) {
                cell.state = CapCellView.State.WRONG
                cell.invalidate()
                err("wrong one, try again")
                delay(450)
                loadCaptcha()
            } else {
                err(e.message ?: "sign in failed")
                loadCaptcha()
            }
        } catch (e: Exception) {
            // Failures that are not API errors only show a generic message and do not load a new
            // captcha.
            err("network error, try again")
        } finally {
            // This runs after success, failure or cancellation, so another pick can be submitted.
            busy = false
        }
    }

    private suspend fun provisionAndContinue() {
        err("")
        findViewById<TextView>(R.id.loginBtn).text = "setting up\u2026"
        try {
            // A failure here is swallowed, so the main screen opens even without a tunnel.
            MiroBexApi.ensureTunnel(this)
        } catch (e: Exception) {
            // Open the main screen even if provisioning failed.
        }
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes the login screen, so pressing back from MainActivity does not return
        // here.
        finish()
    }

    /** A square captcha cell that marks a pick as right or wrong. */
    class CapCellView(context: Context) : View(context) {
        enum class State { NORMAL, RIGHT, WRONG }

        var state = State.NORMAL
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 6f
        }
        private val rect = RectF()

        override fun onDraw(canvas: Canvas) {
            // Cells that have not been picked draw nothing.
            if (state == State.NORMAL) return
            val w = width.toFloat()
            val h = height.toFloat()
            // The 3px inset is half of the 6px stroke, so the stroke, which is centred on the
            // rectangle edge, stays inside the view.
            rect.set(3f, 3f, w - 3f, h - 3f)
            // The corner radius is 8% of the width, so a 200px cell gets 16px corners.
            val r = w * 0.08f
            when (state) {
                State.NORMAL -> return
                State.RIGHT -> {
                    fillPaint.color = 0x6634D399
                    strokePaint.color = 0xFF34D399.toInt()
                }
                State.WRONG -> {
                    fillPaint.color = 0x66F87171
                    strokePaint.color = 0xFFF87171.toInt()
                }
            }
            // The fill is drawn before the stroke, so the outline sits on top of the tint.
            canvas.drawRoundRect(rect, r, r, fillPaint)
            canvas.drawRoundRect(rect, r, r, strokePaint)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The height spec is ignored, and both sides take the width offered by the parent, so
            // the cell is always square.
            val size = MeasureSpec.getSize(widthMeasureSpec)
            setMeasuredDimension(size, size)
        }
    }
}
