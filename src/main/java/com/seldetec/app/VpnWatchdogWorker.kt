/*
 * Checks that the VPN service is alive every five minutes, using a chain of one-time WorkManager
 * jobs that each enqueue the next. Each run reads the saved config; without one it ends the chain,
 * otherwise it starts SeldeTecService again when the in-process running flag is false. schedule
 * starts or restarts the chain and cancel removes the pending run.
 */
package com.seldetec.app

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * WorkManager-based watchdog: periodically checks if VPN service is alive.
 * If saved config exists but service is dead → restart.
 */
class VpnWatchdogWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    companion object {
        private const val TAG = "VpnWatchdog"
        private const val PREFS_NAME = "azimut_vpn_service"
        private const val PREF_KEY_CONFIG = "last_config"
        private const val WORK_NAME = "vpn_watchdog_chain"
        private const val INTERVAL_MINUTES = 5L

        /**
         * REPLACE under one unique name keeps at most one pending check; calling schedule again
         * drops the waiting run and restarts the five-minute delay.
         */
        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .build()

            val request = OneTimeWorkRequest.Builder(VpnWatchdogWorker::class.java)
                .setConstraints(constraints)
                .setInitialDelay(INTERVAL_MINUTES, TimeUnit.MINUTES)
                .addTag(WORK_NAME)
                .build()

            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    request
                )
            Log.d(TAG, "Watchdog chain scheduled (next check in ${INTERVAL_MINUTES}min)")
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            Log.d(TAG, "Watchdog chain cancelled")
        }
    }

    override fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastConfig = prefs.getString(PREF_KEY_CONFIG, null)

        // No saved config = user intentionally stopped, stop checking
        if (lastConfig == null) {
            Log.d(TAG, "No saved config — VPN was stopped by user, skipping")
            // Returning without calling schedule ends the chain; checks resume only when schedule
            // is called again.
            return Result.success()
        }

        // Check VPN service state
        val vpnStatus = try {
            // This status only appears in the log line below and does not affect the decision.
            val vpnPrefs = applicationContext.getSharedPreferences("vpn_status", Context.MODE_PRIVATE)
            vpnPrefs.getString("status", null)
        } catch (_: Exception) { null }

        val serviceAlive = SeldeTecService.isRunning

        // The service runs in this process, so its flag decides. The persisted status is only
        // logged: a killed process leaves it at "connected" or "connecting".
        if (!serviceAlive) {
            Log.w(TAG, "VPN service NOT running! Restarting...")
            try {
                val startIntent = Intent(applicationContext, SeldeTecService::class.java).apply {
                    action = "com.seldetec.START"
                    putExtra("config", lastConfig)
                }
                // From Android O on, this start has to use startForegroundService, after which the
                // service must call startForeground promptly.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    applicationContext.startForegroundService(startIntent)
                } else {
                    applicationContext.startService(startIntent)
                }
                Log.d(TAG, "VPN service restart requested")
            } catch (e: Exception) {
                // A failed start is only logged; the run still reschedules, so the restart is
                // tried again five minutes later.
                Log.e(TAG, "Failed to restart VPN service: ${e.message}")
            }
        } else {
            Log.d(TAG, "VPN service is running (status=$vpnStatus, inProcess=${SeldeTecService.isRunning}), scheduling next check")
        }

        // Schedule next check
        schedule(applicationContext)
        return Result.success()
    }
}
