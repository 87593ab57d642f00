/*
 * Times a TCP connect to host and port in milliseconds, with a 3000 ms timeout; any exception,
 * such as a timeout or refused connection, yields -1.
 */
package com.mirobex.app.util

import java.net.InetSocketAddress
import java.net.Socket

class PingLatency(private val host: String, private val port: Int) {
    suspend fun measure(): Long {
        val start = System.currentTimeMillis()
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 3000)
            }
            System.currentTimeMillis() - start
        } catch (e: Exception) {
            -1L
        }
    }
}
