/*
 * On each resume, invokeSuspend stores the result and sets the sign bit of label. It then calls
 * createCheckout again with null, 0 and this object as its three arguments.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")

package com.mirobex.app.util

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class CreateCheckoutContinuation(private val api: MiroBexApi, completion: Continuation<Any?>?) :
    ContinuationImpl(completion) {
    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Integer.MIN_VALUE
        return (api::createCheckout as (Any?, Any?, Any?) -> Any?)(null, 0, this)
    }
}
