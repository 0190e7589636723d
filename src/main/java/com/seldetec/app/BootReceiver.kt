/*
 * Restarts the VPN service after the device boots, using the config last saved in the
 * azimut_vpn_service preferences. Nothing happens for other broadcasts or when no config was
 * saved; otherwise SeldeTecService receives the start action with the config as an extra.
 */
package com.seldetec.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        // Read saved config from SharedPreferences
        val prefs = context.getSharedPreferences("azimut_vpn_service", Context.MODE_PRIVATE)
        val lastConfig = prefs.getString("last_config", null)

        if (lastConfig == null) {
            Log.d("BootReceiver", "No saved VPN config, skipping auto-start")
            return
        }

        Log.d("BootReceiver", "Boot completed — restarting VPN service")

        try {
            val serviceIntent = Intent(context, SeldeTecService::class.java)
            serviceIntent.action = "com.seldetec.START"
            serviceIntent.putExtra("config", lastConfig)

            // From Android O a service started in the background needs startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        } catch (e: Exception) {
            // A start failure is only logged; the broadcast finishes either way.
            Log.e("BootReceiver", "Failed to restart VPN: ${e.message}")
        }
    }
}
