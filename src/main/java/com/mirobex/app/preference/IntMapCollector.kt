/*
 * Adapts an integer collector to receive preference snapshots, passing on only one key's value.
 */
package com.mirobex.app.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class IntMapCollector(
    private val collector: FlowCollector<Int>,
    private val key: Preferences.Key<Int>,
    private val defValue: Int
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits defValue; a stored 0 still emits 0.
        collector.emit(value[key] ?: defValue)
    }

}
