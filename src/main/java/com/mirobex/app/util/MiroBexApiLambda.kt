/*
 * Supplies one value per classId: a TLS socket factory, a random number, the current year or a
 * fixed Version. Each invoke builds a new value.
 */
package com.mirobex.app.util

import com.mirobex.app.updater.Updater.Version
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlin.random.Random

class MiroBexApiLambda(private val classId: Int) : Function0<Any> {
    override fun invoke() = when (classId) {
        0 -> {
            val trustManagers = arrayOf<TrustManager>(PinningTrustManager())
            SSLContext.getInstance("TLS").apply {
                init(null, trustManagers, SecureRandom())
            }.socketFactory
        }

        // nextInt(2147418112) gives 0 to 2147418111, so the sum spans 65536 to 2147483647 without
        // overflow.
        1 -> 65536 + Random.nextInt(2147418112)
        2 -> SimpleDateFormat("yyyy", Locale.US).format(Date())

        else -> Version("1.9.1")
    }
}
