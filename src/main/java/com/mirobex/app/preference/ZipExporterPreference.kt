/*
 * Tapping the preference runs BiometricAuthenticator with the title "export tunnels" and hands its
 * Result to MainActivityCallback(2, this).
 */
package com.mirobex.app.preference

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import com.mirobex.app.activity.MainActivityCallback
import com.mirobex.app.util.BiometricAuthenticator

/** Exports every tunnel config as one zip, after the user authenticates. */
class ZipExporterPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    override fun onClick() {
        // The context is cast to FragmentActivity, so the preference must sit in one or the cast
        // throws.
        BiometricAuthenticator.authenticate("export tunnels", context as FragmentActivity, MainActivityCallback(2, this)::invoke)
    }
}
