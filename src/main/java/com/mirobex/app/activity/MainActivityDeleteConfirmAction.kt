package com.mirobex.app.activity

import android.widget.EditText
import android.widget.Toast
import com.mirobex.app.ApplicationAction

/** Runs the action only when the exact consent phrase was typed; otherwise asks again. */
class MainActivityDeleteConfirmAction(private val input: EditText, private val deleteAccount: ApplicationAction, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // The match is exact and case-sensitive with no trimming; any mismatch shows the dialog
        // again.
        if (input.text.toString() == "YES! I CONSENT!") deleteAccount.invoke()
        else { Toast.makeText(activity, "type exactly: YES! I CONSENT!", Toast.LENGTH_LONG).show(); activity.confirmDelete() }
    }
}
