package com.mirobex.app

import android.app.Activity
import android.content.Intent
import com.mirobex.app.activity.MainActivity
import com.mirobex.app.updater.Updater
import com.mirobex.app.util.MiroBexApi
import com.mirobex.start.until
import com.mirobex.stubs.BackendServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** Each test gets the app freshly started against a new backend stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val server = BackendServer().start()
    val app get() = RuntimeEnvironment.getApplication() as Application
    private val screens = ArrayList<ActivityController<*>>()

    @After
    fun stop() {
        // A screen left live would be recreated by a later test's theme change.
        screens.forEach { if (!it.get().isDestroyed) it.destroy() }
        server.close()
        Updater.state.value = null
    }

    /** Runs [block] on the app's main scope while the main looper turns, and gives its result. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T> run(block: suspend CoroutineScope.() -> T): T {
        val job = app.coroutineScope.async(block = block)
        until { job.isCompleted }
        return job.getCompleted()
    }

    /** An account signed in through the API, with its tunnel provisioned, as sign-in leaves it. */
    fun signIn(id: String = "acct-000001"): String {
        server.addAccount(id)
        val captcha = run { MiroBexApi.captcha() }.getString("captcha_id")
        val session = run { MiroBexApi.signin(id, captcha, server.answerFor(captcha)) }
        MiroBexApi.saveSession(app, id, session.getString("token"))
        run { MiroBexApi.ensureTunnel(app) }
        return session.getString("token")
    }

    fun <T : Activity> screen(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { screens.add(it) }

    fun tunnel() = run { app.tunnelManager.tunnels.await()["mirobex"]!! }

    fun startMain(): MainActivity = screen(MainActivity::class.java).get()

    fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity
}
