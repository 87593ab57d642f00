/*
 * Declares the typed keys for app settings and state in the preferences DataStore.
 */
package com.mirobex.app.util

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

/** Keys of the preferences DataStore. */
object UserKnobs {
    val ENABLE_KERNEL_MODULE = booleanPreferencesKey("enable_kernel_module")
    /**
     * Stored under "enabled_configs", so renaming that string would orphan saved values; it holds
     * tunnel names, such as {"mirobex"} once that tunnel is up.
     */
    val RUNNING_TUNNELS = stringSetPreferencesKey("enabled_configs")
    val UPDATER_NEWER_VERSION_SEEN = stringPreferencesKey("updater_newer_version_seen")
}
