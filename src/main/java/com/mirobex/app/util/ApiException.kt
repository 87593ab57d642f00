/*
 * Exception whose integer code sits alongside the message given at construction.
 */
package com.mirobex.app.util

class ApiException(val code: Int, message: String) : Exception(message)
