/*
 * Samples device-wide byte counters once a second on the main thread, publishes per-second rates
 * and totals to VpnState, then calls its traffic listener. start records the baseline counters and
 * begins the loop, and stop ends it; both work through the running flag.
 */
package com.seldetec.app

import android.net.TrafficStats
import android.os.Handler
import android.os.Looper

/**
 * Monitors traffic using Android TrafficStats API.
 * Polls every 1 second and computes per-second byte rate.
 */
class TrafficMonitor {

    private val handler = Handler(Looper.getMainLooper())
    private var lastRxBytes = 0L
    private var lastTxBytes = 0L
    private var lastTimestamp = 0L
    private var running = false

    private val pollRunnable = object : Runnable {
        override fun run() {
            // Checked first, so a run already queued when stop was called does nothing and is not
            // rescheduled.
            if (!running) return
            poll()
            handler.postDelayed(this, 1000)
        }
    }

    fun start() {
        if (running) return
        running = true
        lastRxBytes = TrafficStats.getTotalRxBytes()
        lastTxBytes = TrafficStats.getTotalTxBytes()
        lastTimestamp = System.currentTimeMillis()
        handler.post(pollRunnable)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(pollRunnable)
    }

    private fun poll() {
        val now = System.currentTimeMillis()
        // Kept at 1 ms or more so the rate division never divides by zero.
        val elapsed = (now - lastTimestamp).coerceAtLeast(1)

        val rxBytes = TrafficStats.getTotalRxBytes()
        val txBytes = TrafficStats.getTotalTxBytes()

        // For example, 500,000 new bytes over 1,000 ms gives 500,000 bytes per second, and over
        // 2,000 ms gives 250,000.
        val downSpeed = (rxBytes - lastRxBytes) * 1000 / elapsed
        val upSpeed = (txBytes - lastTxBytes) * 1000 / elapsed

        // A negative delta, such as after a counter reset, is clamped to 0.
        VpnState.downlink = downSpeed.coerceAtLeast(0)
        VpnState.uplink = upSpeed.coerceAtLeast(0)
        // Totals are the raw device counters since boot, not bytes counted since start.
        VpnState.downlinkTotal = rxBytes
        VpnState.uplinkTotal = txBytes

        lastRxBytes = rxBytes
        lastTxBytes = txBytes
        lastTimestamp = now

        VpnState.trafficListener?.invoke()
    }
}
