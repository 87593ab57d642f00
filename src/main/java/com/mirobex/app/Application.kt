/*
 * Builds the app-wide objects in onCreate and hands them out through the companion object, which
 * reads the instance stored at the top of onCreate. The backend is chosen asynchronously:
 * futureBackend is completed inside a main-scope coroutine, and getBackend suspends until then, so
 * tunnelManager.onCreate and restoreTunnels run only after a backend exists. Three coroutines
 * start side by side on coroutineScope: backend setup followed by tunnel restore, a key refresh,
 * and an update check. The companion getters other than getBackend need onCreate to have run, or
 * the lateinit access throws.
 */
package com.mirobex.app

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import com.mirobex.app.model.FileConfigStore
import com.mirobex.app.model.TunnelManager
import com.mirobex.app.preference.GetBooleanLambda
import com.mirobex.app.preference.PreferencesPreferenceDataStore
import com.mirobex.app.updater.Updater
import com.mirobex.app.util.MiroBexApi
import com.mirobex.app.util.UserKnobs
import com.mirobex.app.util.applyThemeMode
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.WgQuickBackend
import com.wireguard.android.util.RootShell
import com.wireguard.android.util.ToolsInstaller
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The app: holds the backend, the tunnel manager, the root shell and the preferences store. */
class Application : android.app.Application() {
    /**
     * Completed once with chooseBackend's result; any caller awaiting it suspends until then.
     */
    private val futureBackend = CompletableDeferred<Backend>()
    /**
     * SupervisorJob keeps a failure in one launched child from cancelling its siblings;
     * Main.immediate runs a launch without re-dispatching when already on the main thread.
     */
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    lateinit var rootShell: RootShell
    lateinit var toolsInstaller: ToolsInstaller
    lateinit var tunnelManager: TunnelManager
    lateinit var preferencesDataStore: DataStore<Preferences>

    override fun onCreate() {
        super.onCreate()
        // Stored first so the companion getters work for everything called later in this method.
        application = this
        // Applied before any activity is created, from the stored theme_mode, or null when it is
        // unset.
        applyThemeMode(MiroBexApi.prefs(this).getString("theme_mode", null))
        rootShell = RootShell(applicationContext)
        toolsInstaller = ToolsInstaller(applicationContext, rootShell)
        preferencesDataStore = PreferenceDataStoreFactory.create { applicationContext.preferencesDataStoreFile("settings") }
        tunnelManager = TunnelManager(FileConfigStore(applicationContext))
        coroutineScope.launch {
            futureBackend.complete(chooseBackend())
            // Runs after complete, since it asks the backend for the names of running tunnels.
            tunnelManager.onCreate()
            DetermineBackendTasks.restoreTunnels()
        }
        coroutineScope.launch { refreshTunnelKeys(this@Application) }
        coroutineScope.launch {
            // A newer version announced by the backend is downloaded and handed to the installer.
            try { Updater.checkForUpdates() } catch (e: Exception) { return@launch }
            if (Updater.state.value != null) DetermineBackendTasks.downloadAndUpdate()
        }
    }

    /** wg-quick when the kernel module is enabled and root works, else the userspace backend. */
    private suspend fun chooseBackend(): Backend {
        val store = PreferencesPreferenceDataStore(coroutineScope, preferencesDataStore)
        // The kernel-module preference is read first, false when unset; root is tried only when it
        // is true.
        if (GetBooleanLambda(store, UserKnobs.ENABLE_KERNEL_MODULE, false)(coroutineScope)) try {
            // start runs on IO; if it or the constructor below throws, the empty catch falls
            // through to GoBackend.
            withContext(Dispatchers.IO) { rootShell.start() }
            return WgQuickBackend(applicationContext, rootShell, toolsInstaller)
        } catch (_: Exception) {
        }
        return GoBackend(applicationContext)
    }

    companion object {
        private lateinit var application: Application
        fun get() = application
        /**
         * Suspends until chooseBackend has completed futureBackend.
         */
        suspend fun getBackend() = application.futureBackend.await()
        fun getTunnelManager() = application.tunnelManager
        fun getRootShell() = application.rootShell
        fun getPreferencesDataStore() = application.preferencesDataStore
    }
}
