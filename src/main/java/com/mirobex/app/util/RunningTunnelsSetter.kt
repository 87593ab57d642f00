/*
 * Stores the running tunnel names in preferences, removing the key rather than saving an empty
 * set.
 */
package com.mirobex.app.util

import androidx.datastore.preferences.core.MutablePreferences

class RunningTunnelsSetter(private val tunnels: Set<String>) {
    suspend fun apply(preferences: MutablePreferences) {
        if (tunnels.isEmpty())
            preferences.remove(UserKnobs.RUNNING_TUNNELS)
        else
            preferences[UserKnobs.RUNNING_TUNNELS] = tunnels
    }
}
