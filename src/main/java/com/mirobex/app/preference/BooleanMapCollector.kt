/*
 * Adapts a boolean collector to receive preference snapshots, passing on only one key's value.
 */
package com.mirobex.app.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BooleanMapCollector(
    private val collector: FlowCollector<Boolean>,
    private val key: Preferences.Key<Boolean>,
    private val defValue: Boolean
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits defValue; a stored false still emits false.
        collector.emit(value[key] ?: defValue)
    }
}
