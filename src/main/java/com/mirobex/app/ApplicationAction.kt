/*
 * Launches, on the activity's lifecycle scope, one coroutine that calls MeLambda with the stored
 * token on IO and counts only a result equal to true as success. A missing token, any other
 * result, or a thrown exception all count as failure, which shows a dialog instead of signing out.
 */
package com.mirobex.app

import androidx.lifecycle.lifecycleScope
import com.mirobex.app.activity.MainActivity
import com.mirobex.app.util.MeLambda
import com.mirobex.app.util.MiroBexApi
import com.mirobex.app.util.show
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Deletes the account on the server; only then is the session ended here. */
class ApplicationAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.lifecycleScope.launch {
            val token = MiroBexApi.token(activity)
            val deleted = try {
                token != null && withContext(Dispatchers.IO, MeLambda(token, null, 1) as suspend CoroutineScope.() -> Any?) == true
            } catch (e: Exception) {
                false
            }
            if (deleted) activity.signOut()
            else activity.show("delete failed", "your account could not be deleted. please try again.", "ok")
        }
    }
}
