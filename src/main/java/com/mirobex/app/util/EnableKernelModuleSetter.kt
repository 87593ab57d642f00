/*
 * Writes the given flag under the ENABLE_KERNEL_MODULE key of caller-supplied mutable preferences.
 */
package com.mirobex.app.util

import androidx.datastore.preferences.core.MutablePreferences

class EnableKernelModuleSetter(private val enabled: Boolean) {
    suspend fun apply(preferences: MutablePreferences) {
        preferences[UserKnobs.ENABLE_KERNEL_MODULE] = enabled
    }
}
