package com.mirobex.app.util

import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.mirobex.app.R
import com.mirobex.app.activity.LoginActivity
import kotlinx.coroutines.launch

/** Submits the picked cell once an account id of at least 10 characters is entered; ignored while busy. */
fun LoginActivity.pickCell(index: Int, cell: LoginActivity.CapCellView) {
    if (!busy) {
        val id = findViewById<EditText>(R.id.idInput).text.toString().trim()
        // Length is counted after trimming.
        if (id.length < 10) {
            err("enter your account id first")
        } else {
            // Set before launching, so further taps are ignored while the submit is running.
            busy = true
            lifecycleScope.launch { submitCell(id, index, cell) }
        }
    }
}
