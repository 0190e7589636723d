/*
 * Runs the VPN as a foreground VpnService that starts the libbox (sing-box) engine from a JSON
 * config and keeps working to hold it up. An ACTION_START intent saves the config to
 * SharedPreferences and calls startVpn. startVpn takes wake and Wi-Fi locks, registers network and
 * screen-on listeners, arms two alarms and a WorkManager job that send start commands back to this
 * service, starts a 30-second health check, and launches a worker thread that retries the engine
 * start. Any later command without a known action restores the engine from the saved config when
 * isRunning is false; this includes the alarms and a sticky restart by the system. The health
 * check, the listeners and the restart threads all share boxService, isRunning and the traffic and
 * probe counters, and cleanup undoes everything startVpn set up.
 */
package com.seldetec.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.util.Log
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class SeldeTecService : VpnService() {

    /**
     * Constants shared by callers that build intents for this service, plus the process-wide
     * running flag.
     */
    companion object {
        private const val TAG = "SeldeTec"
        /**
         * Appears only in the creation log lines written by onCreate.
         */
        private const val BUILD_VERSION = "v7.2-retry-start+exponential-backoff"
        private const val CHANNEL_ID = "azimut_vpn_channel"
        /**
         * Every startForeground call uses the same ID, so a restart replaces the existing
         * notification rather than adding a second one.
         */
        private const val NOTIFICATION_ID = 1
        /**
         * An ACTION_START intent must carry the JSON config string under EXTRA_CONFIG; without it
         * onStartCommand only sets an error status.
         */
        const val ACTION_START = "com.seldetec.START"
        const val ACTION_STOP = "com.seldetec.STOP"
        const val EXTRA_CONFIG = "config"

        // Persist config for auto-restart after kill
        const val PREFS_NAME = "azimut_vpn_service"
        /**
         * Holds the whole JSON config. startVpn writes it, only ACTION_STOP removes it, and
         * auto-restart, the health-check reconnects and the TCP probe all read it back.
         */
        const val PREF_KEY_CONFIG = "last_config"

        // Watchdog interval for oscillating network
        private const val WATCHDOG_INTERVAL_MS = 60_000L // 60 seconds

        // Backup alarm interval and its PendingIntent request code
        private const val BACKUP_ALARM_INTERVAL_MS = 90_000L // 90 seconds
        /**
         * The main watchdog uses request code 0 and no action, and the backup alarm uses this code
         * and its own action, so the two PendingIntents stay distinct and can be replaced or
         * cancelled separately.
         */
        private const val BACKUP_ALARM_REQUEST_CODE = 999

        /**
         * Used as both the initial delay and the period of the health check, so the first tick
         * comes 30 s after startVpn and one follows every 30 s after that.
         */
        private const val HEALTH_CHECK_INTERVAL_SEC = 30L

        /**
         * Volatile because the main thread, the worker, the reconnect threads and the health-check
         * thread all read or write it. The private setter keeps every write inside this class.
         */
        @Volatile
        var isRunning = false
            private set
    }

    /**
     * The current engine instance. It is null before the first attempt and after cleanup, and the
     * reconnect threads swap in a new one without going through startVpn.
     */
    private var boxService: BoxService? = null
    /**
     * Handed to Libbox.newService. cleanup closes it after the engine, and each reconnect closes it
     * and replaces it with a fresh instance.
     */
    private var platformInterface: AndroidPlatformInterface? = null
    /**
     * The thread running the retry loop. cleanup interrupts it and clears this reference.
     */
    private var workerThread: Thread? = null
    /**
     * Counts cleanups. The worker and each health-check rebuild keep the count they began under;
     * once it has moved on, a stop or a new start has ended their session.
     */
    @Volatile
    private var cleanups = 0
    /**
     * Acquired without a timeout in startVpn and held until cleanup releases it.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * A single thread runs the screen-on, network-change and stale-tunnel resets one at a time, in
     * the order they were queued. It is null outside a session, so listener events after cleanup
     * queue nothing.
     */
    private var networkResetExecutor: ExecutorService? = null
    /**
     * Recreated by every startHealthCheck and shut down by stopHealthCheck.
     */
    private var healthCheckExecutor: ScheduledExecutorService? = null
    /**
     * Started again on every engine start or reconnect and stopped in cleanup.
     */
    private val trafficMonitor = TrafficMonitor()

    // Health check: consecutive failed TCP probes counter
    private var consecutiveFailedProbes: Int = 0

    // Counter for health check ticks (used to throttle TCP probe)
    private var healthCheckCounter: Long = 0

    // Screen state: reset network when user taps the screen (wake from Doze)
    private val screenReceiver = object : BroadcastReceiver() {
        // Runs on the main thread. It wakes the engine at once, queues a network reset one second
        // later, and then pushes both alarms forward. It is registered only between startVpn and
        // cleanup.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_SCREEN_ON) {
                Log.d(TAG, "Screen ON → wake() + resetNetwork()")
                VpnState.logSurvival("\uD83D\uDCFA Screen ON \u2192 wake() + resetNetwork()", this@SeldeTecService)
                // Immediately wake sing-box from Doze
                try {
                    // Any failure here is swallowed so that the reset and the alarm rescheduling
                    // below still happen.
                    boxService?.wake()
                } catch (_: Exception) {}
                // Then reset network connections
                networkResetExecutor?.execute {
                    try {
                        // The delay blocks the one reset thread, so a network-change reset queued
                        // behind this one also waits its turn.
                        Thread.sleep(1000)
                        boxService?.resetNetwork()
                        VpnState.logSurvival("\u2705 resetNetwork() after Screen ON", this@SeldeTecService)
                    } catch (e: Exception) {
                        VpnState.logSurvival("\u274C resetNetwork() after Screen ON failed: ${e.message}", this@SeldeTecService)
                    }
                }
                // Re-schedule watchdog
                scheduleWatchdog()
                scheduleBackupAlarm()
            }
        }
    }

    // Traffic-based stale tunnel detection
    private var lastTrafficTime: Long = System.currentTimeMillis()

    /**
     * Runs once per service instance. The channel must exist before startForeground posts a
     * notification on Android O and later.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        Log.e(TAG, "=== Service CREATED | $BUILD_VERSION | pid=${Process.myPid()} | manufacturer=${Build.MANUFACTURER} | SDK=${Build.VERSION.SDK_INT} ===")
        VpnState.logSurvival("\uD83D\uDFE2 Service CREATED | $BUILD_VERSION | manufacturer=${Build.MANUFACTURER} | SDK=${Build.VERSION.SDK_INT} | pid=${Process.myPid()}", this)

        // Check battery optimization status
        checkBatteryOptimization()
    }

    /**
     * If the app is not exempt, it first opens the per-app exemption request. If that activity
     * cannot start, it falls back to the general battery-optimization settings list. Because
     * onCreate calls it, a non-exempt app prompts every time the service is created.
     */
    private fun checkBatteryOptimization() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            val exempt = pm.isIgnoringBatteryOptimizations(packageName)
            VpnState.logSurvival("\uD83D\uDD0B Battery optimization: isIgnoring=$exempt | manufacturer=${Build.MANUFACTURER}", this)
            if (!exempt) {
                Log.w(TAG, "NOT exempt from battery optimization — VPN may be killed!")
                VpnState.logSurvival("\u26A0\uFE0F NOT exempt from battery optimization! Requesting...", this)
                try {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // service context, which has no task of its own.
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        data = Uri.parse("package:$packageName")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent)
                    Log.d(TAG, "Battery optimization exemption request sent")
                } catch (e: Exception) {
                    Log.w(TAG, "Cannot request battery exemption directly: ${e.message}")
                    try {
                        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(intent)
                        Log.d(TAG, "Opened battery optimization settings")
                    } catch (e2: Exception) {
                        Log.w(TAG, "Cannot open battery settings: ${e2.message}")
                    }
                }
            } else {
                Log.d(TAG, "Already exempt from battery optimization ✓")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Battery optimization check failed: ${e.message}")
            VpnState.logSurvival("\u26A0\uFE0F Battery check failed: ${e.message}", this)
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after a kill and call this again with a
     * null intent, which lands in the else branch below. START_NOT_STICKY is returned after a stop
     * and when nothing can be restored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e(TAG, "onStartCommand action=${intent?.action} flags=$flags startId=$startId pid=${Process.myPid()}")
        VpnState.logSurvival("\uD83D\uDCE8 onStartCommand action=${intent?.action} pid=${Process.myPid()}", this)

        when (intent?.action) {
            ACTION_START -> {
                val config = intent?.getStringExtra(EXTRA_CONFIG)
                if (config != null) {
                    // If VPN is already running with the same config,
                    // treat as no-op instead of tearing down and rebuilding.
                    // Different config → proceed with full restart.
                    val saved = getSavedConfig()
                    // Compares the whole config strings. For example, a second start with an
                    // identical string while running only pushes the alarms forward, but a string
                    // that differs by one character goes to startVpn, which stops the running
                    // session first.
                    if (isRunning && config == saved) {
                        Log.d(TAG, "ACTION_START: already running with same config, skipping")
                        scheduleWatchdog()
                        scheduleBackupAlarm()
                        return START_STICKY
                    }
                    startVpn(config)
                } else {
                    // A start without a config still falls through to START_STICKY below.
                    VpnState.setStatus("error", "No config provided", this)
                }
                return START_STICKY
            }
            ACTION_STOP -> {
                // The config is cleared before stopping, so a later alarm or sticky restart finds
                // nothing saved and does not bring the VPN back.
                clearSavedConfig()
                stopVpn()
                return START_NOT_STICKY
            }
            else -> {
                // Null or other action = system restarted us or watchdog alarm fired
                // Restore VPN from saved config if available
                val savedConfig = getSavedConfig()
                // There are three outcomes here. A saved config while stopped restores the VPN. No
                // saved config gives up with START_NOT_STICKY. A saved config while already
                // running does nothing and stays sticky. The backup alarm's "BACKUP_WATCHDOG"
                // action and the main alarm's action-less intent both end up in this branch.
                if (savedConfig != null && !isRunning) {
                    Log.e(TAG, "=== AUTO-RESTART: restoring VPN from saved config ===")
                    VpnState.logSurvival("\uD83D\uDD04 AUTO-RESTART: restoring VPN from saved config", this)
                    startVpn(savedConfig)
                    return START_STICKY
                } else if (savedConfig == null) {
                    Log.e(TAG, "=== AUTO-RESTART: no saved config, stopping ===")
                    VpnState.logSurvival("\u274C AUTO-RESTART: no saved config", this)
                } else {
                    Log.d(TAG, "AUTO-RESTART: already running, skipping")
                    return START_STICKY
                }
            }
        }
        // Reached only when the else branch found no saved config.
        return START_NOT_STICKY
    }

    /**
     * Returns null both when nothing is stored and when reading throws, and every caller treats
     * null as "nothing to restore".
     */
    private fun getSavedConfig(): String? {
        return try {
            val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.getString(PREF_KEY_CONFIG, null)
        } catch (e: Exception) { null }
    }

    private fun saveConfig(config: String) {
        try {
            val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // apply() updates the in-memory preferences at once and writes to disk later, so a
            // getSavedConfig call right after this already sees the new value.
            prefs.edit().putString(PREF_KEY_CONFIG, config).apply()
            Log.d(TAG, "Config saved to SharedPreferences")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save config: ${e.message}")
        }
    }

    private fun clearSavedConfig() {
        try {
            val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().remove(PREF_KEY_CONFIG).apply()
            Log.d(TAG, "Saved config cleared")
        } catch (e: Exception) {}
    }

    /**
     * The order matters. It saves the config, enters the foreground, takes the locks, registers
     * the listeners, arms the alarms and the health check, and only then starts the engine on a
     * background thread, so the calling thread never blocks on the engine.
     */
    private fun startVpn(config: String) {
        // A running session is fully torn down first, including its alarms and WorkManager job,
        // and those are scheduled again further down.
        if (isRunning) {
            stopVpn()
        }

        VpnState.setStatus("connecting", context = this)
        VpnState.addLog("Starting VPN...")

        // Save config for auto-restart
        VpnState.lastConfig = config
        // Saved before anything can fail, so the alarms and sticky restarts can still restore this
        // config even if a later step aborts.
        saveConfig(config)
        VpnState.logSurvival("\uD83D\uDE80 startVpn() called | config saved | pid=${Process.myPid()}", this)

        // Start as foreground service FIRST
        try {
            // From API 34 a foreground service type must be passed, and this code uses the
            // special-use type there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, buildNotification("Активирован Azimut VPN"), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(NOTIFICATION_ID, buildNotification("Активирован Azimut VPN"))
            }
            Log.d(TAG, "startForeground OK")
            VpnState.logSurvival("\uD83D\uDD14 Foreground service started", this)
        } catch (e: Exception) {
            Log.e(TAG, "startForeground failed: ${e.message}", e)
            VpnState.setStatus("error", "Foreground service error: ${e.message}", context = this)
            // If the service cannot enter the foreground, nothing else is set up and isRunning
            // stays false. The config saved above remains, so a later watchdog command can try
            // again.
            return
        }

        // Acquire WakeLock to prevent CPU from sleeping
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // A partial wake lock keeps the CPU running while the screen is off. No timeout is
            // given, so only cleanup ends it.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "seldetec:vpn")
            wakeLock?.acquire()
            Log.d(TAG, "WakeLock acquired: isHeld=${wakeLock?.isHeld}")
            VpnState.logSurvival("\uD83D\uDD12 WakeLock acquired: isHeld=${wakeLock?.isHeld}", this)
        } catch (e: Exception) {
            Log.e(TAG, "WakeLock FAILED: ${e.message}", e)
            VpnState.logSurvival("\u26A0\uFE0F WakeLock FAILED: ${e.message}", this)
        }

        // Acquire WifiLock (HIGH_PERF) to prevent WiFi from suspending during Doze
        try {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // WIFI_MODE_FULL_HIGH_PERF asks the system to keep the Wi-Fi radio fully active rather
            // than letting it drop into power-saving.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "seldetec:wifi")
            wifiLock?.acquire()
            Log.d(TAG, "WifiLock acquired: isHeld=${wifiLock?.isHeld}")
            VpnState.logSurvival("\uD83D\uDCF6 WifiLock acquired: isHeld=${wifiLock?.isHeld}", this)
        } catch (e: Exception) {
            Log.e(TAG, "WifiLock FAILED: ${e.message}", e)
            VpnState.logSurvival("\u26A0\uFE0F WifiLock FAILED: ${e.message}", this)
        }

        // Register NetworkCallback to reset network when connectivity changes
        try {
            // The executor is created before the callback is registered because registration can
            // call onAvailable right away for networks that are already up.
            networkResetExecutor = Executors.newSingleThreadExecutor()
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            val callback = object : ConnectivityManager.NetworkCallback() {
                // Called once for each network that matches the request, so several resets may be
                // queued in a row, and they run one after another on the single thread.
                override fun onAvailable(network: Network) {
                    VpnState.logSurvival("\uD83D\uDCF6 Network AVAILABLE \u2192 scheduling resetNetwork()", this@SeldeTecService)
                    Log.d(TAG, "NetworkCallback: onAvailable → resetNetwork scheduled")
                    // Delay resetNetwork 1.5s to let the network settle
                    networkResetExecutor?.execute {
                        try {
                            // The engine is reset 1.5 s after the network appears. A successful
                            // reset also clears the TCP probe failure streak, so the health check
                            // starts counting from zero again.
                            Thread.sleep(1500)
                            boxService?.resetNetwork()
                            Log.d(TAG, "resetNetwork() OK after network change")
                            VpnState.logSurvival("\u2705 resetNetwork() OK after network change", this@SeldeTecService)
                            // Reset consecutive TCP probe failures after successful reset
                            consecutiveFailedProbes = 0
                        } catch (e: Exception) {
                            Log.e(TAG, "resetNetwork() failed: ${e.message}")
                            VpnState.logSurvival("\u274C resetNetwork() failed: ${e.message}", this@SeldeTecService)
                        }
                    }
                }

                // Loss only produces a log entry; all recovery is left to the next onAvailable
                // call or to the health check.
                override fun onLost(network: Network) {
                    Log.d(TAG, "NetworkCallback: onLost")
                    VpnState.logSurvival("\uD83D\uDCF5 Network LOST", this@SeldeTecService)
                }
            }
            networkCallback = callback
            cm.registerNetworkCallback(request, callback)
            Log.d(TAG, "NetworkCallback registered")
            VpnState.logSurvival("\uD83C\uDF10 NetworkCallback registered", this)
        } catch (e: Exception) {
            Log.e(TAG, "NetworkCallback FAILED: ${e.message}", e)
            VpnState.logSurvival("\u26A0\uFE0F NetworkCallback FAILED: ${e.message}", this)
        }

        // Register Screen ON receiver
        try {
            // startVpn always calls stopVpn before reaching this point again, and that unregisters
            // the receiver, so it is never registered twice.
            registerReceiver(screenReceiver, IntentFilter(Intent.ACTION_SCREEN_ON))
            Log.d(TAG, "Screen receiver registered")
            VpnState.logSurvival("\uD83D\uDCFA Screen receiver registered", this)
        } catch (e: Exception) {
            Log.e(TAG, "Screen receiver FAILED: ${e.message}")
        }

        // Schedule watchdog alarms (restart the service if it gets killed)
        scheduleWatchdog()
        // Both alarms are one-shot, so they are armed again here and from the screen-on,
        // memory-pressure, task-removed and duplicate-start paths.
        scheduleBackupAlarm()

        // Schedule WorkManager watchdog
        VpnWatchdogWorker.schedule(this)
        // VpnWatchdogWorker.cancel in stopVpn removes this job again.
        VpnState.logSurvival("\uD83D\uDEE1\uFE0F WorkManager watchdog scheduled", this)

        // Start health check (every 30s) — detects dead sing-box, stale tunnel, unreachable server
        startHealthCheck()

        // Everything inside this thread runs after startVpn has returned. Any failure ends in the
        // outer catch, which sets an error status and runs cleanup unless its session has ended.
        val session = cleanups
        workerThread = Thread {
            val startTime = System.currentTimeMillis()
            try {
                val filesDir = filesDir.absolutePath
                val cacheDir = cacheDir.absolutePath

                // Setup Libbox
                try {
                    // Setup errors are swallowed so that the start attempts below still run.
                    Libbox.setup(filesDir, filesDir, cacheDir, true)
                } catch (e: Exception) {
                    // Ignore
                }

                // Create platform interface
                val api = AndroidPlatformInterface(this)
                // One platform interface is created for this worker and reused by all of its start
                // attempts.
                platformInterface = api

                // ── RETRY LOGIC ──
                // If a start attempt fails, retry up to MAX_ATTEMPTS times
                // with exponential backoff (1s, 2s, 4s). After exhausting
                // retries, set status=error.
                val MAX_ATTEMPTS = 3
                // How the retries play out: attempt 1 fails and the loop waits BACKOFF_MS[0] =
                // 1000 ms; attempt 2 fails and it waits 2000 ms; when attempt 3 fails, attempt <
                // MAX_ATTEMPTS is false, so there is no wait and the loop ends. At most 3000 ms of
                // backoff is spent before the error is thrown.
                val BACKOFF_MS = longArrayOf(1000L, 2000L, 4000L)
                var startedOk = false
                var attemptError: Exception? = null
                for (attempt in 1..MAX_ATTEMPTS) {
                    try {
                        Log.d(TAG, "[VPN] Start attempt $attempt/$MAX_ATTEMPTS...")
                        VpnState.addLog("[VPN] Start attempt $attempt/$MAX_ATTEMPTS...", this)
                        VpnState.logSurvival("[VPN] Start attempt $attempt/$MAX_ATTEMPTS...", this)

                        // DIAGNOSTIC
                        try {
                            // Parses the config again on every attempt only to log the vless and
                            // selector outbounds and route.final. A parse error is logged and
                            // never stops the start.
                            val diagJson = org.json.JSONObject(config)
                            val outbounds = diagJson.optJSONArray("outbounds")
                            if (outbounds != null) {
                                for (i in 0 until outbounds.length()) {
                                    val ob = outbounds.getJSONObject(i)
                                    val tag = ob.optString("tag", "?")
                                    val type = ob.optString("type", "?")
                                    if (type == "vless") {
                                        val tls = ob.optJSONObject("tls")
                                        val realityObj = tls?.optJSONObject("reality")
                                        val sni = tls?.optString("server_name", "")
                                        val pubKey = realityObj?.optString("public_key", "")
                                        val shortId = realityObj?.optString("short_id", "")
                                        val flow = ob.optString("flow", "")
                                        val server = ob.optString("server", "")
                                        val port = ob.optInt("server_port", 0)
                                        Log.e(TAG, "═══ DIAGNOSTIC [$tag] ═══")
                                        Log.e(TAG, "  server: $server:$port")
                                        Log.e(TAG, "  sni: $sni")
                                        // Only the first 16 characters of the public key are
                                        // logged.
                                        Log.e(TAG, "  public_key: ${pubKey?.take(16)}...")
                                        Log.e(TAG, "  short_id: '$shortId'")
                                        Log.e(TAG, "  flow: '$flow'")
                                        Log.e(TAG, "  reality_enabled: ${realityObj?.optBoolean("enabled")}")
                                        val fp = tls?.optJSONObject("utls")?.optString("fingerprint")
                                        Log.e(TAG, "  fingerprint: $fp")
                                        VpnState.logSurvival("═══ DIAGNOSTIC [$tag] server=$server:$port sni=$sni pubKey=${pubKey?.take(16)}... shortId='$shortId' flow='$flow'", this)
                                    } else if (type == "selector") {
                                        val memberOutbounds = ob.optJSONArray("outbounds")
                                        val default = ob.optString("default", "")
                                        Log.e(TAG, "═══ DIAGNOSTIC [selector/$tag] ═══")
                                        Log.e(TAG, "  outbounds: $memberOutbounds")
                                        Log.e(TAG, "  default: $default")
                                    }
                                }
                            }
                            val route = diagJson.optJSONObject("route")
                            val finalTag = route?.optString("final")
                            Log.e(TAG, "═══ DIAGNOSTIC route.final: $finalTag ═══")
                        } catch (e: Exception) {
                            Log.e(TAG, "DIAGNOSTIC parse failed: ${e.message}")
                        }

                        // Start sing-box
                        val engine = Libbox.newService(config, api)
                        boxService = engine

                        // Start traffic monitor after service is created
                        trafficMonitor.start()

                        // If newService or start throws, the catch records the error and closes
                        // the failed instance; trafficMonitor.start has run again on each attempt.
                        boxService?.start()
                        if (closeIfStopped(session, engine, api)) return@Thread
                        Log.d(TAG, "[VPN] sing-box started on attempt $attempt")
                        VpnState.logSurvival("✅ sing-box started on attempt $attempt", this)
                        startedOk = true
                        break
                    } catch (e: Exception) {
                        attemptError = e
                        // A stop or a new start has ended this session: no retry.
                        if (session != cleanups) return@Thread
                        try { boxService?.close() } catch (_: Exception) {}
                        boxService = null
                        Log.e(TAG, "[VPN] Start attempt $attempt/$MAX_ATTEMPTS failed: ${e.message}")
                        VpnState.logSurvival("❌ [VPN] Start attempt $attempt/$MAX_ATTEMPTS failed: ${e.message}", this)
                        VpnState.addLog("[VPN] Start attempt $attempt/$MAX_ATTEMPTS failed: ${e.message}", this)
                        // Only the first two failures wait; the array index is attempt - 1, so it
                        // stays within the array.
                        if (attempt < MAX_ATTEMPTS) {
                            val backoff = BACKOFF_MS[attempt - 1]
                            Log.d(TAG, "[VPN] Waiting ${backoff}ms before next attempt...")
                            VpnState.addLog("[VPN] Waiting ${backoff}ms before next attempt...", this)
                            Thread.sleep(backoff)
                        }
                    }
                }
                if (!startedOk) {
                    // Rethrows the last attempt's exception. The fallback message is used only if
                    // no exception was ever recorded.
                    throw attemptError
                        ?: Exception("Failed to start sing-box after $MAX_ATTEMPTS attempts")
                }

                // Wait for tunnel to come up (1.5s)
                Log.d(TAG, "[VPN] Waiting 1.5s for tunnel establishment...")
                VpnState.addLog("[VPN] Waiting 1.5s for tunnel establishment...", this)
                // A fixed pause: nothing is checked before the tunnel is reported as established.
                Thread.sleep(1500)

                // The elapsed time covers setup, every attempt, the backoff waits and the 1.5 s
                // pause. For example, one failure followed by a success reports at least 1000 +
                // 1500 = 2500 ms.
                val elapsed = System.currentTimeMillis() - startTime
                Log.d(TAG, "[VPN] Tunnel established in ${elapsed}ms (attempts used: see above)")
                VpnState.logSurvival("🔗 Tunnel established in ${elapsed}ms", this)
                VpnState.addLog("[VPN] Tunnel established in ${elapsed}ms", this)

            } catch (e: Exception) {
                // Interrupted by the cleanup of a stop or a new start: that session is not this
                // worker's to end.
                if (session != cleanups) return@Thread
                val elapsed = System.currentTimeMillis() - startTime
                Log.e(TAG, "VPN error after ${elapsed}ms: ${e.message}", e)
                VpnState.logSurvival("❌ sing-box error after ${elapsed}ms: ${e.message}", this)
                VpnState.addLog("[VPN] All start attempts failed after ${elapsed}ms: ${e.message}", this)
                // After the error status is set, cleanup clears isRunning, so a later watchdog
                // alarm that finds a saved config will call startVpn again.
                VpnState.setStatus("error", "VPN start failed after 3 attempts: ${e.message}", context = this)
                cleanup()
            }
        }.apply {
            // As a daemon thread it does not keep the process alive on its own.
            name = "sing-box-worker"
            isDaemon = true
            start()
        }

        // The flag is set as soon as the worker is launched, before the engine has started.
        // onStartCommand and the health check read this flag.
        isRunning = true
        // The stale-tunnel timer starts from this moment, so the first reset cannot happen until
        // 300 s later.
        lastTrafficTime = System.currentTimeMillis()
    }

    /**
     * Leaves the saved config in place, so after onRevoke or onDestroy a sticky restart can still
     * restore it. Only ACTION_STOP clears the config.
     */
    private fun stopVpn() {
        Log.d(TAG, "Stopping VPN...")
        VpnState.logSurvival("\uD83D\uDED1 stopVpn() called", this)
        VpnState.setStatus("disconnected", context = this)

        // Cancel WorkManager watchdog
        VpnWatchdogWorker.cancel(this)

        cleanup()
    }

    // Watchdog: schedule setAlarmClock in 60s to restart the service if needed
    private fun scheduleWatchdog() {
        // Sends an action-less start command to this service 60 s from now. Setting an alarm with
        // an equal PendingIntent replaces the earlier one, so repeated calls push the deadline
        // forward instead of piling up alarms.
        try {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(this, SeldeTecService::class.java)
            val pendingIntent = PendingIntent.getService(
                this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // setAlarmClock: treated by the system as a user-visible alarm
            val showIntent = PendingIntent.getActivity(
                this, 0,
                packageManager.getLaunchIntentForPackage(packageName),
                PendingIntent.FLAG_IMMUTABLE
            )
            // The alarm-clock form needs a show intent. Here it is the app's launch intent, used
            // when the user opens the alarm's details.
            val alarmClock = AlarmManager.AlarmClockInfo(
                System.currentTimeMillis() + WATCHDOG_INTERVAL_MS,
                showIntent
            )
            alarmManager.setAlarmClock(alarmClock, pendingIntent)
            Log.d(TAG, "Watchdog setAlarmClock scheduled in ${WATCHDOG_INTERVAL_MS / 1000}s")
        } catch (e: Exception) {
            Log.e(TAG, "Watchdog schedule failed: ${e.message}")
            VpnState.logSurvival("\u26A0\uFE0F Watchdog schedule failed: ${e.message}", this)
        }
    }

    // Backup alarm: uses setExactAndAllowWhileIdle
    private fun scheduleBackupAlarm() {
        // A second, independent timer 90 s out that can fire even in Doze. It fires once and must
        // be armed again, and its "BACKUP_WATCHDOG" action reaches the else branch of
        // onStartCommand.
        try {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(this, SeldeTecService::class.java).apply {
                action = "BACKUP_WATCHDOG"
            }
            val pendingIntent = PendingIntent.getService(
                this, BACKUP_ALARM_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + BACKUP_ALARM_INTERVAL_MS,
                pendingIntent
            )
            Log.d(TAG, "Backup alarm scheduled in ${BACKUP_ALARM_INTERVAL_MS / 1000}s")
        } catch (e: Exception) {
            Log.w(TAG, "Backup alarm failed: ${e.message}")
        }
    }

    /**
     * Builds PendingIntents that match the two alarms (same component, action and request code),
     * which is what lets AlarmManager.cancel find and remove them. Failures are ignored.
     */
    private fun cancelWatchdog() {
        try {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(this, SeldeTecService::class.java)
            val pendingIntent = PendingIntent.getService(
                this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.cancel(pendingIntent)
            // Also cancel backup alarm
            val backupIntent = Intent(this, SeldeTecService::class.java).apply {
                action = "BACKUP_WATCHDOG"
            }
            val backupPending = PendingIntent.getService(
                this, BACKUP_ALARM_REQUEST_CODE, backupIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.cancel(backupPending)
        } catch (e: Exception) {
            // Non-critical
        }
    }

    // Health check: every 30s, verify sing-box is alive, the tunnel carries traffic and the server is reachable
    private fun startHealthCheck() {
        // Shuts down any earlier schedule first, so two tick loops never run together.
        stopHealthCheck()
        healthCheckExecutor = Executors.newSingleThreadScheduledExecutor()
        // The whole tick is wrapped in try/catch because an exception escaping a
        // scheduleAtFixedRate task would stop all later runs.
        healthCheckExecutor?.scheduleAtFixedRate({
            try {
                // "alive" only means an engine reference exists; the engine itself is not queried.
                val alive = boxService != null
                val running = isRunning
                val wakeLockHeld = wakeLock?.isHeld == true
                val wifiLockHeld = wifiLock?.isHeld == true
                val pid = Process.myPid()
                val session = cleanups

                // Log every tick (survival diagnostics)
                VpnState.logSurvival("[HEALTH] alive=$alive | running=$running | wakelock=$wakeLockHeld | wifilock=$wifiLockHeld | pid=$pid", this)

                // Re-schedule the one-shot 60 s watchdog on every tick, so it fires only once the
                // ticks have stopped
                scheduleWatchdog()

                // Incremented before the probe check, so the first probe runs on tick 4, about 120
                // s after start, and then every fourth tick.
                healthCheckCounter++

                if (alive && running) {
                    // sing-box is alive → VPN is connected
                    if (VpnState.status != "connected") {
                        // Rewrites the status to connected on any tick where it differs, including
                        // right after an error status set elsewhere.
                        VpnState.setStatus("connected", context = this)
                    }

                    // Traffic-based stale tunnel detection
                    val currentDownlink = VpnState.downlink
                    val currentUplink = VpnState.uplink

                    // Any nonzero uplink or downlink reading at tick time counts as traffic and
                    // restarts the stale window.
                    if (currentDownlink > 0 || currentUplink > 0) {
                        lastTrafficTime = System.currentTimeMillis()
                    } else {
                        // No traffic — check if tunnel is stale
                        val staleSeconds = (System.currentTimeMillis() - lastTrafficTime) / 1000
                        // Every tick inside the 300–599 s window queues another reset, so a silent
                        // tunnel gets about ten resets 30 s apart before the restart branch is
                        // reached.
                        if (staleSeconds >= 300L && staleSeconds < 600L) {
                            // 5 min without traffic: reset network
                            VpnState.logSurvival("\u26A0\uFE0F Stale tunnel: ${staleSeconds}s no traffic \u2192 resetNetwork()", this)
                            networkResetExecutor?.execute {
                                try {
                                    boxService?.resetNetwork()
                                    VpnState.logSurvival("\u2705 resetNetwork() for stale tunnel", this@SeldeTecService)
                                } catch (_: Exception) {}
                            }
                        } else if (staleSeconds >= 600L) {
                            // 10 min without traffic: full restart
                            Log.e(TAG, "Health check: stale tunnel ${staleSeconds}s → full restart")
                            VpnState.logSurvival("\uD83D\uDC80 Stale tunnel ${staleSeconds}s \u2192 full restart", this)
                            // The timer is reset before the rebuild, so a second full restart
                            // needs another 600 s of silence.
                            lastTrafficTime = System.currentTimeMillis() // reset timer
                            val config = getSavedConfig()
                            if (config != null) {
                                // This rebuild runs outside the health thread. It closes the old
                                // engine and platform interface and creates new ones, while
                                // the listeners, locks and alarms from startVpn stay as they are.
                                Thread {
                                    try { boxService?.close() } catch (_: Exception) {}
                                    platformInterface?.close()
                                    try {
                                        val pi = AndroidPlatformInterface(this)
                                        platformInterface = pi
                                        val svc = Libbox.newService(config, pi)
                                        boxService = svc
                                        trafficMonitor.start()
                                        svc.start()
                                        if (closeIfStopped(session, svc, pi)) return@Thread
                                        VpnState.logSurvival("\u2705 RECONNECT: stale tunnel restart OK", this)
                                    } catch (e: Exception) {
                                        VpnState.logSurvival("\u274C RECONNECT: stale tunnel restart FAILED: ${e.message}", this)
                                    }
                                }.apply { name = "stale-tunnel-restart" }.start()
                            }
                        }
                        // Below 300s: keep waiting (could be idle user)
                    }

                    // TCP probe to VPN server (every 4th tick = every 2 min)
                    // Counts consecutive failures; resets counter on success
                    if (alive && running && healthCheckCounter % 4 == 0L) {
                        val tcpOk = tcpProbeVpnServer()
                        if (tcpOk) {
                            consecutiveFailedProbes = 0
                        } else {
                            consecutiveFailedProbes++
                            VpnState.logSurvival("\u26A0\uFE0F TCP probe FAILED ($consecutiveFailedProbes/3)", this)
                        }
                        // For example, failures on ticks 4, 8 and 12 reach 3 on tick 12, about 6
                        // minutes after the first failure, and trigger a restart. A single success
                        // anywhere in between resets the count.
                        if (consecutiveFailedProbes >= 3) {
                            Log.e(TAG, "Health check: TCP probe failed 3x → full restart")
                            VpnState.logSurvival("\uD83D\uDC80 TCP probe failed 3x \u2192 scheduling full restart", this)
                            // Cleared before the rebuild thread starts, so the next restart needs
                            // three fresh failures.
                            consecutiveFailedProbes = 0
                            val config = getSavedConfig()
                            if (config != null) {
                                Thread {
                                    try { boxService?.close() } catch (_: Exception) {}
                                    platformInterface?.close()
                                    try {
                                        val pi = AndroidPlatformInterface(this)
                                        platformInterface = pi
                                        val svc = Libbox.newService(config, pi)
                                        boxService = svc
                                        trafficMonitor.start()
                                        svc.start()
                                        if (closeIfStopped(session, svc, pi)) return@Thread
                                        Log.e(TAG, "Health check: sing-box restarted after TCP probe failure")
                                        VpnState.logSurvival("\u2705 RECONNECT after TCP probe: sing-box restarted", this)
                                    } catch (e: Exception) {
                                        Log.e(TAG, "Health check: restart after TCP probe failed: ${e.message}")
                                        VpnState.logSurvival("\u274C RECONNECT after TCP probe FAILED: ${e.message}", this)
                                    }
                                }.apply { name = "tcp-probe-reconnect" }.start()
                            }
                        }
                    }
                } else {
                    // Reached when the engine reference is null or isRunning is false. Every tick
                    // in that state starts another rebuild thread, as long as a config is saved.
                    Log.e(TAG, "Health check: sing-box NOT alive! service=$alive running=$running")
                    VpnState.logSurvival("\uD83D\uDD04 RECONNECT: sing-box dead, restarting...", this)
                    // sing-box died — restart from saved config
                    val config = getSavedConfig()
                    if (config != null) {
                        Thread {
                            try {
                                boxService?.close()
                            } catch (_: Exception) {}
                            platformInterface?.close()
                            try {
                                val pi = AndroidPlatformInterface(this)
                                platformInterface = pi
                                val svc = Libbox.newService(config, pi)
                                boxService = svc
                                trafficMonitor.start()
                                svc.start()
                                if (closeIfStopped(session, svc, pi)) return@Thread
                                Log.e(TAG, "Health check: sing-box restarted successfully")
                                // pid was read at the start of this tick and is captured by the
                                // thread.
                                VpnState.logSurvival("\u2705 RECONNECT: sing-box restarted | pid=$pid", this)
                            } catch (e: Exception) {
                                Log.e(TAG, "Health check: restart failed: ${e.message}")
                                VpnState.logSurvival("\u274C RECONNECT FAILED: ${e.message}", this)
                            }
                        }.apply { name = "health-reconnect" }.start()
                    } else {
                        VpnState.logSurvival("\u274C RECONNECT: no saved config!", this)
                    }
                }
            } catch (e: Exception) {
                VpnState.logSurvival("\u274C HEALTH CHECK ERROR: ${e.message}", this)
            }
        }, HEALTH_CHECK_INTERVAL_SEC, HEALTH_CHECK_INTERVAL_SEC, TimeUnit.SECONDS)
        Log.d(TAG, "Health check started (every 30s)")
        VpnState.logSurvival("\uD83D\uDC93 Health check started (every 30s) | pid=${Process.myPid()}", this)
    }

    /**
     * shutdownNow also interrupts a tick that is running at that moment, such as one blocked in a
     * TCP probe.
     */
    private fun stopHealthCheck() {
        try {
            healthCheckExecutor?.shutdownNow()
        } catch (_: Exception) {}
        healthCheckExecutor = null
    }

    /**
     * Called by the engine worker or a health-check rebuild once its engine has started. If a stop
     * or a new start ran cleanup since the thread's session began, the engine and interface are
     * nobody's: they are closed, and the status that their TUN set goes back to disconnected
     * unless a new session runs.
     */
    private fun closeIfStopped(session: Int, svc: BoxService, pi: AndroidPlatformInterface): Boolean {
        if (session == cleanups) return false
        try { svc.close() } catch (_: Exception) {}
        pi.close()
        if (boxService === svc) {
            boxService = null
            platformInterface = null
            trafficMonitor.stop()
        }
        if (!isRunning) VpnState.setStatus("disconnected", context = this)
        return true
    }

    /**
     * Tears down everything startVpn set up, each step in its own try so that one failure does not
     * skip the rest. stopVpn calls it, and so does the worker when all attempts fail.
     */
    private fun cleanup() {
        cleanups++
        // Stop health check
        stopHealthCheck()

        // Cancel watchdog alarm
        cancelWatchdog()

        // Unregister NetworkCallback
        try {
            // Only unregisters if a callback was stored; the reference is cleared afterwards
            // either way.
            networkCallback?.let {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.unregisterNetworkCallback(it)
                Log.d(TAG, "NetworkCallback unregistered")
            }
        } catch (_: Exception) {}
        networkCallback = null

        // Shutdown network reset executor
        try {
            // Pending resets are dropped and a running one is interrupted.
            networkResetExecutor?.shutdownNow()
        } catch (_: Exception) {}
        networkResetExecutor = null

        // Unregister Screen receiver
        try { unregisterReceiver(screenReceiver) } catch (_: Exception) {}

        // Release WakeLock
        try {
            // The isHeld check skips release when the lock was never acquired, because releasing a
            // lock that is not held throws.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
                Log.d(TAG, "WakeLock released")
            }
        } catch (e: Exception) {
            Log.e(TAG, "WakeLock release failed: ${e.message}")
        }
        wakeLock = null

        // Release WifiLock
        try {
            if (wifiLock?.isHeld == true) {
                wifiLock?.release()
                Log.d(TAG, "WifiLock released")
            }
        } catch (e: Exception) {
            Log.e(TAG, "WifiLock release failed: ${e.message}")
        }
        wifiLock = null

        // Stop sing-box
        try {
            // The engine is closed before the platform interface it was built with.
            boxService?.close()
        } catch (e: Exception) {
            // Ignore
        }
        boxService = null

        try {
            platformInterface?.close()
        } catch (e: Exception) {
            // Ignore
        }

        platformInterface = null
        trafficMonitor.stop()
        // Clearing the flag is what lets an action-less start command restore the VPN from the
        // saved config.
        isRunning = false
        // Counters and the traffic timer start fresh for the next session.
        consecutiveFailedProbes = 0
        healthCheckCounter = 0
        lastTrafficTime = System.currentTimeMillis()

        // Stop worker thread
        try {
            // If the worker is still sleeping in a backoff or the 1.5 s pause, the interrupt
            // raises InterruptedException into its outer catch, which then ends quietly.
            workerThread?.interrupt()
        } catch (e: Exception) {
            // Ignore
        }
        workerThread = null

        // Stop foreground and remove the notification
        try {
            // STOP_FOREGROUND_REMOVE also takes down the ongoing notification.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
            // Ignore
        }

        Log.e(TAG, "=== VPN stopped | waiting for auto-restart if needed ===")
        VpnState.logSurvival("\uD83D\uDD34 VPN stopped | pid=${Process.myPid()}", this)
    }

    /**
     * TCP probe the VPN server from config.
     * Returns true if TCP handshake succeeds within 5 seconds.
     */
    private fun tcpProbeVpnServer(): Boolean {
        // Returns false when there is no saved config, when no usable server is found, or when the
        // connect fails or takes longer than 5000 ms. The socket is closed by use in every case.
        return try {
            val config = getSavedConfig() ?: return false
            val (host, port) = extractServerFromConfig(config) ?: return false
            java.net.Socket().use { socket ->
                socket.connect(java.net.InetSocketAddress(host, port), 5000)
            }
            true
        } catch (e: Exception) {
            Log.d(TAG, "TCP probe failed: ${e.message}")
            false
        }
    }

    /**
     * Returns the first outbound of type vless, vmess, trojan or shadowsocks that has a non-empty
     * server and a positive server_port. For example, outbounds [selector, vless with server S and
     * server_port 443] give Pair(S, 443). Any parse error, including a missing outbounds array,
     * gives null.
     */
    private fun extractServerFromConfig(config: String): Pair<String, Int>? {
        return try {
            val json = org.json.JSONObject(config)
            val outbounds = json.getJSONArray("outbounds")
            for (i in 0 until outbounds.length()) {
                val ob = outbounds.getJSONObject(i)
                val type = ob.optString("type", "")
                if (type in listOf("vless", "vmess", "trojan", "shadowsocks")) {
                    val server = ob.optString("server", "")
                    val port = ob.optInt("server_port", 0)
                    if (server.isNotEmpty() && port > 0) {
                        return Pair(server, port)
                    }
                }
            }
            null
        } catch (e: Exception) {
            Log.e(TAG, "extractServerFromConfig failed: ${e.message}")
            null
        }
    }

    /**
     * Runs when the system takes the VPN away from this app. The saved config stays, but cleanup
     * cancels the alarms and the WorkManager job.
     */
    override fun onRevoke() {
        Log.d(TAG, "VPN revoked by system")
        VpnState.logSurvival("\u26A0\uFE0F VPN revoked by system", this)
        stopVpn()
        super.onRevoke()
    }

    /**
     * Runs the same teardown as onRevoke. stopVpn after an earlier cleanup is harmless because
     * every step is guarded by a null check or a try.
     */
    override fun onDestroy() {
        Log.d(TAG, "Service onDestroy")
        VpnState.logSurvival("\uD83D\uDC80 Service onDestroy", this)
        stopVpn()
        super.onDestroy()
    }

    /**
     * Called when system trims memory — helps diagnose process kill reason.
     * Values: TRIM_MEMORY_RUNNING_LOW, TRIM_MEMORY_BACKGROUND, TRIM_MEMORY_COMPLETE, etc.
     */
    override fun onTrimMemory(level: Int) {
        // The name is used only in the log lines below.
        val levelName = when (level) {
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> "RUNNING_MODERATE"
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> "RUNNING_LOW"
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> "RUNNING_CRITICAL"
            ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> "UI_HIDDEN"
            ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> "BACKGROUND"
            ComponentCallbacks2.TRIM_MEMORY_MODERATE -> "MODERATE(killable)"
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "COMPLETE(will_be_killed)"
            else -> "UNKNOWN($level)"
        }
        Log.w(TAG, "onTrimMemory: $levelName ($level)")
        VpnState.logSurvival("\uD83E\uDDE0 onTrimMemory: $levelName ($level)", this)

        // BACKGROUND and every more severe level (MODERATE, COMPLETE) push both alarms forward.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            // Process is in the background under memory pressure — re-schedule watchdog immediately
            scheduleWatchdog()
            scheduleBackupAlarm()
            VpnState.logSurvival("\u23F0 Re-scheduled watchdog due to memory pressure", this)
        }
        super.onTrimMemory(level)
    }

    /**
     * Called when system is critically low on memory — likely about to kill the process.
     */
    override fun onLowMemory() {
        // Pushes both alarms forward so that a start command is still pending if the process is
        // killed.
        Log.e(TAG, "onLowMemory! Process may be killed soon!")
        VpnState.logSurvival("\uD83D\uDEA8 onLowMemory! Process may be killed!", this)
        scheduleWatchdog()
        scheduleBackupAlarm()
        super.onLowMemory()
    }

    /**
     * Only Android O and later have channels. Creating a channel with an existing ID does not
     * change its importance, so repeat calls on later creations are harmless.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Azimut VPN",
                NotificationManager.IMPORTANCE_LOW // Minimal visibility
            ).apply {
                description = "VPN connection status"
                setShowBadge(false)
                // VISIBILITY_SECRET hides the notification on a secure lock screen.
                lockscreenVisibility = Notification.VISIBILITY_SECRET
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Builds the foreground notification, using the channel constructor on O and later and the
     * deprecated constructor below that.
     */
    private fun buildNotification(text: String): Notification {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
            .setContentTitle("Azimut VPN")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true) // Can't be swiped away
            .setPriority(Notification.PRIORITY_LOW)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    // When the task is removed, re-schedule watchdog
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Runs when the user removes the app from recents. The VPN keeps running, and the alarms
        // are pushed forward in case the process is killed next.
        Log.d(TAG, "onTaskRemoved — VPN continues in background")
        VpnState.logSurvival("\uD83D\uDCF1 onTaskRemoved — VPN continues | re-scheduling watchdog", this)
        // Re-schedule watchdog to ensure service restarts
        scheduleWatchdog()
        scheduleBackupAlarm()
        super.onTaskRemoved(rootIntent)
    }
}
