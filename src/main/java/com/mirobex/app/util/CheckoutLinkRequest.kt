/*
 * Posts the requested number of days with the caller's token and returns the checkout_url string
 * from the JSON reply.
 */
package com.mirobex.app.util

import org.json.JSONObject

/** Запрос к бэкенду на создание платёжной ссылки. */
class CheckoutLinkRequest(private val token: String, private val days: Int) {
    suspend fun request(): String {
        val body = JSONObject().put("days", days)
        return MiroBexApi.request("/api/checkout", "POST", body, token)
            .getString("checkout_url")
    }
}
