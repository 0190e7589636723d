/*
 * Keeps one process-wide copy of VPN status, traffic counters, an in-memory log and listener
 * callbacks, and turns status and traffic into React Native WritableMaps. Status changes and log
 * entries reach the registered listeners at once. When a Context is passed, they are also saved to
 * SharedPreferences or a file, so they can be read after the process restarts. The "vpn_status"
 * preferences written here are the ones VpnWatchdogWorker reads.
 */
package com.seldetec.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.io.File

/**
 * Shared in-process VPN state.
 */
object VpnState {
    @Volatile
    var status: String = "disconnected"
        /**
         * Only setStatus and reset change status and lastError, so a change that must reach
         * statusListener has to go through setStatus.
         */
        private set

    @Volatile
    var lastError: String? = null
        private set

    @Volatile
    var lastConfig: String? = null

    // Traffic stats
    @Volatile var uplink: Long = 0
    @Volatile var downlink: Long = 0
    @Volatile var uplinkTotal: Long = 0
    @Volatile var downlinkTotal: Long = 0
    @Volatile var connections: Int = 0

    // Listeners
    var statusListener: ((String, String?) -> Unit)? = null
    var trafficListener: (() -> Unit)? = null
    var survivalListener: ((String) -> Unit)? = null

    /**
     * Fields are updated before statusListener runs, so the listener sees the new values. With a
     * context, the status, the error (null saved as an empty string) and the current time are
     * stored under "vpn_status". apply() writes in the background and failures are ignored.
     */
    fun setStatus(newStatus: String, error: String? = null, context: android.content.Context? = null) {
        status = newStatus
        lastError = error
        statusListener?.invoke(newStatus, error)
        // Persist status
        if (context != null) {
            try {
                context.getSharedPreferences("vpn_status", android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putString("status", newStatus)
                    .putString("error", error ?: "")
                    .putLong("timestamp", System.currentTimeMillis())
                    .apply()
            } catch (_: Exception) {}
        }
    }

    /**
     * Returns what setStatus last saved with a context, or null if nothing was saved or the read
     * fails; after a process restart it can differ from status.
     */
    fun readStatus(context: android.content.Context): String? {
        return try {
            val prefs = context.getSharedPreferences("vpn_status", android.content.Context.MODE_PRIVATE)
            prefs.getString("status", null)
        } catch (_: Exception) { null }
    }

    private val logEntries = java.util.concurrent.CopyOnWriteArrayList<String>()
    private const val MAX_LOGS = 500

    fun addLog(message: String, context: android.content.Context? = null) {
        val timestamp = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
            .format(java.util.Date())
        val entry = "[$timestamp] $message"
        logEntries.add(entry)
        // At 501 entries the oldest one is removed, bringing the list back to 500.
        if (logEntries.size > MAX_LOGS) logEntries.removeAt(0)

        // Persist to disk
        if (context != null) {
            try {
                // Store snapshot of last 50 logs
                val snapshot = if (logEntries.size > 50) {
                    // With 120 entries this takes indexes 70 to 119. Only these are written,
                    // joined by newlines, into "vpn_logs" of "azimut_vpn_service", the preferences
                    // file the watchdog reads its config from.
                    logEntries.subList(logEntries.size - 50, logEntries.size)
                } else {
                    logEntries.toList()
                }
                context.getSharedPreferences("azimut_vpn_service", android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putString("vpn_logs", snapshot.joinToString("\n"))
                    .apply()
            } catch (_: Exception) {}
        }
    }

    fun getLogs(): List<String> = logEntries.toList()

    fun clearLogs() {
        // Only memory is cleared; the saved "vpn_logs" snapshot stays until the next addLog with a
        // context overwrites it.
        logEntries.clear()
    }

    private const val SURVIVAL_LOG_FILE = "vpn_survival.log"

    /**
     * Log survival events — notifies the survival listener, keeps in memory, persists to file.
     */
    fun logSurvival(event: String, context: android.content.Context? = null) {
        // Three timestamps are made: milliseconds for the listener entry, the plain time addLog
        // adds before "[SURVIVAL]", and a full date for the file line.
        val timestamp = java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.getDefault())
            .format(java.util.Date())
        val entry = "[$timestamp] $event"
        survivalListener?.invoke(entry)
        // No context is passed here, so this entry reaches preferences only when a later addLog
        // call passes one.
        addLog("[SURVIVAL] $event")
        // Also persist survival events to file
        if (context != null) {
            try {
                val file = File(context.filesDir, SURVIVAL_LOG_FILE)
                file.appendText("[${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date())}] $event\n")
                // Keep file under 50KB
                if (file.length() > 50_000) {
                    val lines = file.readLines().takeLast(300)
                    file.writeText(lines.joinToString("\n") + "\n")
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Read survival log from disk.
     */
    fun readSurvivalLog(context: android.content.Context): List<String> {
        return try {
            val file = File(context.filesDir, SURVIVAL_LOG_FILE)
            if (file.exists()) file.readLines() else emptyList()
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Clear survival log file.
     */
    fun clearSurvivalLog(context: android.content.Context) {
        try {
            File(context.filesDir, SURVIVAL_LOG_FILE).delete()
        } catch (_: Exception) {}
    }

    fun toStatusMap(): WritableMap {
        val map = Arguments.createMap()
        map.putString("status", status)
        lastError?.let { map.putString("error", it) }
        return map
    }

    fun toTrafficMap(): WritableMap {
        val map = Arguments.createMap()
        // WritableMap has no long setter, so counters go out as doubles, exact up to 2^53.
        map.putDouble("uplink", uplink.toDouble())
        map.putDouble("downlink", downlink.toDouble())
        map.putDouble("uplinkTotal", uplinkTotal.toDouble())
        map.putDouble("downlinkTotal", downlinkTotal.toDouble())
        map.putInt("connections", connections)
        return map
    }

    /**
     * Only fields are reset: statusListener is not called, nothing is saved, and logs and
     * listeners stay.
     */
    fun reset() {
        status = "disconnected"
        lastError = null
        lastConfig = null
        uplink = 0
        downlink = 0
        uplinkTotal = 0
        downlinkTotal = 0
        connections = 0
    }
}
