/*
 * Provides small blocks for DataStore's edit: each holds one key and one value and, when run
 * inside the edit transaction, sets that key on the mutable snapshot.
 */
package com.mirobex.app.preference

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

// Edit transforms that store one value; each overwrites any earlier value.
class SetIntTransform(private val key: Preferences.Key<Int>, private val value: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) { preferences[key] = value }
}

/**
 * Takes the value before the key, unlike SetIntTransform, so argument order matters at call sites.
 */
class StringPutTransform(private val value: String, private val key: Preferences.Key<String>) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) { preferences[key] = value }
}

class StringSetPutTransform(private val values: Set<String>, private val key: Preferences.Key<Set<String>>) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) { preferences[key] = values }
}
