/*
 * Reads a dump of the system log once on IO when the screen starts, stores the lines in
 * rawLogLines, and shows them through the inner adapter. Each row stays on one line until it is
 * tapped. Export goes through exportLogs with the createDocument launcher; once the user picks a
 * file, LogLinesCollector fills a buffer that is then written to the chosen URI on IO.
 */
package com.mirobex.app.activity

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.collection.CircularArray
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.mirobex.app.R
import com.mirobex.app.util.LogLinesCollector
import com.mirobex.app.util.exportLogs
import com.mirobex.app.util.toggleSingleLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shows the app's log lines from the system log; a tap expands a line, export saves them to a file. */
class LogViewerActivity : AppCompatActivity() {
    /**
     * Filled only by the onCreate coroutine, after which the adapter is told the whole data set
     * changed; the adapter reads positions straight from it.
     */
    val rawLogLines = CircularArray<String>()
    private val adapter = LogEntryAdapter()
    /**
     * A null URI means the picker was cancelled, so nothing is written.
     */
    private val createDocument = registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        uri ?: return@registerForActivityResult
        val text = StringBuilder()
        lifecycleScope.launch {
            LogLinesCollector(this@LogViewerActivity).collect(text)
            // A null stream from openOutputStream throws here through !!, inside this coroutine.
            withContext(Dispatchers.IO) { contentResolver.openOutputStream(uri)!!.use { it.write(text.toString().toByteArray()) } }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.log_viewer_activity)
        supportActionBar?.hide()
        findViewById<RecyclerView>(R.id.logList).apply {
            layoutManager = LinearLayoutManager(this@LogViewerActivity)
            adapter = this@LogViewerActivity.adapter
        }
        findViewById<TextView>(R.id.exportBtn).setOnClickListener { exportLogs(createDocument) }
        lifecycleScope.launch {
            val lines = withContext(Dispatchers.IO) {
                // With -d, logcat dumps the buffers and exits instead of following them, so
                // readLines can end; -b all takes every buffer and threadtime adds the time, pid
                // and thread to each line.
                val process = Runtime.getRuntime().exec(arrayOf("logcat", "-b", "all", "-d", "-v", "threadtime", "*:V"))
                // waitFor runs after the output is fully read, so the process has exited before
                // the lines are used.
                process.inputStream.bufferedReader().readLines().also { process.waitFor() }
            }
            for (line in lines) rawLogLines.addLast(line)
            adapter.notifyDataSetChanged()
        }
    }

    suspend fun saveLogs(launcher: ActivityResultLauncher<String>) {
        // Opens the document picker with this suggested file name.
        launcher.launch("mirobex-log.txt")
    }

    inner class LogEntryAdapter : RecyclerView.Adapter<LogEntryAdapter.ViewHolder>() {
        inner class ViewHolder(val text: MaterialTextView) : RecyclerView.ViewHolder(text) {
            var isSingleLine = true
        }

        override fun getItemCount() = rawLogLines.size()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(MaterialTextView(parent.context).apply {
            setPadding(16, 8, 16, 8)
            // Rows start collapsed; the tap listener switches only the tapped row's view.
            setSingleLine(true)
        }).apply { text.setOnClickListener { toggleSingleLine(text) } }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.text.text = rawLogLines[position]
        }
    }
}
