package com.mirobex.app.activity

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

/** Keeps the text selection action mode (copy/paste menu) of the delete confirmation input from starting. */
class MainActivityConfirmDeleteInputCallback : ActionMode.Callback {
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false
    /**
     * Returning false cancels the action mode, so the copy and paste menu never opens.
     */
    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean = false
    override fun onDestroyActionMode(mode: ActionMode?) {}
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false
}
