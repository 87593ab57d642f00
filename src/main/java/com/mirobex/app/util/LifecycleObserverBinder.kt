/*
 * Decides from the lifecycle's current state whether a lifecycle-bound coroutine scope starts
 * observing its lifecycle or the supplied scope is cancelled.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package com.mirobex.app.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScopeImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Подписывает LifecycleCoroutineScopeImpl на его Lifecycle,
 * либо отменяет Job корутины, если Lifecycle ещё не инициализирован.
 */
class LifecycleObserverBinder(private val scope: CoroutineScope) {
    suspend fun bind(impl: LifecycleCoroutineScopeImpl) {
        val lifecycle = impl.lifecycle
        // Only DESTROYED sorts below INITIALIZED in Lifecycle.State, so the else branch runs for
        // an already destroyed lifecycle and cancels the scope's Job, if it has one.
        if (lifecycle.currentState >= Lifecycle.State.INITIALIZED) {
            lifecycle.addObserver(impl)
        } else {
            scope.coroutineContext[Job]?.cancel(null)
        }
    }
}
