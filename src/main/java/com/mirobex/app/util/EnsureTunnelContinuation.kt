/*
 * Carries an ensureTunnel call through resumption. Its fields hold a context, a tunnel manager, a
 * keyed tunnel list, a key and value pair, and two object references. On each resume,
 * invokeSuspend records the result, flags label, and re-enters ensureTunnel with null and this
 * object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")

package com.mirobex.app.util

import android.content.Context
import com.mirobex.app.databinding.ObservableSortedKeyedArrayList
import com.mirobex.app.model.ObservableTunnel
import com.mirobex.app.model.TunnelManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

class EnsureTunnelContinuation(private val api: MiroBexApi, completion: Continuation<Any?>?) :
    ContinuationImpl(completion) {
    var context: Context? = null
    var tunnelManager: TunnelManager? = null
    var tunnels: ObservableSortedKeyedArrayList<String, ObservableTunnel>? = null
    var key: String? = null
    var value: String? = null
    var tunnelRef: Ref.ObjectRef<*>? = null
    var resultRef: Ref.ObjectRef<*>? = null
    var label: Int = 0
    var result: Any? = null

    /**
     * Lets Java callers catch ApiException from a resume as a checked exception.
     */
    @Throws(ApiException::class)
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Integer.MIN_VALUE
        return (api::ensureTunnel as (Any?, Any?) -> Any?)(null, this)
    }
}
