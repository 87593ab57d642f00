package com.mirobex.app.util

import com.wireguard.android.backend.BackendException

/** A message to show for an exception. */
object ErrorMessages {
    fun get(e: Throwable?): String = when (e) {
        null -> "unknown error"
        is BackendException -> e.reason.name.lowercase().replace('_', ' ')
        else -> e.message ?: e.javaClass.simpleName
    }
}
