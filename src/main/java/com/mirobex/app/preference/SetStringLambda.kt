/*
 * Writes one string preference as a suspend function running a DataStore edit.
 */
package com.mirobex.app.preference

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope

class SetStringLambda(
    private val store: PreferencesPreferenceDataStore,
    private val key: Preferences.Key<String>,
    private val value: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // StringPutTransform takes value before key; edit suspends until the transaction
        // completes.
        store.dataStore.edit(StringPutTransform(value, key))
    }
}
