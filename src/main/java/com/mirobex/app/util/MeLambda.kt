/*
 * Bundles four token-bearing account calls into one SuspendLambda, chosen by classId: fetching the
 * profile, deleting the account, logging out and reading order status. token passes unchanged into
 * every copy made by create. invoke runs a fresh copy at once with a Unit result. Each body
 * rethrows a failed resume result, then makes one request.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")

package com.mirobex.app.util

import org.json.JSONObject
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

class MeLambda(private val token: String, completion: Continuation<*>?, private val classId: Int) :
    SuspendLambda(2, completion as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
    /**
     * A classId outside 0 to 2 becomes 3, the order-status call, matching the else body.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = when (classId) {
        0 -> MeLambda(token, completion, 0)
        1 -> MeLambda(token, completion, 1)
        2 -> MeLambda(token, completion, 2)
        else -> MeLambda(token, completion, 3)
    }

    override fun invoke(scope: Any?, completion: Any?): Any? = when (classId) {
        0 -> (create(
            scope, completion as Continuation<Any?>
        ) as MeLambda).invokeSuspend(Result.success(Unit))

        1 -> (create(
            scope, completion as Continuation<Any?>
        ) as MeLambda).invokeSuspend(Result.success(Unit))

        2 -> (create(
            scope, completion as Continuation<Any?>
        ) as MeLambda).invokeSuspend(Result.success(Unit))

        else -> (create(
            scope, completion as Continuation<Any?>
        ) as MeLambda).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        return when (classId) {
            0 -> {
                result.getOrThrow()
                MiroBexApi.request("/api/me", "GET", null, token)
            }

            1 -> {
                result.getOrThrow()
                try {
                    // Returns true once the POST completes; only MiroBexApi.ApiException maps to
                    // false, and any other exception propagates.
                    MiroBexApi.request("/api/delete", "POST", JSONObject(), token); true
                } catch (e: MiroBexApi.ApiException) {
                    false
                }
            }

            2 -> {
                result.getOrThrow()
                try {
                    // A logout failure of any kind is swallowed as Unit, while a successful call
                    // returns the request's response.
                    MiroBexApi.request("/api/logout", "POST", JSONObject(), token)
                } catch (e: Exception) {
                    Unit
                }
            }

            else -> {
                result.getOrThrow()
                MiroBexApi.request("/api/order-status", "GET", null, token)
            }
        }
    }
}
