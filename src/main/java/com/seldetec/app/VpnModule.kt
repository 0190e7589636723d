/*
 * Connects a React Native JavaScript layer to the VPN service SeldeTecService, which it drives
 * with START and STOP intents that carry the config JSON. When VpnService still needs user
 * consent, startVpn keeps the config in the shared pendingConfig slot, and onVpnPermissionResult
 * later starts the service from it. initialize installs callbacks on VpnState that forward status,
 * traffic and survival events to JavaScript, and onCatalystInstanceDestroy removes them. Status,
 * logs and config are read from VpnState memory and the "azimut_vpn_service" SharedPreferences.
 * The module also runs TCP and DNS reachability probes on background threads, validates configs
 * with Libbox, and opens battery settings.
 */
package com.seldetec.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import io.nekohasekai.libbox.Libbox
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

class VpnModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val VPN_PERMISSION_REQUEST_CODE = 100
    /**
     * Holds at most one config waiting for the permission answer; null means nothing is waiting,
     * and a second startVpn before the answer replaces the first config.
     */
    var pendingConfig: String? = null

    // Starts the service with the config kept while the VPN permission dialog was shown
    fun onVpnPermissionResult(activity: Activity, resultCode: Int) {
      val config = pendingConfig ?: return
      // The slot is cleared before the result is checked, so a denied request also discards the
      // config, and a repeated callback cannot start the service twice.
      pendingConfig = null
      if (resultCode == Activity.RESULT_OK) {
        val intent = Intent(activity, SeldeTecService::class.java)
        intent.action = "com.seldetec.START"
        intent.putExtra("config", config)
        activity.startService(intent)
      }
    }
  }

  override fun getName(): String = "VpnModule"

  override fun initialize() {
    super.initialize()
    // The listeners live on the shared VpnState, so each callback builds a fresh map and emits it
    // through this module's context; the error key is present only when an error was given.
    VpnState.statusListener = { status, error ->
      val map = Arguments.createMap()
      map.putString("status", status)
      if (error != null) map.putString("error", error)
      sendEvent("onVpnStatusChange", map)
    }
    VpnState.trafficListener = {
      sendEvent("onVpnTraffic", VpnState.toTrafficMap())
    }
    VpnState.survivalListener = { event ->
      val map = Arguments.createMap()
      map.putString("message", event)
      map.putDouble("timestamp", System.currentTimeMillis().toDouble())
      sendEvent("onVpnSurvival", map)
    }
  }

  override fun onCatalystInstanceDestroy() {
    // Clearing the listeners stops VpnState from emitting into a destroyed React context.
    VpnState.statusListener = null
    VpnState.trafficListener = null
    VpnState.survivalListener = null
    super.onCatalystInstanceDestroy()
  }

  @ReactMethod
  fun startVpn(configJson: String, promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No current activity")
      return
    }

    // prepare returns an Intent when the user must still grant VPN consent, and null when consent
    // is already held.
    val intent = VpnService.prepare(activity)
    if (intent != null) {
      pendingConfig = configJson
      activity.startActivityForResult(intent, VPN_PERMISSION_REQUEST_CODE)
      val map = Arguments.createMap()
      map.putString("status", "connecting")
      // Resolves before the user answers the dialog; if permission is denied, no service starts
      // and this "connecting" is never followed up here.
      promise.resolve(map)
    } else {
      doStartVpn(configJson, promise)
    }
  }

  @ReactMethod
  fun stopVpn(promise: Promise) {
    try {
      val intent = Intent(reactApplicationContext, SeldeTecService::class.java)
      intent.action = "com.seldetec.STOP"
      reactApplicationContext.startService(intent)
      val map = Arguments.createMap()
      map.putString("status", "disconnected")
      // "disconnected" reports only that the stop intent was sent, not that the service has
      // finished stopping.
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("STOP_ERROR", e.message)
    }
  }

  @ReactMethod
  fun getStatus(promise: Promise) {
    // Sync from the status persisted in SharedPrefs
    val fromPrefs = VpnState.readStatus(reactApplicationContext)
    // The persisted status wins whenever it exists and differs from memory, so the status survives
    // a restart of the JavaScript side.
    if (fromPrefs != null && fromPrefs != VpnState.status) {
      VpnState.setStatus(fromPrefs)
    }
    promise.resolve(VpnState.toStatusMap())
  }

  @ReactMethod
  fun getLogs(promise: Promise) {
    val array = Arguments.createArray()
    // Read history from SharedPrefs
    try {
      val logsStr = reactApplicationContext
        .getSharedPreferences("azimut_vpn_service", android.content.Context.MODE_PRIVATE)
        .getString("vpn_logs", null)
      if (logsStr != null) {
        // Logs are stored as one newline-joined string; blank lines are dropped.
        for (line in logsStr.split("\n")) {
          if (line.isNotBlank()) array.pushString(line)
        }
      }
    } catch (_: Exception) {}
    // Fallback to in-memory if SharedPrefs empty
    if (array.size() == 0) {
      for (line in VpnState.getLogs()) {
        array.pushString(line)
      }
    }
    promise.resolve(array)
  }

  @ReactMethod
  fun clearLogs(promise: Promise) {
    VpnState.clearLogs()
    promise.resolve(null)
  }

  @ReactMethod
  fun checkServerHealth(host: String, port: Int, timeoutMs: Int, promise: Promise) {
    // A new thread per call keeps the blocking connect off the bridge thread; the promise is
    // always resolved, never rejected, with latency -1 on failure.
    Thread {
      val start = System.currentTimeMillis()
      try {
        val socket = Socket()
        // Latency covers name resolution in InetSocketAddress plus the TCP handshake; a timeoutMs
        // of 0 means no timeout in Socket.connect.
        socket.connect(InetSocketAddress(host, port), timeoutMs)
        val latency = System.currentTimeMillis() - start
        socket.close()
        val map = Arguments.createMap()
        map.putBoolean("reachable", true)
        map.putDouble("latencyMs", latency.toDouble())
        map.putString("error", "")
        promise.resolve(map)
      } catch (e: Exception) {
        val map = Arguments.createMap()
        map.putBoolean("reachable", false)
        map.putDouble("latencyMs", -1.0)
        map.putString("error", e.message ?: "timeout")
        promise.resolve(map)
      }
    }.start()
  }

  @ReactMethod
  fun getConfig(promise: Promise) {
    // Try in-memory first, then SharedPrefs
    var config = VpnState.lastConfig
    if (config == null) {
      try {
        config = reactApplicationContext
          .getSharedPreferences("azimut_vpn_service", android.content.Context.MODE_PRIVATE)
          .getString("last_config", null)
      } catch (_: Exception) {}
    }
    // Returns an empty string when neither memory nor preferences hold a config.
    promise.resolve(config ?: "")
  }

  @ReactMethod
  fun getSurvivalLog(promise: Promise) {
    try {
      val lines = VpnState.readSurvivalLog(reactApplicationContext)
      val array = Arguments.createArray()
      for (line in lines) {
        array.pushString(line)
      }
      promise.resolve(array)
    } catch (e: Exception) {
      // A read failure gives an empty list, so JavaScript cannot tell it from an empty log.
      promise.resolve(Arguments.createArray())
    }
  }

  @ReactMethod
  fun clearSurvivalLog(promise: Promise) {
    try {
      VpnState.clearSurvivalLog(reactApplicationContext)
      promise.resolve(true)
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun checkDnsServer(dnsAddress: String, domain: String, timeoutMs: Int, promise: Promise) {
    Thread {
      var socket: DatagramSocket? = null
      try {
        val start = System.currentTimeMillis()
        socket = DatagramSocket()
        // A soTimeout of 0 makes receive wait indefinitely.
        socket.soTimeout = timeoutMs
        val query = buildDnsQuery(domain)
        val dnsHost = InetAddress.getByName(dnsAddress)
        val packet = DatagramPacket(query, query.size, dnsHost, 53)
        socket.send(packet)
        // The reply is not parsed: any datagram arriving within the timeout counts as reachable,
        // and 512 bytes is the classic UDP DNS size, so longer replies are cut short but still
        // count.
        val response = ByteArray(512)
        val responsePacket = DatagramPacket(response, response.size)
        socket.receive(responsePacket)
        // Latency includes resolving dnsAddress with getByName as well as the round trip.
        val latency = System.currentTimeMillis() - start
        socket.close()
        val map = Arguments.createMap()
        map.putBoolean("reachable", true)
        map.putDouble("latencyMs", latency.toDouble())
        map.putString("error", "")
        promise.resolve(map)
      } catch (e: Exception) {
        socket?.close()
        val map = Arguments.createMap()
        map.putBoolean("reachable", false)
        map.putDouble("latencyMs", -1.0)
        map.putString("error", e.message ?: "unknown")
        promise.resolve(map)
      }
    }.start()
  }

  /**
   * Builds a single-question A/IN query with a fixed ID; flags 0x0100 set recursion desired, so a
   * resolver does the lookup for us.
   */
  private fun buildDnsQuery(domain: String): ByteArray {
    val parts = domain.split(".")
    val query = mutableListOf<Byte>()
    // Header: ID(2) + Flags(2) + QDCOUNT(2) + ANCOUNT(2) + NSCOUNT(2) + ARCOUNT(2)
    query.addAll(listOf(0x12.toByte(), 0x34.toByte())) // ID
    query.addAll(listOf(0x01.toByte(), 0x00.toByte())) // Flags: standard query
    query.addAll(listOf(0x00.toByte(), 0x01.toByte())) // QDCOUNT = 1
    query.addAll(listOf(0x00.toByte(), 0x00.toByte())) // ANCOUNT = 0
    query.addAll(listOf(0x00.toByte(), 0x00.toByte())) // NSCOUNT = 0
    query.addAll(listOf(0x00.toByte(), 0x00.toByte())) // ARCOUNT = 0
    // Question: domain
    for (part in parts) {
      // Each dot-separated label is written as its length byte followed by its bytes; for example
      // "ab.c" becomes 2,'a','b',1,'c', then the terminating 0.
      query.add(part.length.toByte())
      query.addAll(part.toByteArray().toList())
    }
    query.add(0x00.toByte()) // End of domain
    query.addAll(listOf(0x00.toByte(), 0x01.toByte())) // QTYPE = A
    query.addAll(listOf(0x00.toByte(), 0x01.toByte())) // QCLASS = IN
    return query.toByteArray()
  }

  @ReactMethod
  fun checkConfig(configJson: String, promise: Promise) {
    try {
      // checkConfig throws on an invalid config, and its message goes to JavaScript as a
      // CONFIG_ERROR rejection.
      Libbox.checkConfig(configJson)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("CONFIG_ERROR", e.message)
    }
  }

  /**
   * Emission errors, for example when no JavaScript instance is active, are swallowed, so events
   * are dropped silently.
   */
  private fun sendEvent(eventName: String, params: WritableMap) {
    try {
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(eventName, params)
    } catch (_: Exception) {}
  }

  override fun getConstants(): Map<String, Any> = emptyMap()

  // Required for RN event emitter
  @ReactMethod
  fun addListener(eventName: String) {}

  /**
   * Nothing counts subscribers here; events are emitted whether or not JavaScript listens.
   */
  @ReactMethod
  fun removeListeners(count: Int) {}

  @ReactMethod
  fun checkBatteryOptimization(promise: Promise) {
    try {
      // On failure the result still resolves, with isExempt false and an error, but with no
      // manufacturer or model.
      val pm = reactApplicationContext.getSystemService(android.content.Context.POWER_SERVICE) as PowerManager
      val isExempt = pm.isIgnoringBatteryOptimizations(reactApplicationContext.packageName)
      val manufacturer = Build.MANUFACTURER
      val result = Arguments.createMap()
      result.putBoolean("isExempt", isExempt)
      result.putString("manufacturer", manufacturer)
      result.putString("model", Build.MODEL)
      promise.resolve(result)
    } catch (e: Exception) {
      val result = Arguments.createMap()
      result.putBoolean("isExempt", false)
      result.putString("error", e.message)
      promise.resolve(result)
    }
  }

  @ReactMethod
  fun openBatterySettings(promise: Promise) {
    try {
      val manufacturer = Build.MANUFACTURER.lowercase()
      val activity = reactApplicationContext.currentActivity

      // Matches substrings of the lower-cased manufacturer; the resolved string tells JavaScript
      // which screen was requested.
      if (manufacturer.contains("realme") || manufacturer.contains("oppo") || manufacturer.contains("oneplus")) {
        // Realme/Oppo/OnePlus — open app details directly
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS").apply {
          data = Uri.parse("package:${reactApplicationContext.packageName}")
        }
        activity?.startActivity(intent)
        promise.resolve("app_settings")
        return
      }

      // Standard Android — ask user to whitelist
      try {
        val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
          data = Uri.parse("package:${reactApplicationContext.packageName}")
        }
        // startActivity throws when no activity handles this action, and the catch then falls back
        // to the app details screen.
        activity?.startActivity(intent)
        promise.resolve("battery_dialog")
      } catch (_: Exception) {
        // Fallback — open app details
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS").apply {
          data = Uri.parse("package:${reactApplicationContext.packageName}")
        }
        activity?.startActivity(intent)
        promise.resolve("app_settings")
      }
    } catch (e: Exception) {
      // Failures resolve with a "failed:" string rather than rejecting, so callers must check the
      // returned text.
      promise.resolve("failed: ${e.message}")
    }
  }

  /**
   * Used when consent is already held; the intent has the same action and "config" extra as the
   * one onVpnPermissionResult builds.
   */
  private fun doStartVpn(configJson: String, promise: Promise) {
    try {
      val intent = Intent(reactApplicationContext, SeldeTecService::class.java)
      intent.action = "com.seldetec.START"
      intent.putExtra("config", configJson)
      reactApplicationContext.startService(intent)
      val map = Arguments.createMap()
      map.putString("status", "connecting")
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("START_ERROR", e.message)
    }
  }
}
