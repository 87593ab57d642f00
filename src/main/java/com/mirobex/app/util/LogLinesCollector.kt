/*
 * Appends every raw log line held by the activity to the builder by index, with a newline after
 * each.
 */
package com.mirobex.app.util

import com.mirobex.app.activity.LogViewerActivity

/** Сбор сырых строк лога в StringBuilder. */
class LogLinesCollector(private val activity: LogViewerActivity) {
    suspend fun collect(builder: StringBuilder) {
        val lines = activity.rawLogLines
        @Suppress("KotlinConstantConditions")
        for (i in 0 until lines.size()) {
            builder.append(lines[i]).append('\n')
        }
    }
}
