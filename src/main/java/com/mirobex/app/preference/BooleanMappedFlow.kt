package com.mirobex.app.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each preferences snapshot to the stored boolean, or the default when absent.
class BooleanMappedFlow(
    private val upstream: Flow<Preferences>,
    private val key: Preferences.Key<Boolean>,
    private val defValue: Boolean
) : Flow<Boolean> {

    /**
     * Every collect starts a new upstream collection with its own mapper, so nothing is shared or
     * cached between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        upstream.collect(
            BooleanMapCollector(
                collector,
                key,
                defValue
            )
        )

}
