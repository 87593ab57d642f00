/*
 * Each class wraps the preferences flow and emits once per upstream snapshot. Collection is cold,
 * so every collect subscribes upstream again. A value that has not changed is emitted again
 * whenever another key changes, since nothing removes duplicates.
 */
package com.mirobex.app.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Map each preferences snapshot to the stored value, or the default when absent.
class IntMappedFlow(private val upstream: Flow<Preferences>, private val key: Preferences.Key<Int>, private val defValue: Int) : Flow<Int> {
    /**
     * The int case hands off to IntMapCollector, while the string cases map inline.
     */
    override suspend fun collect(collector: FlowCollector<Int>) = upstream.collect(IntMapCollector(collector, key, defValue))
}

class StringMappedFlow(private val upstream: Flow<Preferences>, private val key: Preferences.Key<String>, private val defValue: String) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) = upstream.collect { collector.emit(it[key] ?: defValue) }
}

class StringSetMappedFlow(private val upstream: Flow<Preferences>, private val key: Preferences.Key<Set<String>>, private val defValues: Set<String>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) = upstream.collect { collector.emit(it[key] ?: defValues) }
}
