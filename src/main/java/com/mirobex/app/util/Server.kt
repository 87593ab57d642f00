/*
 * Holds one server's id, name, cc, host and port; equality compares all five.
 */
package com.mirobex.app.util

data class Server(val id: String, val name: String, val cc: String, val host: String, val port: Int)
