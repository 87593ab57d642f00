package com.mirobex.app.util

import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.mirobex.app.activity.MiroBexSettingsActivity

/**
 * Finishing returns to whichever screen started this activity.
 */
fun MiroBexSettingsActivity.close() = finish()

/** Opens the system VPN settings, or the general settings before Android 10. */
fun MiroBexSettingsActivity.openSystemVpn() = startActivity(
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Intent(Settings.ACTION_VPN_SETTINGS) else Intent(Settings.ACTION_SETTINGS)
)
