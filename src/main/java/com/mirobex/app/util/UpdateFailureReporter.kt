/*
 * Logs the message wrapped in an Exception so a stack trace is recorded, then emits a Corrupt
 * progress state through the updater.
 */
package com.mirobex.app.util

import android.util.Log
import com.mirobex.app.updater.Updater

/** Логирует сбой обновления и сообщает о повреждённом обновлении. */
class UpdateFailureReporter(private val message: String) {
    suspend fun report() {
        Log.e(TAG, "Update failure", Exception(message))
        Updater.emitProgress(Updater.Progress.Corrupt())
    }

    companion object {
        private const val TAG = "WireGuard/Updater"
    }
}
