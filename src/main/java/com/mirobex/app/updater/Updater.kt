/*
 * Keeps update progress in a StateFlow and runs the update in two steps. checkForUpdates reads an
 * announcement JSON on the IO dispatcher and passes its latest_version to checkForUpdate.
 * downloadAndUpdate reads the announcement again for download_url, streams that into a
 * PackageInstaller session and commits it. The commit's intent sender comes from an
 * InstallReceiver registered under an action holding the session id, and that receiver later gets
 * the installer's status.
 */
package com.mirobex.app.updater

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.mirobex.app.Application
import com.mirobex.app.checkForUpdate
import com.mirobex.app.util.CaptchaLambda
import com.mirobex.app.util.InstallReceiverRegistrar
import com.mirobex.app.util.MiroBexApiLambda
import com.mirobex.app.util.UpdateFailureReporter
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Checks the backend for a newer app version, downloads it and hands it to the package installer. */
object Updater {
    val CURRENT_VERSION = MiroBexApiLambda(3).invoke() as Version
    val state = MutableStateFlow<Progress?>(null)

    class Version(version: String) : Comparable<Version> {
        // Each dot-separated part must be a decimal integer, so a part such as "x" or an empty
        // part throws NumberFormatException.
        private val parts = version.split('.').map { it.toInt() }

        override fun compareTo(other: Version): Int {
            for (i in 0 until maxOf(parts.size, other.parts.size)) {
                // Missing parts count as 0: "2.0" against "2" compares 2 with 2, then 0 with 0,
                // and returns 0, while "1.9.1" against "1.10" stops at 9 < 10.
                val c = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }

        override fun toString() = parts.joinToString(".")
    }

    sealed class Progress {
        class Corrupt(val newVersion: String? = null) : Progress() {
            /**
             * The companion is itself a Progress but not a Corrupt, so reading it as Corrupt would
             * fail.
             */
            companion object : Progress()
        }
    }

    suspend fun emitProgress(progress: Progress) {
        state.emit(progress)
    }

    private suspend fun announced() =
        withContext(Dispatchers.IO, CaptchaLambda(null, 6) as suspend CoroutineScope.() -> JSONObject)

    suspend fun checkForUpdates() {
        // optString gives an empty string for a missing key, which ifEmpty turns into null.
        checkForUpdate(announced().optString("latest_version").ifEmpty { null })
    }

    suspend fun downloadAndUpdateWrapErrors() {
        try {
            downloadAndUpdate()
        } catch (e: Exception) {
            // An exception without a message is reported by its class name, for example
            // "IOException".
            UpdateFailureReporter(e.message ?: e.javaClass.simpleName).report()
        }
    }

    private suspend fun downloadAndUpdate() {
        val context = Application.get()
        val url = announced().getString("download_url")
        val installer = context.packageManager.packageInstaller
        // The session is created before the download, and use closes it when the block ends, after
        // the commit or after a failed download.
        val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(sessionId).use { session ->
            withContext(Dispatchers.IO) {
                // A length of -1 lets the installer accept a stream of unknown size.
                URL(url).openStream().use { input -> session.openWrite("package", 0, -1).use { input.copyTo(it) } }
            }
            val receiver = InstallReceiver("${context.packageName}.INSTALL_$sessionId")
            session.commit(InstallReceiverRegistrar(context).register(receiver).intentSender)
        }
    }

    /** Receives the installer's status for one session; the action is named after the session. */
    class InstallReceiver(val action: String) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            // Returns before unregistering, so the same receiver still gets the final status after
            // the user confirms.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                @Suppress("DEPRECATION")
                context.startActivity((intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            }
            context.unregisterReceiver(this)
            if (status != PackageInstaller.STATUS_SUCCESS) Application.get().coroutineScope.launch {
                // onReceive cannot suspend, so the report runs in a coroutine on the application's
                // scope.
                UpdateFailureReporter(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "install failed").report()
            }
        }
    }
}
