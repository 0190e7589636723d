/*
 * Checks the React Native VPN module method by method, as JavaScript calls it. Each call settles a
 * JsPromise, which the test reads as a value, a map, a list or a rejection. The tests cover start
 * and stop, the status, config and log lookups with their fallbacks, the TCP and DNS reachability
 * checks, config validation, battery-optimization settings, and the events forwarded to JavaScript
 * until the React host is destroyed. A fresh AppHost per test clears VpnState and the pending
 * config first.
 */
package com.seldetec.app

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VpnModuleTest {
  private lateinit var host: AppHost
  private val vpn get() = host.vpn
  private val prefs get() = host.app.getSharedPreferences("azimut_vpn_service", Context.MODE_PRIVATE)

  @Before
  fun setUp() {
    host = AppHost()
  }

  @Test
  fun startVpnNeedsAnActivityThenStartsOrAsksForPermission() {
    assertEquals("NO_ACTIVITY: No current activity", host.call { vpn.startVpn("{}", it) }.rejection)

    val activity = host.openActivity()
    // While permission is still needed, startVpn resolves connecting at once, keeps the config
    // pending and opens the prompt with request code 100. No service starts before the answer.
    assertEquals(mapOf("status" to "connecting"), host.call { vpn.startVpn("{\"a\":1}", it) }.map)
    assertEquals("{\"a\":1}", VpnModule.pendingConfig)
    assertEquals(100, shadowOf(activity).nextStartedActivityForResult.requestCode)
    assertNull(shadowOf(host.app).nextStartedService)

    VpnModule.pendingConfig = null
    // A null prepare result means permission is already held. The service then gets the config
    // directly and nothing stays pending.
    ShadowVpnService.setPrepareResult(null)
    assertEquals(mapOf("status" to "connecting"), host.call { vpn.startVpn("{}", it) }.map)
    assertEquals("{}", shadowOf(host.app).nextStartedService.getStringExtra("config"))
    assertNull(VpnModule.pendingConfig)
  }

  @Test
  fun stopVpnSendsStop() {
    // stopVpn resolves disconnected right away and sends ACTION_STOP to the service.
    assertEquals(mapOf("status" to "disconnected"), host.call { vpn.stopVpn(it) }.map)
    assertEquals(SeldeTecService.ACTION_STOP, shadowOf(host.app).nextStartedService.action)
  }

  @Test
  fun getStatusTakesThePersistedStatus() {
    // The error key comes with an error status and is absent for connected. Writing connected
    // straight into vpn_status shows that getStatus reads the persisted value.
    VpnState.setStatus("error", "boom")
    assertEquals(mapOf("status" to "error", "error" to "boom"), host.call { vpn.getStatus(it) }.map)
    host.app.getSharedPreferences("vpn_status", Context.MODE_PRIVATE).edit().putString("status", "connected").commit()
    assertEquals(mapOf("status" to "connected"), host.call { vpn.getStatus(it) }.map)
  }

  @Test
  fun logsComeFromHistoryElseMemory() {
    VpnState.addLog("in memory")
    assertTrue(host.call { vpn.getLogs(it) }.list.single().toString().endsWith("in memory"))
    // Saved history is used over memory when present, and the empty line between one and two is
    // dropped.
    prefs.edit().putString("vpn_logs", "one\n\ntwo").commit()
    assertEquals(listOf("one", "two"), host.call { vpn.getLogs(it) }.list)

    // With the saved history removed and clearLogs run, the in-memory log is empty too.
    prefs.edit().clear().commit()
    host.call { vpn.clearLogs(it) }
    assertEquals(emptyList<Any>(), host.call { vpn.getLogs(it) }.list)
  }

  @Test
  fun serverHealthIsATcpConnect() {
    // While the listener is open, the connect succeeds with an empty error and a latency of 0 or
    // more. After use closes it, the same port fails with latency -1. Numbers come back as Double
    // through WritableMap.
    val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
      val up = host.call { vpn.checkServerHealth("127.0.0.1", server.localPort, 2000, it) }.map
      assertEquals(true, up["reachable"])
      assertEquals("", up["error"])
      assertTrue((up["latencyMs"] as Double) >= 0)
      server.localPort
    }
    val down = host.call { vpn.checkServerHealth("127.0.0.1", port, 2000, it) }.map
    assertEquals(false, down["reachable"])
    assertEquals(-1.0, down["latencyMs"])
  }

  @Test
  fun dnsCheckSendsAnAQueryOverUdp() {
    DatagramSocket(53, InetAddress.getByName("127.0.0.2")).use { server ->
      val answered = Thread {
        val packet = DatagramPacket(ByteArray(512), 512)
        server.receive(packet)
        val expected = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'a'.code.toByte(), 2,
          'b'.code.toByte(), 'c'.code.toByte(), 0, 0, 1, 0, 1)
        assertArrayEquals(expected, packet.data.copyOf(packet.length))
        server.send(DatagramPacket(expected, expected.size, packet.socketAddress))
      }.apply { start() }
      val up = host.call { vpn.checkDnsServer("127.0.0.2", "a.bc", 2000, it) }.map
      answered.join()
      assertEquals(true, up["reachable"])
      assertEquals("", up["error"])
    }
    val silent = host.call { vpn.checkDnsServer("127.0.0.3", "a.bc", 300, it) }.map
    assertEquals(false, silent["reachable"])
    assertEquals(-1.0, silent["latencyMs"])
  }

  @Test
  fun configComesFromMemoryElseSavedElseEmpty() {
    // With nothing in memory or saved, getConfig resolves an empty string. A saved config comes
    // next, and VpnState.lastConfig is used over both.
    assertEquals("", host.call { vpn.getConfig(it) }.value)
    prefs.edit().putString("last_config", "saved").commit()
    assertEquals("saved", host.call { vpn.getConfig(it) }.value)
    VpnState.lastConfig = "memory"
    assertEquals("memory", host.call { vpn.getConfig(it) }.value)
  }

  @Test
  fun survivalLogIsReadAndCleared() {
    VpnState.logSurvival("event one", host.app)
    // Survival entries carry a bracketed prefix before the message. Clearing resolves true and
    // leaves an empty list.
    assertTrue(host.call { vpn.getSurvivalLog(it) }.list.single().toString().endsWith("] event one"))
    assertEquals(true, host.call { vpn.clearSurvivalLog(it) }.value)
    assertEquals(emptyList<Any>(), host.call { vpn.getSurvivalLog(it) }.list)
  }

  @Test
  fun checkConfigHandsOnTheEngineMessage() {
    // checkConfig resolves true for a config the engine accepts. Otherwise it rejects with
    // CONFIG_ERROR followed by the engine's message.
    assertEquals(true, host.call { vpn.checkConfig("{\"inbounds\":[]}", it) }.value)
    assertTrue(host.call { vpn.checkConfig("{not json", it) }.rejection!!.startsWith("CONFIG_ERROR: "))
  }

  @Test
  fun batteryOptimizationStatusAndSettings() {
    val power = host.app.getSystemService(PowerManager::class.java)
    // The map reports the exemption together with Build.MANUFACTURER and Build.MODEL.
    assertEquals(mapOf("isExempt" to false, "manufacturer" to Build.MANUFACTURER, "model" to Build.MODEL),
      host.call { vpn.checkBatteryOptimization(it) }.map)
    shadowOf(power).setIgnoringBatteryOptimizations(host.app.packageName, true)
    assertEquals(true, host.call { vpn.checkBatteryOptimization(it) }.map["isExempt"])

    val activity = host.openActivity()
    // With an activity, openBatterySettings opens the exemption dialog for this package and
    // resolves battery_dialog.
    assertEquals("battery_dialog", host.call { vpn.openBatterySettings(it) }.value)
    val dialog = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, dialog.action)
    assertEquals("package:com.seldetec.app", dialog.dataString)

    val manufacturer = Build.MANUFACTURER
    // With MANUFACTURER set to OnePlus, the call resolves app_settings and opens the app details
    // screen instead. The finally block restores the real value for later tests.
    ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "OnePlus")
    try {
      assertEquals("app_settings", host.call { vpn.openBatterySettings(it) }.value)
    } finally {
      ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", manufacturer)
    }
    assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).nextStartedActivity.action)
  }

  @Test
  fun eventsReachJavaScriptUntilTheReactInstanceGoes() {
    // Status, traffic and survival changes each reach JavaScript as one event, in call order, and
    // numbers arrive as doubles.
    VpnState.setStatus("error", "boom")
    VpnState.trafficListener!!.invoke()
    VpnState.logSurvival("alive")
    assertEquals(listOf("onVpnStatusChange", "onVpnTraffic", "onVpnSurvival"), host.events.map { it.first })
    assertEquals(mapOf("status" to "error", "error" to "boom"), host.events[0].second)
    assertEquals(0.0, host.events[1].second["uplink"])
    assertTrue(host.events[2].second["message"].toString().endsWith("] alive"))

    // Destroying the React host clears all three VpnState listeners, so no further events are sent
    // to the gone instance.
    host.app.reactHost.destroy()
    assertNull(VpnState.statusListener)
    assertNull(VpnState.trafficListener)
    assertNull(VpnState.survivalListener)
  }
}
