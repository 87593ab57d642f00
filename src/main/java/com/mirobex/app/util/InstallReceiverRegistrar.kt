/*
 * Registers an updater install receiver for its own action and returns a package-scoped, mutable
 * broadcast PendingIntent that fires that same action.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package com.mirobex.app.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import com.mirobex.app.updater.Updater.InstallReceiver

/**
 * Регистрация InstallReceiver и создание PendingIntent для его действия.
 */
class InstallReceiverRegistrar(private val context: Context) {
    suspend fun register(receiver: InstallReceiver): PendingIntent {
        val action = receiver.action
        val filter = IntentFilter(action)

        // On API 33 and up the receiver is registered as not exported, so other apps cannot send
        // to it; older versions require the permission from obtainAndCheckReceiverPermission
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                receiver,
                filter,
                null,
                null,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            context.registerReceiver(
                receiver,
                filter,
                ContextCompat.obtainAndCheckReceiverPermission(context),
                null
            )
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls for one action reuse and
        // update a single PendingIntent.
        return PendingIntent.getBroadcast(
            context,
            0,
            Intent(action).setPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

}
