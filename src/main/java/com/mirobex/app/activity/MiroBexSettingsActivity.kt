/*
 * Connects each settings row to a helper and hosts SettingsFragment, whose preference screen reads
 * and writes the app's preferences DataStore through PreferencesPreferenceDataStore. refreshRows
 * fills the DNS field and the theme label from stored values and is called at the end of onCreate.
 */
package com.mirobex.app.activity

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceFragmentCompat
import com.mirobex.app.Application
import com.mirobex.app.R
import com.mirobex.app.preference.PreferencesPreferenceDataStore
import com.mirobex.app.removePreference
import com.mirobex.app.util.MiroBexApi
import com.mirobex.app.util.UserKnobs
import com.mirobex.app.util.close
import com.mirobex.app.util.cycleTheme
import com.mirobex.app.util.openSystemVpn
import com.mirobex.app.util.saveDns
import kotlinx.coroutines.launch

/** Settings: custom DNS, theme, system VPN settings, the log, and the preferences below them. */
class MiroBexSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        supportActionBar?.hide()
        findViewById<TextView>(R.id.dnsSave).setOnClickListener { saveDns(findViewById(R.id.dnsInput)) }
        findViewById<TextView>(R.id.themeRow).setOnClickListener { cycleTheme(it as TextView) }
        findViewById<TextView>(R.id.vpnRow).setOnClickListener { openSystemVpn() }
        findViewById<TextView>(R.id.logRow).setOnClickListener { startActivity(Intent(this, LogViewerActivity::class.java)) }
        findViewById<TextView>(R.id.closeRow).setOnClickListener { close() }
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(R.id.prefs, SettingsFragment()).commit()
        refreshRows()
    }

    fun refreshRows() {
        findViewById<EditText>(R.id.dnsInput).setText(MiroBexApi.customDns(this) ?: "")
        // An unset theme_mode is shown as system.
        findViewById<TextView>(R.id.themeRow).text = "theme: " + (MiroBexApi.prefs(this).getString("theme_mode", null) ?: "system")
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Set before inflating, so the preferences take their initial values from the
            // DataStore.
            preferenceManager.preferenceDataStore = PreferencesPreferenceDataStore(lifecycleScope, Application.getPreferencesDataStore())
            setPreferencesFromResource(R.xml.preferences, rootKey)
            // The kernel-module preference is removed from this screen inside a coroutine through
            // removePreference.
            lifecycleScope.launch { removePreference(findPreference(UserKnobs.ENABLE_KERNEL_MODULE.name)) }
        }
    }
}
