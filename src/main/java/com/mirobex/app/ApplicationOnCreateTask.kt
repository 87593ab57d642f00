/*
 * Implements a suspend lambda that dispatches on classId, casting target to a different type in
 * each branch. Branch 7 toggles a tunnel through the activity and then refreshes its UI. Branch 17
 * reads every tunnel's config, writes them all into one zip in the public Downloads folder, toasts
 * either the path or an error, and re-enables the preference. Any other classId does nothing.
 */
package com.mirobex.app

import android.os.Environment
import android.widget.Toast
import com.mirobex.app.activity.MainActivity
import com.mirobex.app.activity.toggleTunnel
import com.mirobex.app.activity.updateUi
import com.mirobex.app.model.ObservableTunnel
import com.mirobex.app.preference.ZipExporterPreference
import com.mirobex.app.util.ErrorMessages
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tunnel tasks; classId picks one: 7 toggles the target tunnel, 17 exports every config as a zip. */
class ApplicationOnCreateTask(private val target: Any?, private val activity: MainActivity?, completion: Continuation<*>?, private val classId: Int) :
    suspend (CoroutineScope) -> Unit {
    /**
     * Leaves activity null, so this form suits only branches that never touch it, such as 17.
     */
    constructor(target: Any?, completion: Continuation<*>?, classId: Int) : this(target, null, completion, classId)

    override suspend fun invoke(scope: CoroutineScope) {
        when (classId) {
            7 -> {
                // Needs the four-argument constructor with a non-null activity; target must be an
                // ObservableTunnel here.
                activity!!.toggleTunnel(target as ObservableTunnel)
                activity.updateUi()
            }
            17 -> {
                val p = target as ZipExporterPreference
                val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "mirobex-export.zip")
                val message = try {
                    val tm = Application.getTunnelManager()
                    // Configs are gathered before switching to IO; getTunnelConfig reads a file
                    // only for tunnels whose config is not cached yet.
                    val configs = tm.tunnels.await().map { it.name to tm.getTunnelConfig(it).toWgQuickString() }
                    withContext(Dispatchers.IO) {
                        file.parentFile?.mkdirs()
                        // Each tunnel becomes one entry named after it; for example, a tunnel
                        // named mirobex yields mirobex.conf. An existing zip at this path is
                        // overwritten.
                        ZipOutputStream(file.outputStream()).use { zip ->
                            for ((name, text) in configs) {
                                zip.putNextEntry(ZipEntry("$name.conf"))
                                zip.write(text.toByteArray())
                                zip.closeEntry()
                            }
                        }
                    }
                    "saved to ${file.absolutePath}"
                } catch (e: Exception) {
                    ErrorMessages.get(e)
                }
                Toast.makeText(p.context, message, Toast.LENGTH_LONG).show()
                // Reached after success and failure alike, because the try yields a message either
                // way.
                p.isEnabled = true
            }
        }
    }
}
