/*
 * Appends timestamped lines to one log file in the app's private files directory, and one instance
 * is shared process-wide. Before each write the file is deleted once it passes 512 KB, so the size
 * is capped by dropping all earlier entries at once rather than trimming them. readLogs returns an
 * empty string when there is no file, and clearLogs reports whether deletion succeeded.
 */
package com.talrario.android.util

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ErrorLogger @Inject constructor(
    @ApplicationContext private val context: Context
) {

    private val logFile: File by lazy {
        File(context.filesDir, LOG_FILE)
    }

    fun log(type: String, description: String) {
        try {
            if (logFile.exists() && logFile.length() > MAX_SIZE_BYTES) {
                logFile.delete()
            }
            // The one formatter is shared by every caller's thread.
            val timestamp = synchronized(DATE_FMT) { DATE_FMT.format(Date()) }
            val entry = formatEntry(timestamp, type, description)
            // appendText creates the file if it is missing. A failed write loses that entry
            // silently.
            logFile.appendText("$entry\n")
        } catch (e: Exception) {
            // Logger itself should never crash
        }
    }

    @Throws(IOException::class)
    fun readLogs(): String {
        return if (logFile.exists()) logFile.readText() else ""
    }

    fun clearLogs(): Boolean {
        return logFile.delete()
    }

    companion object {
        private const val LOG_FILE = "talrario_errors.log"
        private const val MAX_SIZE_BYTES = 512 * 1024L // 512 KB
        private val DATE_FMT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        /**
         * Type and description are inserted unescaped, so a newline in the description splits one
         * entry across lines.
         */
        fun formatEntry(timestamp: String, type: String, description: String): String =
            "[$timestamp] [$type] $description"
    }
}
