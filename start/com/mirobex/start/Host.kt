// The app's host here is Robolectric: these drive its main looper and read its screen.
package com.mirobex.start

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (its clock moving with real time) until [what] gives a value. */
fun <T : Any> waitFor(seconds: Long = 15, what: () -> T?): T {
    val end = System.nanoTime() + seconds * 1_000_000_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        what()?.let { return it }
        check(System.nanoTime() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

fun until(seconds: Long = 15, condition: () -> Boolean) = waitFor(seconds) { if (condition()) true else null }

/** The texts a screen shows, in view order (a field's hint while it is empty). */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
