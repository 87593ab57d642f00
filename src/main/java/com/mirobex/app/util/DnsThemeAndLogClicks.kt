package com.mirobex.app.util

import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textview.MaterialTextView
import com.mirobex.app.applyDnsSettings
import com.mirobex.app.activity.MiroBexSettingsActivity
import com.mirobex.app.activity.LogViewerActivity
import com.mirobex.app.activity.LogViewerActivity.LogEntryAdapter.ViewHolder
import java.util.regex.Pattern
import kotlinx.coroutines.launch

/** Saves a comma separated list of DNS addresses; an empty input clears the custom DNS. */
fun MiroBexSettingsActivity.saveDns(input: EditText) {
    val v = input.text.toString().trim()
    if (v.isNotEmpty() && !Pattern.compile("[0-9a-fA-F:.]+(,[0-9a-fA-F:.]+)*").matcher(v).matches()) {
        Toast.makeText(this, "invalid dns address", Toast.LENGTH_LONG).show(); return
    }
    // Writes the trimmed text back so the field shows exactly what was stored.
    MiroBexApi.setCustomDns(this, v.ifEmpty { null }); input.setText(v)
    lifecycleScope.launch { applyDnsSettings(this@saveDns) }
}

/** Cycles the theme: system -> light -> dark -> system. */
fun MiroBexSettingsActivity.cycleTheme(label: TextView) {
    val cur = MiroBexApi.prefs(this).getString("theme_mode", null)
    // "dark" and any unrecognised stored value both return to null, which means follow the system.
    val next = when (cur) { null -> "light"; "light" -> "dark"; else -> null }
    MiroBexApi.prefs(this).edit().putString("theme_mode", next).apply()
    applyThemeMode(next)
    // Delayed because setDefaultNightMode can recreate the activity.
    label.postDelayed({ refreshRows() }, 400)
}

/** Applies a stored theme mode: "dark", "light", or anything else to follow the system. */
fun applyThemeMode(mode: String?) = AppCompatDelegate.setDefaultNightMode(when (mode) {
    "dark" -> AppCompatDelegate.MODE_NIGHT_YES
    "light" -> AppCompatDelegate.MODE_NIGHT_NO
    else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
})

fun LogViewerActivity.exportLogs(launcher: ActivityResultLauncher<String>) {
    lifecycleScope.launch { saveLogs(launcher) }
}

/** Expands or collapses a log line. */
fun ViewHolder.toggleSingleLine(text: MaterialTextView) {
    // Reads the old flag before flipping it; swapping these two lines would invert the state.
    text.setSingleLine(!isSingleLine)
    isSingleLine = !isSingleLine
}
