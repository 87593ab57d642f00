// Stand-in for the MiroBex backend (sign-in, billing, VPN provisioning): a small real HTTP
// server on 127.0.0.1 that keeps its state in plain maps. For tests only.
package com.mirobex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.*
import java.security.SecureRandom
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class BackendServer : AutoCloseable {
    private class Fail(val code: Int, msg: String) : Exception(msg)
    private class Order(val id: String, val account: String, val days: Int, var status: String)
    private class Srv(val id: String, val name: String, val cc: String, val port: Int, val peerKey: String)
    private class Dev(val addr: Int, var key: String)

    private val rnd = SecureRandom()
    private val lo = InetAddress.getLoopbackAddress()
    private val http = HttpServer.create(InetSocketAddress(lo, 0), 0)
    private val listeners = List(2) { ServerSocket(0, 50, lo) }
    private val servers = listOf(
        Srv("ch1", "Zurich", "ch", listeners[0].localPort, key()),
        Srv("de1", "Frankfurt", "de", listeners[1].localPort, key()),
        Srv("nl1", "Amsterdam", "nl", ServerSocket(0, 50, lo).use { it.localPort }, key()), // offline
    )
    private val paidUntil = HashMap<String, Long>()  // account -> end of paid time (ms)
    private val tokens = HashMap<String, String>()   // token -> account
    private val captchas = HashMap<String, Int>()    // captcha id -> odd cell
    private val usedCaptchas = HashSet<String>()
    private val orders = ArrayList<Order>()
    private val devices = HashMap<Pair<String, String>, Dev>()  // (account, device) -> Dev
    private var lastAddr = 1
    private val requested = ArrayList<String?>()
    private val served = ArrayList<String>()
    private var announced: Pair<String, ByteArray>? = null

    val url = "http://127.0.0.1:" + http.address.port

    /** Server ids the config requests asked for (null when absent), and the ids served. */
    val requestedServers: List<String?> get() = synchronized(this) { requested.toList() }
    val servedServers: List<String> get() = synchronized(this) { served.toList() }

    fun start(): BackendServer {
        for (s in listeners) Thread {
            while (!s.isClosed) try { s.accept().close() } catch (e: Exception) { }
        }.apply { isDaemon = true }.start()
        http.createContext("/") { handle(it) }
        http.start()
        System.setProperty("mirobex.api", url)
        return this
    }

    override fun close() {
        http.stop(0)
        listeners.forEach { it.close() }
        if (System.getProperty("mirobex.api") == url) System.clearProperty("mirobex.api")
    }

    @Synchronized fun addAccount(id: String) { paidUntil.getOrPut(id) { 0L } }
    @Synchronized fun accountExists(id: String) = id in paidUntil
    @Synchronized fun tokenValid(token: String) = token in tokens
    @Synchronized fun answerFor(captchaId: String): Int = captchas.getValue(captchaId)
    @Synchronized fun rotateKey(device: String) = devices.filterKeys { it.second == device }.values.forEach { it.key = key() }
    @Synchronized fun announce(version: String, packageBytes: ByteArray) { announced = version to packageBytes }

    /** Marks the account's latest order; "paid" adds its days to the paid time, once. */
    @Synchronized fun markOrder(accountId: String, status: String) {
        val o = orders.last { it.account == accountId }
        if (status == "paid" && o.status != "paid") {
            val from = maxOf(System.currentTimeMillis(), paidUntil[accountId] ?: 0L)
            paidUntil[accountId] = from + o.days * 86_400_000L
        }
        o.status = status
    }

    private fun json(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }

    private fun handle(ex: HttpExchange) {
        var type = "application/json"
        val (code, body) = try {
            val out = synchronized(this) { route(ex) }
            if (out is ByteArray) type = "application/vnd.android.package-archive"
            200 to (out as? ByteArray ?: out.toString().toByteArray())
        } catch (e: Exception) {
            (if (e is Fail) e.code else 500) to json("error" to (e.message ?: "$e")).toString().toByteArray()
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun route(ex: HttpExchange): Any {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }
        val body = try { JSONObject(text) } catch (e: Exception) { throw Fail(400, "bad json") }
        val token = ex.requestHeaders.getFirst("X-Auth-Token") ?: ""
        fun account() = tokens[token] ?: throw Fail(401, "unauthorized")
        return when (ex.requestMethod + " " + ex.requestURI.path) {
            "GET /api/captcha" -> {
                val id = hex(12)
                val odd = rnd.nextInt(9)
                captchas[id] = odd
                json("captcha_id" to id, "image" to "data:image/png;base64," + png(odd))
            }
            "POST /api/signin" -> {
                val cid = body.optString("password")
                val odd = captchas[cid]  // any attempt uses the captcha up
                if (odd == null || !usedCaptchas.add(cid) || body.optInt("cell", -1) != odd) throw Fail(400, "wrong captcha")
                val id = body.optString("account_id")
                if (id !in paidUntil) throw Fail(404, "account not found")
                val t = hex(24)
                tokens[t] = id
                json("id" to id, "token" to t)
            }
            "GET /api/me" -> {
                val id = account()
                val ms = maxOf(0L, paidUntil.getValue(id) - System.currentTimeMillis())
                json("account_id" to id, "time_left_seconds" to (ms + 999) / 1000)
            }
            "GET /api/servers" -> json("servers" to JSONArray(servers.map {
                json("id" to it.id, "name" to it.name, "cc" to it.cc, "host" to "127.0.0.1", "port" to it.port)
            }))
            "GET /api/vpnconfig" -> config(account(), q["device"], q["server"])
            "POST /api/checkout" -> {
                val o = Order(hex(8), account(), body.optInt("days", 0), "pending")
                if (o.days <= 0) throw Fail(400, "days must be positive")
                orders.add(o)
                json("checkout_url" to "$url/pay/${o.id}")
            }
            "GET /api/order-status" -> {
                val acc = account()
                val o = orders.lastOrNull { it.account == acc } ?: throw Fail(404, "no order")
                json("order_id" to o.id, "status" to o.status, "days" to o.days)
            }
            "POST /api/logout" -> { account(); tokens.remove(token); JSONObject() }
            "POST /api/delete" -> {
                val acc = account()
                paidUntil.remove(acc)
                tokens.values.removeAll { it == acc }
                orders.removeAll { it.account == acc }
                devices.keys.removeAll { it.first == acc }
                JSONObject()
            }
            "GET /api/config" -> announced?.let { json("latest_version" to it.first, "download_url" to "$url/api/update") }
                ?: json("latest_version" to "")
            "GET /api/update" -> announced?.second ?: throw Fail(404, "nothing announced")
            else -> throw Fail(404, "not found")
        }
    }

    private fun config(acc: String, device: String?, asked: String?): JSONObject {
        if (device.isNullOrEmpty()) throw Fail(400, "device required")
        requested.add(asked)
        val srv = if (asked == null) servers[0] else servers.find { it.id == asked } ?: throw Fail(404, "server not found")
        served.add(srv.id)
        val d = devices.getOrPut(acc to device) { Dev(++lastAddr, key()) }
        return json("config" to "[Interface]\nPrivateKey = ${d.key}\n" +
            "Address = 10.66.0.${d.addr}/32\nDNS = 9.9.9.9\n\n[Peer]\nPublicKey = ${srv.peerKey}\nAllowedIPs = 0.0.0.0/0\n" +
            "Endpoint = 127.0.0.1:${srv.port}\nPersistentKeepalive = 25\n")
    }

    /** 32 random bytes, clamped as an X25519 private key, in base64. */
    private fun key(): String {
        val b = ByteArray(32).also { rnd.nextBytes(it) }
        b[0] = (b[0].toInt() and 248).toByte()
        b[31] = ((b[31].toInt() and 127) or 64).toByte()
        return Base64.getEncoder().encodeToString(b)
    }

    private fun hex(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** A 300x300 PNG, 3x3 cells of blue discs, except a red square in the odd cell. */
    private fun png(odd: Int): String {
        val img = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 300) for (x in 0 until 300) {
            val isOdd = (y / 100) * 3 + x / 100 == odd
            val dx = Math.abs(x % 100 - 50)
            val dy = Math.abs(y % 100 - 50)
            val inShape = if (isOdd) dx < 30 && dy < 30 else dx * dx + dy * dy < 900
            img.setRGB(x, y, if (!inShape) 0xEEEEEE else if (isOdd) 0xD03030 else 0x3060D0)
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }
}
