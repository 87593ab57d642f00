/*
 * Robolectric tests of work that runs without the main screen: the quick toggle activity, periodic
 * config refresh after a key rotation, tunnel restore at start and on boot or shutdown broadcasts,
 * and the update check, download and install status. setPrepareResult controls VpnService.prepare,
 * where null means permission is already granted and an intent means consent is still needed.
 */
package com.mirobex.app

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageInstaller.EXTRA_STATUS
import android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION
import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.mirobex.app.activity.TunnelToggleActivity
import com.mirobex.app.model.FileConfigStore
import com.mirobex.app.model.TunnelManager
import com.mirobex.app.updater.Updater
import com.mirobex.app.updater.Updater.Progress.Corrupt
import com.mirobex.app.updater.Updater.Version
import com.mirobex.app.util.InstallReceiverRegistrar
import com.mirobex.app.util.MiroBexApi
import com.mirobex.app.util.UserKnobs
import com.mirobex.start.until
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.backend.Tunnel.State.DOWN
import com.wireguard.android.backend.Tunnel.State.UP
import java.time.Duration
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService.setPrepareResult

class BackgroundTest : AppTestBase() {
    private val tm get() = app.tunnelManager
    /**
     * Applies each state in order, so set(UP, DOWN) leaves the tunnel used once but down.
     */
    private fun set(vararg s: Tunnel.State) = tunnel().let { t -> s.forEach { run { tm.setTunnelState(t, it) } } }
    /**
     * Changes the backend directly, bypassing the tunnel manager, so the stored running set is
     * left as it was.
     */
    private fun deviceDown() = tunnel().let { t -> run { Application.getBackend().setState(t, DOWN, null) } }
    /**
     * Advances the main looper's clock by s seconds and runs the tasks that fall due.
     */
    private fun idle(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    private fun running() = run { app.preferencesDataStore.data.first()[UserKnobs.RUNNING_TUNNELS] }
    private fun logged(msg: String) = ShadowLog.getLogs().any { it.msg.startsWith(msg) }
    private fun toggle() = screen(TunnelToggleActivity::class.java).get()

    @Test
    fun quickToggleAsksVpnPermissionThenTogglesLastUsedTunnel() {
        signIn()
        setPrepareResult(null)
        assertTrue(toggle().isFinishing) // nothing used yet: nothing to toggle
        set(UP, DOWN)
        setPrepareResult(Intent("consent"))
        var a = toggle()
        // Cancelling the consent screen finishes the activity and leaves the tunnel down.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, RESULT_CANCELED, null)
        assertTrue(a.isFinishing)
        assertEquals(DOWN, tunnel().state)
        a = toggle()
        // Prepare now returns null, as it would once the user has consented.
        setPrepareResult(null)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, RESULT_OK, null)
        until { a.isFinishing }
        assertEquals(UP, tunnel().state)
        a = toggle()
        until { a.isFinishing }
        assertEquals(DOWN, tunnel().state)

        tunnel().config = null // its config file has gone missing
        tm.configStore.fileFor("mirobex").delete()
        // With both the config and its file gone, the toggle shows a toast naming mirobex.conf.
        a = toggle()
        until { a.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("mirobex.conf"))
    }

    @Test
    fun newKeyReplacesConfigEvery55sWhileSignedInAndUp() {
        val token = signIn()
        setPrepareResult(null)
        set(UP)
        val t = tunnel()
        val cfg = t.config
        val asked = server.requestedServers.size
        // An unchanged key keeps the same config object but still costs one server request.
        run { MiroBexApi.refreshTunnelConfig(app) } // same key: nothing changes
        assertSame(cfg, t.config)
        assertEquals(asked + 1, server.requestedServers.size)

        server.rotateKey(MiroBexApi.prefs(app).getString("device_id", null)!!)
        MiroBexApi.prefs(app).edit().remove("token").commit()
        // Without a token this refresh interval must request nothing, which the count of asked + 2
        // below confirms.
        idle(55) // signed out: nothing fetched
        MiroBexApi.saveSession(app, "acct-000001", token)
        idle(55)
        // Applying the new config takes the tunnel down and then up again.
        until { t.state == DOWN }
        until { t.state == UP }
        assertEquals(asked + 2, server.requestedServers.size)
        val key = t.config!!.`interface`.keyPair.getPrivateKey().toBase64()
        assertNotEquals(cfg!!.`interface`.keyPair.getPrivateKey().toBase64(), key)
        // The new private key is also written to the stored config file.
        assertTrue(tm.configStore.fileFor("mirobex").readText().contains(key))
    }

