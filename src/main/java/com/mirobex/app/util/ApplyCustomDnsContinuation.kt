/*
 * Fields for a context, tunnel manager, tunnel and DNS string sit alongside label and result. On
 * each resume, invokeSuspend records the result, flags label, and re-enters applyCustomDns with
 * null and this object as its continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")

package com.mirobex.app.util

import android.content.Context
import com.mirobex.app.model.ObservableTunnel
import com.mirobex.app.model.TunnelManager
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.Continuation

class ApplyCustomDnsContinuation(private val api: MiroBexApi, completion: Continuation<Any?>?) :
    ContinuationImpl(completion) {
    var context: Context? = null
    var tunnelManager: TunnelManager? = null
    var tunnel: ObservableTunnel? = null
    var dns: String? = null
    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // OR with Integer.MIN_VALUE sets only the sign bit and keeps the lower bits, so label 1
        // becomes 0x80000001.
        label = label or Integer.MIN_VALUE
        return (api::applyCustomDns as (Any?, Any?) -> Any?)(null, this)
    }
}
