/*
 * Adapts the synchronous PreferenceDataStore API to the DataStore. Each put launches a coroutine
 * on the given scope and returns before the write finishes, while each get blocks the calling
 * thread with runBlocking until the lambda returns. A get made right after a put may therefore
 * still see the old value.
 */
package com.mirobex.app.preference

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.preference.PreferenceDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Lets preference screens read and write the preferences DataStore. */
class PreferencesPreferenceDataStore(private val coroutineScope: CoroutineScope, val dataStore: DataStore<Preferences>) : PreferenceDataStore() {
    override fun putBoolean(key: String, value: Boolean) { coroutineScope.launch(block = SetBooleanLambda(this, booleanPreferencesKey(key), value)) }
    override fun putInt(key: String, value: Int) { coroutineScope.launch(block = SetIntLambda(this, intPreferencesKey(key), value)) }
    /**
     * A null string or set fails the !! check and throws before any coroutine starts.
     */
    override fun putString(key: String, value: String?) { coroutineScope.launch(block = SetStringLambda(this, stringPreferencesKey(key), value!!)) }
    override fun putStringSet(key: String, values: MutableSet<String>?) { coroutineScope.launch(block = SetStringSetLambda(this, stringSetPreferencesKey(key), values!!)) }
    /**
     * Blocks the calling thread until the stored value, or the default, has been read.
     */
    override fun getBoolean(key: String, defValue: Boolean) = runBlocking(block = GetBooleanLambda(this, booleanPreferencesKey(key), defValue))
    override fun getInt(key: String, defValue: Int) = runBlocking(block = GetIntLambda(this, intPreferencesKey(key), defValue))
    override fun getString(key: String, defValue: String?) = runBlocking(block = GetStringLambda(this, stringPreferencesKey(key), defValue!!))
    /**
     * The result is copied into a mutable set, and a null result stays null.
     */
    override fun getStringSet(key: String, defValues: MutableSet<String>?) = runBlocking(block = GetStringSetLambda(this, stringSetPreferencesKey(key), defValues!!))?.toMutableSet()
}
