/*
 * Keeps a rolling text log under one key in private shared preferences. logEvent reads the whole
 * stored text, appends a timestamped line, trims it and writes it back, while getFullLog and
 * clearLogs read or wipe the same store. Storage failures are caught and ignored.
 */
package com.example.ellaria

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("unused")
object AppLogger {
    private const val PREFS_NAME = "slk_custom_logs"
    private const val KEY_LOGS = "full_logs"

    /**
     * A new formatter is built on each call, and only the time of day is kept, so log lines carry
     * no date.
     */
    private fun currentTime(): String {
        return SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
    }

    fun logEvent(context: Context, message: String, type: LogType = LogType.INFO) {
        val emoji = when (type) {
            LogType.SUCCESS -> "✅"
            LogType.INFO -> "🚀"
            LogType.WARNING -> "⚠️"
            LogType.ERROR -> "❌"
            LogType.SWITCH -> "🔄"
            LogType.TRAFFIC -> "📊"
        }
        val logLine = "[${currentTime()}] $emoji $message"

        val current = getFullLog(context)
        // A blank stored log gets no leading newline, so the first entry is not preceded by an
        // empty line.
        var updated = if (current.isNotBlank()) "$current\n$logLine" else logLine

        // Keep only the most recent 200 lines
        val lines = updated.split("\n")
        // For example, 200 stored lines plus the new one give 201, so the oldest line is dropped
        // and 200 remain.
        if (lines.size > 200) {
            updated = lines.takeLast(200).joinToString("\n")
        }

        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_LOGS, updated).apply()
        } catch (_: Exception) {}
    }

    fun getFullLog(context: Context): String {
        return try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LOGS, "") ?: ""
        } catch (_: Exception) { "" }
    }

    fun clearLogs(context: Context) {
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().clear().apply()
        } catch (_: Exception) {}
    }
}
