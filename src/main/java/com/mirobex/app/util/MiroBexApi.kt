/*
 * Signs users in and talks to the account backend over HTTPS with a pinned TLS check, and keeps
 * one WireGuard tunnel named "mirobex" in step with the signed-in account. All backend calls go
 * through request, which the suspend wrappers run on the IO dispatcher and which turns non-2xx
 * replies into ApiException. The session token, account id, chosen server, custom DNS and the
 * tunnel's owning account live in one private SharedPreferences file that the tunnel methods read.
 * A session must be saved before ensureTunnel or refreshTunnelConfig can fetch a config, and each
 * path that changes a config sets it on the app's tunnel manager and restarts the tunnel only if
 * it is up.
 */
package com.mirobex.app.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.mirobex.app.Application
import com.mirobex.app.model.ObservableTunnel
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds no mutable state of its own apart from the lazily built socket factory; everything that
 * persists goes through prefs.
 */
object MiroBexApi {

    /** Base64 SHA-256 hashes of the public keys accepted in the server's TLS chain. */
    val CERT_PINS = setOf(
        "C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
        "diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=",
        "sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w=",
    )

    /**
     * Built once, on the first HTTPS request, and shared by every later connection.
     */
    private val pinningSocketFactory: SSLSocketFactory by lazy {
        // Passing a null KeyStore loads the platform's default trust store; the cast picks that
        // overload, and first() throws if no X509 manager is returned.
        val trustManager = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm()
        ).apply { init(null as KeyStore?) }.trustManagers
            .filterIsInstance<X509TrustManager>().first()

