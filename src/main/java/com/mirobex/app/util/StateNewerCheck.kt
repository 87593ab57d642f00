@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package com.mirobex.app.util

import androidx.datastore.core.Data
import androidx.datastore.core.State

/** Проверка: состояние — Data, и его версия не выше версии другого состояния. */
class StateNewerCheck(private val state: State<*>) {
    /**
     * Only when state is Data is other cast, and that cast throws unless other is Data too.
     */
    suspend fun isNewer(other: State<*>): Boolean =
        state is Data<*> && state.version <= (other as Data<*>).version
}
