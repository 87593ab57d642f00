/*
 * Robolectric tests of the settings screen: custom DNS validation and how saving it rewrites the
 * tunnel config and restarts a running tunnel, the theme cycle and its reapplication at app start,
 * the VPN-settings and close rows, the preference data store, the biometric-gated zip export and
 * the log viewer. Most tests start with settings(), which signs in, opens settings from the main
 * screen's button and destroys the main screen. The helpers below then drive the settings activity
 * through real clicks and read results back from toasts, prefs and the tunnel manager.
 */
package com.mirobex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate as Night
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.mirobex.app.activity.LogViewerActivity
import com.mirobex.app.activity.MainActivity
import com.mirobex.app.activity.MainActivityCallback
import com.mirobex.app.activity.MiroBexSettingsActivity
import com.mirobex.app.preference.PreferencesPreferenceDataStore
import com.mirobex.app.util.BiometricAuthenticator.Result
import com.mirobex.app.util.MiroBexApi
import com.mirobex.app.util.UserKnobs
import com.mirobex.start.texts
import com.mirobex.start.until
import com.mirobex.start.waitFor
import com.wireguard.android.backend.Tunnel
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.flow.first
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

class SettingsTest : AppTestBase() {
    /** Settings opened from the main screen, which then goes away: a theme change recreates every live screen. */
    private fun settings() = signIn().let { screen(MainActivity::class.java) }.let { m ->
        m.get().click(R.id.settingsBtn)
        // This is the intent the settings button launched, and it is reused to build the settings
        // activity.
        val intent = m.get().started()
        m.pause().stop().destroy()
        screen(MiroBexSettingsActivity::class.java, intent) }
    private fun Activity.click(id: Int) = findViewById<TextView>(id).performClick()
    /**
     * Types v into the DNS field and presses save, the same path a user takes, so validation,
     * storage and toasts all follow from that click.
     */
    private fun MiroBexSettingsActivity.dns(v: String) { findViewById<EditText>(R.id.dnsInput).setText(v); click(R.id.dnsSave) }
    /**
     * Assumes the preference fragment is the first fragment the activity holds.
     */
    private val MiroBexSettingsActivity.frag get() = supportFragmentManager.fragments[0] as PreferenceFragmentCompat
    private fun MiroBexSettingsActivity.pref(key: String) = frag.findPreference<Preference>(key)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Gives the test tunnel's current wg-quick text as the tunnel manager holds it. zipped() must
     * equal this for an export to count as correct.
     */
    private fun config() = tunnel().let { run { app.tunnelManager.getTunnelConfig(it).toWgQuickString() } }
    /**
     * The export target in the public Downloads directory. zipped() reads the mirobex.conf entry
     * back from it.
     */
    private val zip = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "mirobex-export.zip")
    private fun zipped() = ZipFile(zip).use { it.getInputStream(it.getEntry("mirobex.conf")).reader().readText() }

    @Test
    fun customDnsGoesIntoTheTunnelAndRestartsIt() {
        val s = settings().get()
        val t = tunnel()
        // VpnService.prepare reports the permission as granted, so setting the state to UP can
        // succeed.
        ShadowVpnService.setPrepareResult(null)
        run { app.tunnelManager.setTunnelState(t, Tunnel.State.UP) }
        s.dns("1.1.1.1,9.9.9.9")
        // Saving DNS while the tunnel is up takes it DOWN first. By the time the toast shows, it
        // is UP again.
        until { t.state == Tunnel.State.DOWN }
        until { toast() == "dns saved, applies on reconnect" }
        assertEquals(Tunnel.State.UP, t.state)
        // The stored comma list goes into the config with a space after each comma.
        assertTrue("DNS = 1.1.1.1, 9.9.9.9\n" in config())
        // An invalid entry only shows a toast, and the stored value stays as it was.
        s.dns("not an ip")
        assertEquals("invalid dns address", toast())
        assertEquals("1.1.1.1,9.9.9.9", MiroBexApi.customDns(s))
        // An empty entry clears custom DNS: customDns gives null and the config goes back to DNS =
        // 9.9.9.9.
        s.dns("")
        until { "DNS = 9.9.9.9\n" in config() }
        assertNull(MiroBexApi.customDns(s))
    }

    @Test
    fun dnsPatternTakesCommaListsOfAddresses() {
        val s = settings().get()
        // An IPv6-plus-IPv4 list and a single address are both accepted, and each is stored
        // exactly as typed.
        for (ok in listOf("2606:4700::1111,1.0.0.1", "9.9.9.9")) { s.dns(ok); assertEquals(ok, MiroBexApi.customDns(s)) }
        for (bad in listOf("1.1.1.1,", "1.1.1.1, 9.9.9.9", "1.1.1.1;9.9.9.9")) {
            // The reset makes toast() see only this attempt's toast.
            ShadowToast.reset(); s.dns(bad)
            assertEquals(bad, "invalid dns address", toast())
            assertEquals("9.9.9.9", MiroBexApi.customDns(s))
        }
    }

    @Test
    fun configWithDnsReplacesOrAddsTheLine() {
        // An existing DNS line is replaced and trailing blank lines are dropped. With no DNS line,
        // one is inserted right after Address. With no Address line, only the trailing newline
        // goes.
        assertEquals("Address = a\nDNS = x\n[Peer]", MiroBexApi.configWithDns("Address = a\nDNS = b\n[Peer]\n\n", "x"))
        assertEquals("Address = a\nDNS = x\nMTU = 1", MiroBexApi.configWithDns("Address = a\nMTU = 1\n", "x"))
        assertEquals("MTU = 1", MiroBexApi.configWithDns("MTU = 1\n", "x"))
    }

    @Test
    fun themeCyclesAndAppliesAtTheNextStart() {
        val c = settings()
        val light = "light" to Night.MODE_NIGHT_NO
        // The first tap gives light, so the taps run light, dark, system and back to light. Each
        // tap sets the default night mode at once.
        for ((label, mode) in listOf(light, "dark" to Night.MODE_NIGHT_YES, "system" to Night.MODE_NIGHT_FOLLOW_SYSTEM, light)) {
            c.get().click(R.id.themeRow)
            until { c.get().findViewById<TextView>(R.id.themeRow).text.toString() == "theme: $label" }
            assertEquals(mode, Night.getDefaultNightMode())
        }
        // The mode is reset and Application.onCreate runs again, which must restore the saved
        // choice, light.
        Night.setDefaultNightMode(Night.MODE_NIGHT_FOLLOW_SYSTEM)
        app.onCreate() // the next start
        assertEquals(Night.MODE_NIGHT_NO, Night.getDefaultNightMode())
    }

    @Test
    fun vpnSettingsRowAndClose() {
        val s = settings().get()
        s.click(R.id.vpnRow)
        // The VPN row starts the system VPN settings screen. The close row then finishes the
        // activity.
        assertEquals(Settings.ACTION_VPN_SETTINGS, s.started()!!.action)
        s.click(R.id.closeRow)
        assertTrue(s.isFinishing)
    }

    @Test
    fun kernelModuleSwitchIsHiddenWithoutRoot() {
        val s = settings().get()
        // The switch must disappear. Polling gives the screen time to finish its check before the
        // preference is looked up.
        until { s.pref("enable_kernel_module") == null }
    }

    @Test
    fun preferenceStoreWritesTheKnobAndGivesDefaults() {
        val store = PreferencesPreferenceDataStore(app.coroutineScope, Application.getPreferencesDataStore())
        // With no stored key, the caller's default (true) comes back.
        assertTrue(store.getBoolean("enable_kernel_module", true))
        store.putBoolean("enable_kernel_module", true)
        // The write is not read back at once, so the read is polled with a false default to prove
        // the value was stored.
        until { store.getBoolean("enable_kernel_module", false) }
        // The value reaches the underlying DataStore under the ENABLE_KERNEL_MODULE knob.
        assertTrue(run { Application.getPreferencesDataStore().data.first()[UserKnobs.ENABLE_KERNEL_MODULE]!! })
    }

    @Test
    fun zipExportAfterAuthentication() {
        val s = settings().get()
        val l = s.frag.listView
        // Finds the export row by its text among the preference list's children and taps it.
        waitFor { (0 until l.childCount).map(l::getChildAt).find { "export tunnels" in texts(it) } }.performClick()
        until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // A successful prompt runs the export, and the toast names where the file went.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        until { toast()?.startsWith("saved to") == true }
        assertTrue(s.pref("zip_exporter")!!.isEnabled)
        // The zip's mirobex.conf equals the current tunnel config text.
        assertEquals(config(), zipped())
    }

    @Test
    fun biometricResultsDecideTheExport() {
        val s = settings().get()
        val p = s.pref("zip_exporter")!!
        // The callback is invoked directly with each result. Cancelled and Failure do not export:
        // Failure shows its message, the preference stays enabled and no zip is written.
        MainActivityCallback(2, p)(Result.Cancelled)
        MainActivityCallback(2, p)(Result.Failure("not recognised"))
        until { "not recognised" in texts(s.window.decorView) }
        assertTrue(p.isEnabled)
        assertFalse(zip.exists())
        // With biometrics unavailable, the export goes ahead without them.
        MainActivityCallback(2, p)(Result.HardwareUnavailableOrDisabled)
        until { p.isEnabled }
        assertEquals(config(), zipped())
    }

    @Test
    fun logViewerListsExpandsAndExportsLines() {
        // Logged before the viewer opens, so its lines must contain this marker.
        Log.i("test", "marker")
        val s = settings().get()
        s.click(R.id.logRow)
        val v = screen(LogViewerActivity::class.java, s.started()).get()
        val line = waitFor { v.findViewById<RecyclerView>(R.id.logList).getChildAt(0) as TextView? }
        val lines = (0 until v.rawLogLines.size()).map { v.rawLogLines[it] }
        assertTrue(lines.any { "marker" in it })
        // The first row shows the first raw line.
        assertEquals(lines[0], line.text.toString())
        // One tap expands a line to unlimited maxLines, and a second tap collapses it back to one.
        line.performClick()
        assertEquals(Int.MAX_VALUE, line.maxLines)
        line.performClick()
        assertEquals(1, line.maxLines)
        v.click(R.id.exportBtn)
        // Export asks for a document location, and a file URI in the cache dir is handed back as
        // the result.
        val ask = shadowOf(v).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.action)
        val file = File(v.cacheDir, "out.txt")
        shadowOf(v).receiveResult(ask, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The written file holds every raw line, each followed by a newline.
        until { file.exists() && file.readText() == lines.joinToString("") { "$it\n" } }
    }
}
