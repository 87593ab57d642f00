/*
 * Reads one integer preference once by mapping the store's data flow and taking its first value.
 */
package com.mirobex.app.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

class GetIntLambda(
    private val store: PreferencesPreferenceDataStore,
    private val key: Preferences.Key<Int>,
    private val defValue: Int
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int {
        // first() stops collecting after one snapshot, so later writes are not seen.
        return IntMappedFlow(
            store.dataStore.data,
            key,
            defValue
        ).first()
    }
}