        val pinningManager = object : X509TrustManager {
            override fun getAcceptedIssuers(): Array<X509Certificate> =
                trustManager.acceptedIssuers
            override fun checkClientTrusted(
                chain: Array<out X509Certificate>?,
                authType: String?,
            ) {
                trustManager.checkClientTrusted(chain, authType)
            }
            override fun checkServerTrusted(
                chain: Array<out X509Certificate>?,
                authType: String?,
            ) {
                // The chain must be trusted by the system and carry at least one pinned key.
                trustManager.checkServerTrusted(chain, authType)
                // Each certificate's encoded public key is hashed, so a match on a leaf, an
                // intermediate or a root all pass; a null chain yields null, which the comparison
                // turns into false.
                val pinned = chain?.any { cert ->
                    val digest = MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded)
                    Base64.encodeToString(digest, Base64.NO_WRAP) in CERT_PINS
                } == true
                if (!pinned) {
                    throw CertificateException("certificate pin mismatch")
                }
            }
        }

        // Only the pinning manager is installed; null key managers mean no client certificate is
        // offered.
        SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(pinningManager), null)
        }.socketFactory
    }

    /**
     * Carries the HTTP status so callers such as sessionSecondsLeft can branch on it, for example
     * 401.
     */
    data class ApiException(val code: Int, override val message: String) : Exception(message)

    /** Sends a JSON request to the backend; non-2xx responses become [ApiException]. */
    fun request(path: String, method: String, body: JSONObject?, token: String?): JSONObject {
        /**
         * The base URL can be overridden through the "mirobex.api" system property; path is
         * appended as-is, so it must begin with a slash.
         */
        val connection = URL(System.getProperty("mirobex.api", "https://api.vpn-service.example") + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 10000
        connection.readTimeout = 15000
        /**
         * With redirects off, a 3xx reply falls into the non-2xx branch and becomes an
         * ApiException with that code.
         */
        connection.instanceFollowRedirects = false
        (connection as? HttpsURLConnection)?.sslSocketFactory = pinningSocketFactory
        connection.setRequestProperty("Content-Type", "application/json")
        if (token != null) {
            connection.setRequestProperty("X-Auth-Token", token)
        }
        if (body != null) {
            connection.doOutput = true
            // doOutput must be set before the stream is opened; GET calls pass a null body and
            // send nothing.
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        /**
         * Reading responseCode sends the request and blocks; errorStream may be null, in which
         * case "{}" is parsed.
         */
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.readText() ?: "{}"
        /**
         * A body that isn't JSON becomes an empty object, so the error message falls back to the
         * status text.
         */
        val json = try {
            JSONObject(text)
        } catch (e: Exception) {
            JSONObject()
        }
        if (code !in 200..299) {
            // A 403 with {"error":"banned"} throws ApiException(403, "banned"); a 502 with an HTML
            // page throws ApiException(502, "http 502").
            throw ApiException(code, json.optString("error", "http $code"))
        }
        return json
    }

    /**
     * Sends no token and returns the raw reply; storing the session is left to the caller through
     * saveSession.
     */
    suspend fun signin(accountId: String, password: String, cell: Int): JSONObject =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("account_id", accountId)
                .put("password", password)
                .put("cell", cell)
            request("/api/signin", "POST", body, null)
        }

    suspend fun createCheckout(accountId: String, plan: Int): String =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("account_id", accountId)
                .put("plan", plan)
            // A reply without "url" throws JSONException rather than ApiException.
            request("/api/checkout", "POST", body, null).getString("url")
        }

    /** Fetches the WireGuard config text for the signed-in account. */
    suspend fun vpnConfig(context: Context, token: String): String =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
            // server_id is sent only when the user picked one; otherwise an empty object "{}" is
            // still posted.
            selectedServer(context)?.let { body.put("server_id", it) }
            request("/api/vpn/config", "POST", body, token).getString("config")
        }

    /** Seconds left in the session: -1 when signed out, -2 when it couldn't be read. */
    suspend fun sessionSecondsLeft(context: Context): Long {
        // With no stored token this returns -1 without touching the network.
        val token = token(context) ?: return -1L
        return try {
            val me = withContext(Dispatchers.IO) { request("/api/me", "GET", null, token) }
            me.getLong("time_left_seconds")
        } catch (e: ApiException) {
            // A 401 wipes the stored token and account id, so later token() calls return null; any
            // other status, or a missing field, gives -2.
            if (e.code == 401) {
                clearSession(context)
                -1L
            } else {
                -2L
            }
        } catch (e: Exception) {
            -2L
        }
    }

    /**
     * Also throws ApiException(401) when no token is stored; fetch and parse errors propagate
     * unchanged.
     */
    @Throws(ApiException::class)
    suspend fun ensureTunnel(context: Context): ObservableTunnel {
        val manager = Application.getTunnelManager()
        val tunnels = manager.tunnels.await()
        val accountId = prefs(context).getString("account_id", null)
        val tunnelAccount = prefs(context).getString("tunnel_account", null)
        // A tunnel created for another account is dropped.
        if (tunnelAccount != null && accountId != null && tunnelAccount != accountId) {
            val stale = tunnels["mirobex"]
            if (stale != null) {
                try {
                    manager.delete(stale)
                } catch (e: Throwable) {
                }
            }
        }
        // The tunnel is reused only when its recorded owner equals the current account; if either
        // value is null it is deleted and rebuilt, so account "a" with no recorded owner gets a
        // fresh tunnel tagged "a".
        val existing = tunnels["mirobex"]
        if (existing != null) {
            if (accountId != null && tunnelAccount == accountId) {
                return existing
            }
            try {
                manager.delete(existing)
            } catch (e: Throwable) {
            }
        }
        val token = token(context) ?: throw ApiException(401, "not signed in")
        // The fetch runs on the IO dispatcher because ensureTunnel itself may be called from the
        // main thread.
        var configText = withContext(Dispatchers.IO) { VpnConfigFetcher(context).fetch(token) }
        val dns = customDns(context)
        if (dns != null) {
            configText = configWithDns(configText, dns)
        }
        // Config.parse throws if the text isn't a valid WireGuard config, leaving no new tunnel
        // behind.
        val config = Config.parse(ByteArrayInputStream(configText.toByteArray(Charsets.UTF_8)))
        val tunnel = manager.create("mirobex", config)
        // The owner is recorded only after creation succeeds, so a failed create never tags a
        // tunnel.
        if (accountId != null) {
            prefs(context).edit().putString("tunnel_account", accountId).apply()
        }
        return tunnel
    }

    /** Replaces the tunnel's config when the server hands out a new private key. */
    suspend fun refreshTunnelConfig(context: Context) {
        // Returns quietly when signed out, when no tunnel exists, when the fetch fails or when the
        // fresh text has no PrivateKey line.
        val token = token(context) ?: return
        val tunnelManager = Application.getTunnelManager()
        val tunnel = tunnelManager.tunnels.await()["mirobex"] ?: return
        val fresh = try {
            withContext(Dispatchers.IO) { VpnConfigFetcher(context).fetch(token) }
        } catch (e: Exception) {
            return
        }
        // Multiline mode lets ^ match each line; "PrivateKey = abc" captures "abc".
        val freshKey = Regex("(?m)^PrivateKey\\s*=\\s*(\\S+)").find(fresh)?.groupValues?.get(1) ?: return
        // Only the private keys are compared, so other changes in the fresh config are ignored
        // while the key stays the same.
        val current = tunnelManager.getTunnelConfig(tunnel).toWgQuickString()
        val currentKey = Regex("(?m)^PrivateKey\\s*=\\s*(\\S+)").find(current)?.groupValues?.get(1)
        if (freshKey == currentKey) {
            return
        }
        val dns = customDns(context)
        // The user's DNS is reapplied so a refresh does not drop it.
        val text = if (dns != null) configWithDns(fresh, dns) else fresh
        val config = Config.parse(ByteArrayInputStream(text.toByteArray(Charsets.UTF_8)))
        tunnelManager.setTunnelConfig(tunnel, config)
        // A running tunnel is restarted so the new config takes effect.
        if (tunnel.state != Tunnel.State.UP) {
            return
        }
        // The 400 ms pause gives the backend time to finish taking the tunnel down before it is
        // brought back up.
        tunnelManager.setTunnelState(tunnel, Tunnel.State.DOWN)
        delay(400L)
        tunnelManager.setTunnelState(tunnel, Tunnel.State.UP)
    }

    /** Writes the custom DNS (or the default one) into the existing tunnel's config. */
    suspend fun applyCustomDns(context: Context) {
        val tunnelManager = Application.getTunnelManager()
        val tunnel = tunnelManager.tunnels.await()["mirobex"] ?: return
        val dns = customDns(context)
        val current = tunnelManager.getTunnelConfig(tunnel).toWgQuickString()
        val updated = if (dns != null) {
            configWithDns(current, dns)
        } else {
            // Without a custom DNS, an existing DNS line is reset to the fixed default; a config
            // with no DNS line is left unchanged.
            Regex("(?m)^DNS\\s*=.*$").replace(current, "DNS = 9.9.9.9")
        }
        // configWithDns trims trailing whitespace, so both forms are checked; an unchanged config
        // skips the write and the restart.
        if (updated == current.trimEnd() || updated == current) {
            return
        }
        val config = Config.parse(ByteArrayInputStream(updated.toByteArray(Charsets.UTF_8)))
        tunnelManager.setTunnelConfig(tunnel, config)
        // A running tunnel is restarted so the new DNS takes effect.
        if (tunnel.state != Tunnel.State.UP) {
            return
        }
        tunnelManager.setTunnelState(tunnel, Tunnel.State.DOWN)
        delay(500L)
        tunnelManager.setTunnelState(tunnel, Tunnel.State.UP)
    }

    /** Replaces the DNS line, or adds one after the Address line when there is none. */
    fun configWithDns(config: String, dns: String): String {
        // Trimming keeps a trailing blank line from ending up in the result; every DNS line is
        // replaced.
        val trimmed = config.trimEnd()
        if (Regex("(?m)^DNS\\s*=.*$").containsMatchIn(trimmed)) {
            return Regex("(?m)^DNS\\s*=.*$").replace(trimmed, "DNS = $dns")
        }
        return Regex("(?m)^(Address\\s*=.*$)").replace(trimmed, "\$1\nDNS = $dns")
    }

    /**
     * Every key this object uses lives in this one app-private file.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("mirobex_prefs", Context.MODE_PRIVATE)

    fun saveSession(context: Context, accountId: String, token: String) {
        // apply() writes to disk in the background, but the in-memory values can be read at once.
        prefs(context).edit().putString("account_id", accountId).putString("token", token).apply()
    }

    fun clearSession(context: Context) {
        // tunnel_account is kept, so after the next sign-in ensureTunnel can tell whether the
        // tunnel belongs to someone else.
        prefs(context).edit().remove("token").remove("account_id").apply()
    }

    fun token(context: Context): String? =
        prefs(context).getString("token", null)

    fun customDns(context: Context): String? =
        prefs(context).getString("custom_dns", null)?.takeIf { it.isNotBlank() }

    fun setCustomDns(context: Context, dns: String?) {
        // Null or blank input stores null, which SharedPreferences treats as removing the key.
        prefs(context).edit().putString("custom_dns", dns?.trim()?.takeIf { it.isNotBlank() }).apply()
    }

    fun selectedServer(context: Context): String? =
        prefs(context).getString("server_id", null)

    suspend fun captcha(): JSONObject =
        withContext(Dispatchers.IO, CaptchaLambda(null, 0) as suspend CoroutineScope.() -> JSONObject)

    /** TCP connect time to a server in milliseconds, or -1 when it can't be reached. */
    suspend fun pingServer(host: String, port: Int): Long =
        withContext(Dispatchers.IO) { PingLatency(host, port).measure() }

}
