/*
 * Reads one string preference once, taking the first value from a flow mapped over the store's
 * data.
 */
package com.mirobex.app.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

class GetStringLambda(
    private val store: PreferencesPreferenceDataStore,
    private val key: Preferences.Key<String>,
    private val defValue: String
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        // Only the first snapshot is read; collection ends once it arrives.
        return StringMappedFlow(
            store.dataStore.data,
            key,
            defValue
        ).first()
    }
}
