/*
 * Runs the platform default server checks, then also requires at least one certificate in the
 * chain to have a public key whose Base64-encoded SHA-256 hash is in MiroBexApi.CERT_PINS.
 */
package com.mirobex.app.util

import android.util.Base64
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class PinningTrustManager : X509TrustManager {

    /**
     * Built once per instance from the default factory with a null key store, which loads the
     * system trust anchors.
     */
    private val def: X509TrustManager = run {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(null as KeyStore?)
        tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
        def.checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        def.checkServerTrusted(chain, authType)
        chain?.forEach { cert ->
            val pin = MessageDigest.getInstance("SHA-256")
                .digest(cert.publicKey.encoded)
                .let { Base64.encodeToString(it, Base64.NO_WRAP) }
            // Returns on the first matching pin; if no certificate matches, the loop finishes and
            // the exception below is thrown.
            if (pin in MiroBexApi.CERT_PINS) return
        }
        throw CertificateException("certificate pin mismatch")
    }

    override fun getAcceptedIssuers() = def.acceptedIssuers
}
