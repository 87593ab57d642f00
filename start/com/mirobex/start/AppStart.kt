// The start: the launcher activity under Robolectric, against the stand-ins in stubs/. Run with
//   mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false (README)
package com.mirobex.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView
import com.mirobex.app.activity.LoginActivity
import com.mirobex.app.activity.MainActivity
import com.mirobex.stubs.BackendServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Renders the start path with native graphics on a 400x780 dp screen, so the saved screenshot is a
 * real drawing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
class AppStart {
    @Test
    fun start() = BackendServer().start().use {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Signed out, the main screen hands over to sign-in.
        val next = waitFor { shadowOf(main).nextStartedActivity }
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        // Waits for the captcha image to be loaded, so both the printed texts and the screenshot
        // show the finished sign-in screen.
        until { login.findViewById<ImageView>(com.mirobex.app.R.id.capImg).drawable != null }
        val screen = login.window.decorView
        println("screen: ${login.javaClass.simpleName}")
        texts(screen).forEach { println("  $it") }
        // The start.png system property sets the output path, with target/start-screen.png as the
        // default.
        val png = File(System.getProperty("start.png", "target/start-screen.png")).absoluteFile
        png.outputStream().use { draw(screen).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
    }

    /**
     * Draws the view into an ARGB bitmap of its laid-out size. A zero width or height makes
     * createBitmap throw.
     */
    private fun draw(view: View): Bitmap =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
