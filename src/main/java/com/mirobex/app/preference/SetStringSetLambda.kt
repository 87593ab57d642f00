/*
 * Writes one string-set preference as a suspend function running a DataStore edit.
 */
package com.mirobex.app.preference

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope

class SetStringSetLambda(
    private val store: PreferencesPreferenceDataStore,
    private val key: Preferences.Key<Set<String>>,
    private val values: Set<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // StringSetPutTransform takes values before key; edit suspends until the transaction
        // completes.
        store.dataStore.edit(StringSetPutTransform(values, key))
    }
}
