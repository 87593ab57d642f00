package com.mirobex.app.activity

import android.view.View

/** Long-press does nothing; the listener only consumes the press. */
class MainActivityLongClickListener : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        // consume the press so the click listener does not fire as well
        return true
    }
}
