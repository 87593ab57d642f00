/*
 * FileConfigStore maps each tunnel name to NAME.conf in filesDir and parses or writes wg-quick
 * text there. TunnelManager builds its sorted tunnel list once in onCreate, after the backend is
 * known, then completes tunnels, so every method that awaits the list suspends until then. Configs
 * are loaded only when needed and cached on the tunnel object. Every state change goes through
 * setTunnelState, which updates the tunnel, the last used tunnel and the saved running set;
 * restoreState later brings up the tunnels named in that set.
 */
package com.mirobex.app.model

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import com.mirobex.app.Application
import com.mirobex.app.databinding.ObservableSortedKeyedArrayList
import com.mirobex.app.util.MiroBexApi
import com.mirobex.app.util.RunningTunnelsSetter
import com.mirobex.app.util.TunnelConfigWriter
import com.mirobex.app.util.UserKnobs
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** Tunnel configs as NAME.conf files in the app's files folder. */
class FileConfigStore(val context: Context) {
    fun fileFor(name: String) = File(context.filesDir, "$name.conf")
    /**
     * Names come from file names with the suffix removed, so wg0.conf gives wg0; a null listing
     * gives an empty list.
     */
    fun enumerate() = context.filesDir.list().orEmpty().filter { it.endsWith(".conf") }.map { it.removeSuffix(".conf") }
    fun load(name: String): Config = fileFor(name).inputStream().use { Config.parse(it) }
    /**
     * Replaces the whole file.
     */
    fun save(name: String, config: Config) = fileFor(name).writeText(config.toWgQuickString())
}

/** Keeps the tunnels, their configs and states, and the names of the running ones. */
class TunnelManager(val configStore: FileConfigStore) {
    /**
     * Completed once by onCreate; callers that await it before then suspend.
     */
    val tunnels = CompletableDeferred<ObservableSortedKeyedArrayList<String, ObservableTunnel>>()
    private val prefs get() = MiroBexApi.prefs(configStore.context)
    var lastUsedTunnel: ObservableTunnel? = null
        /**
         * Every assignment also stores the name, null included, and onCreate reads it back.
         */
        private set(value) {
            field = value
            prefs.edit().putString("last_used_tunnel", value?.name).apply()
        }

    suspend fun onCreate() {
        val running = withContext(Dispatchers.IO) { Application.getBackend().runningTunnelNames }
        val list = ObservableSortedKeyedArrayList<String, ObservableTunnel> { it.name }
        for (name in withContext(Dispatchers.IO) { configStore.enumerate() })
            // No config is read here; a tunnel starts UP only when the backend reports its name as
            // running.
            list.add(ObservableTunnel(name, null, Tunnel.State.of(name in running)))
        // Restores the stored choice only when a tunnel with that name exists; otherwise it
        // becomes null.
        lastUsedTunnel = list[prefs.getString("last_used_tunnel", null) ?: ""]
        tunnels.complete(list)
    }

    suspend fun create(name: String, config: Config): ObservableTunnel {
        // The writer gets the manager itself, not the name; the new tunnel starts DOWN and
        // replaces any listed tunnel with the same name.
        withContext(Dispatchers.IO) { TunnelConfigWriter(this@TunnelManager).write(config) }
        return tunnels.await().add(ObservableTunnel(name, config, Tunnel.State.DOWN))
    }

    suspend fun delete(tunnel: ObservableTunnel) {
        // An UP tunnel is brought down through the backend before its file is removed, so the
        // running set saved then leaves it out.
        if (tunnel.state == Tunnel.State.UP) setTunnelState(tunnel, Tunnel.State.DOWN)
        withContext(Dispatchers.IO) { configStore.fileFor(tunnel.name).delete() }
        tunnels.await().remove(tunnel.name)
        if (lastUsedTunnel == tunnel) lastUsedTunnel = null
    }

    suspend fun getTunnelConfig(tunnel: ObservableTunnel): Config =
        tunnel.config ?: withContext(Dispatchers.IO) { configStore.load(tunnel.name) }.also { tunnel.config = it }

    suspend fun setTunnelConfig(tunnel: ObservableTunnel, config: Config): Config {
        withContext(Dispatchers.IO) {
            // The backend gets the new config at the tunnel's current state before the file is
            // written; if it throws, neither the file nor the cache changes.
            Application.getBackend().setState(tunnel, tunnel.state, config)
            configStore.save(tunnel.name, config)
        }
        tunnel.config = config
        return config
    }

    suspend fun setTunnelState(tunnel: ObservableTunnel, state: Tunnel.State): Tunnel.State {
        val config = getTunnelConfig(tunnel)
        // The state the backend returns is stored even when it differs from the one asked for, as
        // after a TOGGLE.
        val newState = withContext(Dispatchers.IO) { Application.getBackend().setState(tunnel, state, config) }
        tunnel.onStateChange(newState)
        if (newState == Tunnel.State.UP) lastUsedTunnel = tunnel
        // Saved after every change, so RUNNING_TUNNELS tracks which listed tunnels are UP.
        saveState()
        return newState
    }

    /** Stores the names of the running tunnels under RUNNING_TUNNELS. */
    suspend fun saveState() {
        val running = tunnels.await().filter { it.state == Tunnel.State.UP }.map { it.name }.toSet()
        Application.getPreferencesDataStore().edit(RunningTunnelsSetter(running)::apply)
    }

    /** Brings up the tunnels that RUNNING_TUNNELS holds. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun restoreState(force: Boolean) {
        // Returns at once when RUNNING_TUNNELS was never stored.
        val names = Application.getPreferencesDataStore().data.first()[UserKnobs.RUNNING_TUNNELS] ?: return
        // A failure is logged and the loop moves on to the next tunnel.
        for (tunnel in tunnels.await().filter { it.name in names }) try {
            setTunnelState(tunnel, Tunnel.State.UP)
        } catch (e: Exception) {
            Log.e("WireGuard/TunnelManager", "Unable to restore tunnel ${tunnel.name}", e)
        }
    }
}
