/*
 * Routes one callback through a single Function1 to one of several unrelated actions, chosen by
 * classId. It handles account menu choices on MainActivity, shuts down a DataStoreImpl after an
 * optional failure, reacts to a biometric result on ZipExporterPreference, runs a
 * MiroBexApiLambda, renders a collection element, or unlocks a MutexImpl. Each branch casts target
 * to the type it needs, so a classId paired with the wrong target throws ClassCastException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package com.mirobex.app.activity

import androidx.activity.ComponentActivity
import androidx.datastore.core.DataStoreImpl
import androidx.datastore.core.Final
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.mirobex.app.ApplicationOnCreateTask
import com.mirobex.app.preference.ZipExporterPreference
import com.mirobex.app.util.BiometricAuthenticator
import com.mirobex.app.util.MiroBexApiLambda
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.MutexImpl

/**
 * classId picks the behaviour and what target must be: 0 MainActivity, 1 DataStoreImpl, 2
 * ZipExporterPreference, 4 MiroBexApiAction, any other MutexImpl.
 */
class MainActivityCallback(private val classId: Int, private val target: Any?) : Function1<Any?, Any?> {

    /**
     * The continuation is ignored; classId 5 falls to the else branch, so invoking this instance
     * unlocks the mutex with a null owner.
     */
    constructor(mutexImpl: MutexImpl, cancellableContinuationWithOwner: MutexImpl.CancellableContinuationWithOwner) : this(5, mutexImpl)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(argument: Any?): Any? = when (classId) {
        // An argument that is the target itself prints as a placeholder rather than recursing into
        // its own toString; a null argument yields "null".
        3 -> (if (argument === target) "(this Collection)" else argument.toString())
        0 -> { val activity = target as MainActivity
            // argument is the index of the picked account menu entry.
            when (argument as Int) {
                0 -> { activity.lifecycleScope.launch(block = MainActivityOnResumeTask(activity, null, 3)) } // add time
                1 -> { if (!activity.openUrl("https://provider.example/dashboard.html")) activity.showNoBrowser() } // manage account
                2 -> { activity.lifecycleScope.launch(block = MainActivityOnResumeTask(activity, null, 2)) } // sign out
                3 -> { activity.confirmDelete() } // delete account
            }
            // Indexes outside 0..3 do nothing and still return Unit.
            Unit }
        1 -> { val d = target as DataStoreImpl<Any?>; val th = argument as Throwable?
            if (th != null) { d.inMemoryCache.tryUpdate(Final(th)) }
            // Closes the storage connection only if it was already created, so reading
            // storageConnection does not build one just to close it.
            if (d.storageConnectionDelegate.isInitialized()) {
                d.storageConnection.close()
            }
            Unit }
        // Success and HardwareUnavailableOrDisabled take the same path, while Cancelled does
        // nothing; p.context must be a ComponentActivity or the cast throws.
        2 -> { val p = target as ZipExporterPreference; val res = argument as BiometricAuthenticator.Result
            when (res) {
                is BiometricAuthenticator.Result.Success -> { p.isEnabled = false; (p.context as ComponentActivity).lifecycleScope.launch(block = ApplicationOnCreateTask(p, null, 17)) }
                is BiometricAuthenticator.Result.Failure -> { Snackbar.make((p.context as ComponentActivity).findViewById(android.R.id.content), res.message, Snackbar.LENGTH_SHORT).show() }
                is BiometricAuthenticator.Result.HardwareUnavailableOrDisabled -> { p.isEnabled = false; (p.context as ComponentActivity).lifecycleScope.launch(block = ApplicationOnCreateTask(p, null, 17)) }
                is BiometricAuthenticator.Result.Cancelled -> {}
            }
            Unit }
        // Unlike the other branches, this returns whatever the lambda returns instead of Unit.
        4 -> { (target as MiroBexApiLambda).invoke() }
        else -> { (target as MutexImpl).unlock(null); Unit }
    }
}
