/*
 * Reads one string-set preference once, taking the first value from a flow mapped over the store's
 * data.
 */
package com.mirobex.app.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

class GetStringSetLambda(
    private val store: PreferencesPreferenceDataStore,
    private val key: Preferences.Key<Set<String>>,
    private val defValues: Set<String>
) : suspend (CoroutineScope) -> Set<String>? {
    override suspend fun invoke(scope: CoroutineScope): Set<String>? {
        // defValues goes to the mapping flow; first() ends collection after one snapshot.
        return StringSetMappedFlow(
            store.dataStore.data,
            key,
            defValues
        ).first()
    }
}
