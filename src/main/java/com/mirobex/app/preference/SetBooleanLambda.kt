/*
 * Writes one boolean preference as a suspend function that runs a DataStore edit.
 */
package com.mirobex.app.preference

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope

class SetBooleanLambda(
    private val store: PreferencesPreferenceDataStore,
    private val key: Preferences.Key<Boolean>,
    private val value: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // edit writes atomically and suspends until the change is persisted; other keys keep their
        // values.
        store.dataStore.edit { it[key] = value }
    }
}