    @Test
    fun runningTunnelsRestoredAtStartBootAndShutdownDoNothingWithGoBackend() {
        signIn()
        setPrepareResult(null)
        set(UP)
        assertEquals(setOf("mirobex"), running())
        // The next start: the device has no tunnel up, without consent nothing comes up.
        deviceDown()
        // An empty intent means consent is needed again, so the restore must fail and log.
        setPrepareResult(Intent())
        // A fresh TunnelManager reads the configs again, as a new app start would.
        app.tunnelManager = TunnelManager(FileConfigStore(app))
        run { tm.onCreate(); DetermineBackendTasks.restoreTunnels() }
        assertEquals(DOWN, tunnel().state)
        assertTrue(logged("Unable to restore tunnel mirobex"))
        setPrepareResult(null)
        run { DetermineBackendTasks.restoreTunnels() }
        assertEquals(UP, tunnel().state)

        deviceDown()
        for (action in listOf(Intent.ACTION_SHUTDOWN, Intent.ACTION_BOOT_COMPLETED)) {
            val i = Intent(action).setPackage(app.packageName)
            assertTrue(shadowOf(app).getReceiversForIntent(i).any { it is BootShutdownReceiver })
            app.sendBroadcast(i)
            idle(1)
        }
        // Neither broadcast changes the running set or brings the tunnel up.
        assertEquals(setOf("mirobex"), running())
        assertEquals(DOWN, tunnel().state)
        assertTrue(!logged("Broadcast receiver"))
    }

    @Test
    fun newerVersionIsReportedDownloadedAndCommitted() {
        // Announces version 2.0 with a 99-byte package.
        server.announce("2.0", ByteArray(99))
        run { Updater.checkForUpdates() }
        assertEquals("2.0", (Updater.state.value as Corrupt).newVersion)
        run { DetermineBackendTasks.downloadAndUpdate() }
        // The start's own check may have seen the announcement too: every session gets committed.
        val sessions = app.packageManager.packageInstaller.allSessions
        // Each session's commit broadcast carries the action built from the package name and that
        // session's id.
        until { sessions.all { s -> shadowOf(app).broadcastIntents.any { it.action == "${app.packageName}.INSTALL_${s.sessionId}" } } }
        // Every InstallReceiver unregisters once its final status arrives.
        until { shadowOf(app).registeredReceivers.none { it.broadcastReceiver is Updater.InstallReceiver } }

        val r = Updater.InstallReceiver("ask")
        run { InstallReceiverRegistrar(app).register(r) }
        r.onReceive(app, Intent("ask").putExtra(EXTRA_STATUS, STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, Intent("confirm")))
        assertEquals("confirm", shadowOf(app).nextStartedActivity.action)
        // A pending user action starts the confirmation intent and keeps the receiver registered.
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver === r })
    }

    @Test
    fun olderOrSeenVersionsEmitNothingAndAFailedDownloadIsReported() {
        // Parts compare as numbers, so 1.9.1 < 1.10 even though "9" sorts after "10" as text.
        assertTrue(Version("1.9.1") < Version("1.10") && Version("1.10") < Version("2"))
        assertEquals(0, Version("2.0").compareTo(Version("2")))
        for (v in listOf("1.9", "1.9.1.0")) {
            server.announce(v, ByteArray(1))
            run { Updater.checkForUpdates() }
            // Neither announcement is newer than the running version, so the state stays null.
            assertNull(Updater.state.value)
        }
        // A stored seen version of 3.1 suppresses the 2.0 announcement.
        run { app.preferencesDataStore.edit { it[UserKnobs.UPDATER_NEWER_VERSION_SEEN] = "3.1" } }
        server.announce("2.0", ByteArray(1))
        run { Updater.checkForUpdates() }
        assertNull(Updater.state.value)

        server.close()
        run { DetermineBackendTasks.downloadAndUpdate() }
        // With the server closed the download fails, which leaves Corrupt without a version and an
        // "Update failure" log.
        assertNull((Updater.state.value as Corrupt).newVersion)
        assertTrue(logged("Update failure"))
    }
}
