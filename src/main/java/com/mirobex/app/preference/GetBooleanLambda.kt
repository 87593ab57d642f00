/*
 * Reads one boolean preference once by mapping the store's data flow and taking its first value.
 */
package com.mirobex.app.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

class GetBooleanLambda(
    private val store: PreferencesPreferenceDataStore,
    private val key: Preferences.Key<Boolean>,
    private val defValue: Boolean
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // first() returns the current snapshot's value, or defValue if unset, then stops
        // collecting.
        return BooleanMappedFlow(
            store.dataStore.data,
            key,
            defValue
        ).first()
    }
}
