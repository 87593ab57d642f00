package com.mirobex.app.activity

import com.mirobex.app.updater.Updater
import com.mirobex.app.util.MiroBexApi
import com.mirobex.app.util.CheckoutLinkRequest
import com.mirobex.app.util.show
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** open checkout in the browser. */
suspend fun MainActivity.checkout(days: Int) {
    try {
        // a missing token is raised as a 401 so it reaches the same failure dialog as api errors.
        val tok = MiroBexApi.token(this@checkout)
            ?: throw MiroBexApi.ApiException(401, "not signed in")
        val checkoutUrl = withContext(Dispatchers.IO) { CheckoutLinkRequest(tok, days).request() }
        // record when checkout started; cleared again if no browser could open it.
        MiroBexApi.prefs(this@checkout)
            .edit().putLong("pending_order_at", System.currentTimeMillis()).apply()
        if (!openUrl(checkoutUrl)) {
            MiroBexApi.prefs(this@checkout).edit().remove("pending_order_at").apply()
            showNoBrowser()
        }
    } catch (e: Exception) {
        // falls back to generic text when the exception has no message; lowercased to match the
        // dialog style.
        show("checkout failed", (e.message ?: "could not start payment. please try again.").lowercase(), "ok")
    }
}

/** push Corrupt progress to the updater. */
private suspend fun MainActivity.emitCorruptProgress() {
    Updater.emitProgress(
        Updater.Progress.Corrupt()
    )
}
