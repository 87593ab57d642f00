/*
 * Writes one integer preference as a suspend function running a DataStore edit.
 */
package com.mirobex.app.preference

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope

class SetIntLambda(
    private val store: PreferencesPreferenceDataStore,
    private val key: Preferences.Key<Int>,
    private val value: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The edit runs SetIntTransform inside one atomic transaction and suspends until it
        // completes.
        store.dataStore.edit(SetIntTransform(key, value))
    }
}
