/*
 * Polls the server for the pending order's status until it is paid, has ended, or two minutes have
 * passed. Each final outcome clears pending_order_at from prefs and shows a matching result
 * through showPayResult; a timeout shows the "wait" result.
 */
package com.mirobex.app.activity

import com.mirobex.app.util.MiroBexApi
import com.mirobex.app.util.MeLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Polls the pending order every 3 seconds for up to two minutes and reports the payment result. */
class MainActivityMaybePollOrderTask(private val activity: MainActivity) {
    suspend operator fun invoke() {
        // With no token, it returns at once and shows nothing.
        val token = MiroBexApi.token(activity) ?: return
        // A 120000 ms window with a 3000 ms pause gives about 40 polls, fewer if requests are
        // slow.
        val deadline = System.currentTimeMillis() + 120_000
        while (System.currentTimeMillis() < deadline) {
            // Any failure, including a response that is not a JSONObject, is swallowed and the
            // loop simply polls again.
            try { val r = withContext(Dispatchers.IO, MeLambda(token, null, 3) as suspend CoroutineScope.() -> Any?) as JSONObject; val st = r.optString("status")
                if (st == "paid") {
                    MiroBexApi.prefs(activity).edit().remove("pending_order_at").apply()
                    // A negative remaining time leaves the activity's previous time values
                    // unchanged.
                    val left = MiroBexApi.sessionSecondsLeft(activity); if (left >= 0L) { activity.secondsLeft = left; activity.timeKnown = true }
                    activity.showPayResult("ok", "payment successful",
                        "your ${r.optInt("days", 0)} days were activated successfully. your remaining time has been updated.")
                    return }
                // Both spellings of canceled count as final, and any other status keeps polling.
                if (st == "expired" || st == "failed" || st == "canceled" || st == "cancelled") {
                    MiroBexApi.prefs(activity).edit().remove("pending_order_at").apply()
                    val title = "payment failed"
                    val body = "due to a system error, your payment was not able to be processed. due to the fact that this is a very strange case, we encourage you to contact our support team by making a ticket in our support system and one of our system administrators will respond in 24 hours to 48 hours time, effectively assuring that your time is applied on the account. this message does not mean you will not receive your service, we imply this is a delay in our system caused by an unknown error that could affect many people so stay assured that we will effectively fix the issue and restore the accounts in no time."
                    activity.showPayResult("err", title, body); return }
            } catch (e: Exception) { }
            // This pause also follows failed requests, so errors do not cause rapid retries.
            delay(3000)
        }
        // deadline passed without a final status
        activity.showPayResult("wait", "payment is being processed",
            "your payment is being processed. it may take 10 to 120 seconds for the payment to approve. your time will be activated automatically once it clears — you can also check the website dashboard.")
    }
}
