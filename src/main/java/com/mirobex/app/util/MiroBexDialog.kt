/*
 * Builds themed dialogs in code without layout files: density-scaled sizes and night-mode-aware
 * colors feed a rounded card drawable, which menu sets as the window background and show sets on
 * its content column. menu lists tappable rows and reports the picked index; show stacks title,
 * optional message, optional extra view and a button row, then returns the shown Dialog so callers
 * can dismiss it later. Colors are read when the views are built, so an open dialog keeps them if
 * night mode changes.
 */
@file:JvmName("MiroBexDialog")

package com.mirobex.app.util

import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.content.Context

/** Dialog and menu helpers drawn on a rounded card background. */
fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
/**
 * Masks uiMode to its night bits, so only an explicit night setting counts; an undefined night
 * mode gives false.
 */
fun Context.isNight(): Boolean =
    (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
fun Context.dimColor() = if (isNight()) 0xFF8FA3C0.toInt() else 0xFF64748B.toInt()
fun Context.textColor() = if (isNight()) 0xFFE6EDF7.toInt() else 0xFF0F2547.toInt()
/**
 * Corner radius scales with density: at density 3.0, dp(20) gives 60 px, and dp truncates any
 * fraction.
 */
fun Context.card() = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE; cornerRadius = dp(20).toFloat()
    setColor(if (isNight()) 0xFF111A2E.toInt() else 0xFFFFFFFF.toInt())
}
fun Context.menu(title: String, items: List<String>, onSelect: (Int) -> Unit) {
    val d = Dialog(this); val p = dp(8)
    val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(p, p, p, p) }
    col.addView(TextView(this).apply {
        text = title; textSize = 13f; setTypeface(typeface, Typeface.BOLD); setTextColor(dimColor())
        setPadding(dp(16), dp(12), dp(16), dp(8))
    })
    items.forEachIndexed { i, s -> col.addView(TextView(this).apply {
        text = s; textSize = 16f
        setTextColor(textColor())
        setPadding(dp(16), dp(16), dp(16), dp(16))
        // Dismisses before calling onSelect, so a callback that opens another dialog does not
        // stack it over this one.
        setOnClickListener { d.dismiss(); onSelect(i) }
    }) }
    d.setContentView(col); d.window?.setBackgroundDrawable(card()); d.show()
}

fun Context.show(
    title: String, message: String? = null, positive: String,
    negative: String? = null, onPositive: (() -> Unit)? = null, extraView: View? = null
): Dialog {
    val d = Dialog(this); val p = dp(24)
    val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(p, p, p, dp(16)) }
    col.addView(TextView(this).apply {
        text = title; textSize = 18f; setTypeface(typeface, Typeface.BOLD)
        setTextColor(textColor())
    })
    if (message != null) col.addView(TextView(this).apply {
        text = message; textSize = 14f; setTextColor(dimColor()); setPadding(0, dp(10), 0, 0)
    })
    if (extraView != null) col.addView(extraView)
    val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END; setPadding(0, dp(18), 0, 0) }
    // The negative button only dismisses; no callback runs for it.
    if (negative != null) row.addView(Button(this).apply {
        text = negative; setTextColor(dimColor()); setBackgroundColor(Color.TRANSPARENT)
        setOnClickListener { d.dismiss() }
    })
    row.addView(Button(this).apply {
        text = positive; setTextColor(0xFFFFFFFF.toInt())
        background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(0xFF2563EB.toInt()) }
        setPadding(dp(20), dp(10), dp(20), dp(10))
        setOnClickListener { d.dismiss(); onPositive?.invoke() }
    })
    col.addView(row)
    col.background = card()
    // The window is made transparent so the card on the column shows its rounded corners.
    d.setContentView(col); d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); d.show(); return d
}
