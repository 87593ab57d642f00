/*
 * Resumes MainActivity.loadServers, keeping the state machine index in label and the last resumed
 * value in result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")

package com.mirobex.app.activity

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Continuation of the suspending loadServers call of MainActivity. */
class MainActivityLoadServersContinuation(private val activity: MainActivity, continuation: Continuation<Any?>?) : ContinuationImpl(continuation) {
    var label: Int = 0
    var result: Any? = null
    /**
     * Setting the top bit of label tells loadServers that this call resumes a suspension; it then
     * re-enters itself with this continuation.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? { this.result = result; this.label = this.label or Int.MIN_VALUE; return (activity::loadServers as (Any?) -> Any?)(this) }
}
