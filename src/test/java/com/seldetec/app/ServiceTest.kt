/*
 * Drives SeldeTecService end to end under Robolectric with the sample config. It covers start and
 * restart, stop, restore from the saved config, retries when the engine fails, the periodic health
 * check, and the screen, network and system callbacks. Each test builds a fresh AppHost and closes
 * it in tearDown, which destroys the service and joins its named worker threads so none outlive
 * the test. The TUN the service builds is recorded by ShadowVpnServiceBuilder. Private fields such
 * as healthCheckExecutor, lastTrafficTime, healthCheckCounter and boxService are read or set
 * through reflection to force each path.
 */
package com.seldetec.app

import android.app.AlarmManager
import android.app.Service.START_NOT_STICKY
import android.app.Service.START_STICKY
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import device.ShadowVpnServiceBuilder
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ScheduledThreadPoolExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
  private lateinit var host: AppHost
  private val config = javaClass.getResource("sample-config.json")!!.readText()
  private val app get() = host.app
  /**
   * Valid only after host.start has created the service.
   */
  private val service get() = host.service!!.get()
  private val prefs get() = app.getSharedPreferences("azimut_vpn_service", Context.MODE_PRIVATE)
  private val alarmManager get() = app.getSystemService(AlarmManager::class.java)
  private val callbacks get() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
  /**
   * The most recently established TUN, or null if none was built since AppHost cleared it.
   */
  private val tun get() = ShadowVpnServiceBuilder.lastEstablished

  @Before
  fun setUp() {
    host = AppHost()
  }

  @After
  fun tearDown() = host.close()

  /**
   * Returns the start command's result after asserting that the engine worker reached connected.
   */
  private fun connect(config: String = this.config): Int =
    host.start(host.startIntent(config)).also { assertTrue(host.awaitWorker()) }

  private fun alarms() = shadowOf(alarmManager).scheduledAlarms

  private fun watchdog() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("vpn_watchdog_chain").get().single().state

  /** Runs one health-check tick now, on this thread. */
  private fun tick(await: Boolean = true) {
    // The executor field wraps a ScheduledThreadPoolExecutor in a field named e. The head of that
    // executor's queue is run directly on the test thread, instead of waiting for its schedule.
    val executor = ReflectionHelpers.getField<Any>(service, "healthCheckExecutor")
    (ReflectionHelpers.getField<ScheduledThreadPoolExecutor>(executor, "e").queue.peek() as Runnable).run()
    // With await false, the caller can act while a rebuild started by the tick is still running.
    if (await) host.awaitWorker()
  }

  private fun awaitLog(text: String) {
    val end = System.currentTimeMillis() + 5000
    // Polls the in-memory log for up to 5 seconds, pumping the main looper so posted work can run.
    while (VpnState.getLogs().none { it.contains(text) } && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(20)
    }
    assertTrue(text, VpnState.getLogs().any { it.contains(text) })
  }

  @Test
  fun startSetsEverythingUpAndConnectsThroughTheTun() {
    assertEquals(START_STICKY, connect())
    // The TUN settings follow the sample config: MTU, an IPv4 and an IPv6 tunnel address, the
    // routes, the DNS server, and the app itself excluded from the tunnel.
    assertEquals(1500, tun!!.mtu)
    assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), tun!!.addresses)
    assertEquals(listOf("10.10.0.0/16", "0.0.0.0/0", "::/0"), tun!!.routes)
    assertEquals(listOf("172.19.0.1"), tun!!.dnsServers)
    assertEquals(listOf("com.seldetec.app"), tun!!.disallowedApplications)
    assertTrue(tun!!.descriptor.fileDescriptor.valid())

    assertEquals(config, prefs.getString("last_config", null))
    assertEquals("connected", VpnState.readStatus(app))
    assertTrue(SeldeTecService.isRunning)
    assertNotNull(shadowOf(service).lastForegroundNotification)
    // A connected service holds a wake lock and a Wi-Fi lock, has one network callback and a
    // screen-on receiver, arms two alarms, enqueues the watchdog chain and creates the
    // health-check executor.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertTrue(ReflectionHelpers.getField<WifiManager.WifiLock>(service, "wifiLock").isHeld)
    assertEquals(1, callbacks.size)
    assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_SCREEN_ON) })
    assertEquals(2, alarms().size)
    assertEquals(WorkInfo.State.ENQUEUED, watchdog())
    assertNotNull(ReflectionHelpers.getField(service, "healthCheckExecutor"))
  }

  @Test
  fun repeatedStartKeepsTheSameConfigAndRestartsOnAnother() {
    connect()
    val first = tun
    val armedAt = alarms().map { it.triggerAtTime }
    // The short sleep lets re-armed alarms land at strictly later times. This shows that a start
    // with the same config re-arms the alarms but keeps the same TUN.
    Thread.sleep(5)
    assertEquals(START_STICKY, host.start(host.startIntent(config)))
    assertSame(first, tun)
    assertTrue(alarms().map { it.triggerAtTime }.zip(armedAt).all { (now, before) -> now > before })

    // A config that differs, here in MTU 1400, restarts the engine with a new TUN.
    connect(config.replace("\"mtu\": 1500", "\"mtu\": 1400"))
    assertEquals(1400, tun!!.mtu)

    // Another config while the worker still waits out its 1.5 s pause: the new session stays up.
    VpnState.clearLogs()
    host.start(host.startIntent(config))
    // awaitLog blocks until the restart with the sample config is inside that pause, so the MTU
    // 1300 start arrives during it.
    awaitLog("Waiting 1.5s for tunnel establishment")
    connect(config.replace("\"mtu\": 1500", "\"mtu\": 1300"))
    assertEquals(1300, tun!!.mtu)
    assertTrue(SeldeTecService.isRunning)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertNotNull(ReflectionHelpers.getField(service, "healthCheckExecutor"))

    // A start with no config still answers START_STICKY, but sets status error with the message
    // "No config provided".
    assertEquals(START_STICKY, host.start(host.startIntent(null)))
    assertEquals(mapOf("status" to "error", "error" to "No config provided"), VpnState.toStatusMap().toHashMap())
  }

  @Test
  fun stopClearsTheConfigAndTearsEverythingDown() {
    connect()
    // Stop answers START_NOT_STICKY and removes the saved config, so the restore path has no
    // config left to use.
    assertEquals(START_NOT_STICKY, host.start(host.startIntent(null, SeldeTecService.ACTION_STOP)))
    assertNull(prefs.getString("last_config", null))
    assertEquals("disconnected", VpnState.readStatus(app))
    assertFalse(SeldeTecService.isRunning)
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertEquals(0, alarms().size)
    assertEquals(0, callbacks.size)
    assertEquals(WorkInfo.State.CANCELLED, watchdog())
    assertTrue(shadowOf(service).isForegroundStopped)

    // A stop while the engine waits for its TUN: no TUN opens and no engine runs after it.
    ShadowVpnServiceBuilder.lastEstablished = null
    host.start(host.startIntent(config))
    // The worker is found by thread name and polled until openTun is on its stack, so the stop
    // lands while the engine is inside the TUN request.
    val worker = Thread.getAllStackTraces().keys.single { it.name == "sing-box-worker" && it.isAlive }
    while (worker.stackTrace.none { it.methodName == "openTun" }) Thread.sleep(10)
    host.start(host.startIntent(null, SeldeTecService.ACTION_STOP))
    assertTrue(host.awaitWorker("disconnected"))
    assertFalse(SeldeTecService.isRunning)
    // Passes if no TUN was built or if its descriptor was closed.
    assertFalse(tun?.descriptor?.fileDescriptor?.valid() == true)
  }

  @Test
  fun otherCommandsRestoreFromTheSavedConfigOnlyWhenStopped() {
    // A null intent with no saved config does nothing and is not sticky.
    assertEquals(START_NOT_STICKY, host.start(null))
    prefs.edit().putString("last_config", config).commit()
    // An action other than start or stop, here BACKUP_WATCHDOG, starts from the saved config. A
    // later null intent while running keeps the same TUN.
    assertEquals(START_STICKY, host.start(Intent(app, SeldeTecService::class.java).setAction("BACKUP_WATCHDOG")))
    assertTrue(host.awaitWorker())
    val restored = tun
    assertEquals(START_STICKY, host.start(null))
    assertSame(restored, tun)
  }

  @Test
  fun engineStartIsTriedThreeTimesThenGivesAnError() {
    // An invalid config fails all three attempts. The waits of 1000 ms and then 2000 ms between
    // them make the whole run take at least 3 seconds.
    val started = System.currentTimeMillis()
    host.start(host.startIntent("{not json"))
    assertTrue(host.awaitWorker("error"))
    assertTrue(System.currentTimeMillis() - started >= 3000)
    assertTrue(VpnState.lastError!!.startsWith("VPN start failed after 3 attempts: "))
    // The pattern picks three failure lines and two wait lines, five in all. The waits sit at
    // positions 1 and 3, between the failures.
    val attempts = VpnState.getLogs().filter { Regex("""^\[\S+] \[VPN] (Start attempt \d/3 failed|Waiting)""").containsMatchIn(it) }
    assertEquals(5, attempts.size)
    assertTrue(attempts[1].endsWith("Waiting 1000ms before next attempt...") && attempts[3].endsWith("Waiting 2000ms before next attempt..."))
    assertFalse(SeldeTecService.isRunning)
  }

  @Test
  fun healthCheckKeepsTheStatusAndRestartsAStaleTunnel() {
    connect()
    // A tick puts connected back over an error status while the engine is up.
    VpnState.setStatus("error")
    tick()
    assertEquals("connected", VpnState.status)

    // Traffic last seen 301 s ago makes the tick reset the network. At 601 s the tick restarts the
    // tunnel and a new TUN appears.
    ReflectionHelpers.setField(service, "lastTrafficTime", System.currentTimeMillis() - 301_000)
    tick()
    awaitLog("resetNetwork() for stale tunnel")
    val before = tun
    ReflectionHelpers.setField(service, "lastTrafficTime", System.currentTimeMillis() - 601_000)
    tick()
    awaitLog("RECONNECT: stale tunnel restart OK")
    assertNotSame(before, tun)
  }

  @Test
  fun healthCheckRestartsAfterThreeFailedProbesInARow() {
    // The config's server port 8443 is replaced with this loopback listener's port, so the TCP
    // probe reaches it while it is open.
    val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    connect(config.replace("8443", server.localPort.toString()))
    fun probeTick() {
      // The counter is set to 3 before each tick so that the tick runs the TCP probe.
      ReflectionHelpers.setField(service, "healthCheckCounter", 3L)
      tick()
    }
    probeTick()
    // A reached server keeps the failure count at 0. After the listener closes, two failed probes
    // keep the TUN, and the third in a row restarts sing-box.
    assertEquals(0, ReflectionHelpers.getField<Int>(service, "consecutiveFailedProbes"))
    server.close()
    val before = tun
    repeat(2) { probeTick() }
    assertSame(before, tun)
    probeTick()
    awaitLog("RECONNECT after TCP probe: sing-box restarted")
    assertNotSame(before, tun)
  }

  @Test
  fun healthCheckRestartsAnEngineThatIsGone() {
    connect()
    val before = tun
    // With boxService null, a tick rebuilds the engine and a new TUN appears.
    ReflectionHelpers.setField(service, "boxService", null)
    tick()
    awaitLog("RECONNECT: sing-box restarted")
    assertNotSame(before, tun)

    // A stop while a rebuild still builds its engine: that engine is closed, the service stays stopped.
    ReflectionHelpers.setField(service, "boxService", null)
    // tick returns while the rebuild is still building, so the stop below races it. The rebuilt
    // engine's TUN must end with an invalid descriptor.
    tick(await = false)
    host.start(host.startIntent(null, SeldeTecService.ACTION_STOP))
    assertTrue(host.awaitWorker("disconnected"))
    assertFalse(SeldeTecService.isRunning)
    assertFalse(tun!!.descriptor.fileDescriptor.valid())
  }

  @Test
  fun screenNetworkAndSystemCallbacks() {
    connect()
    // On start the service opens the battery-optimization exemption request. The end of the test
    // shows that no request is made once the app is exempt.
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity?.action)
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
    shadowOf(Looper.getMainLooper()).idle()
    awaitLog("sing-box woken")
    awaitLog("resetNetwork() after Screen ON")
    // A network becoming available through the registered callback triggers resetNetwork.
    callbacks.first().onAvailable(ShadowNetwork.newInstance(1))
    awaitLog("resetNetwork() OK after network change")

    // Each callback is paired with the number of alarms it must re-arm: RUNNING_LOW arms none,
    // while background trim, low memory and task removal each arm two. Existing alarms are
    // cancelled before each call, so the count belongs to that callback alone.
    val pushes = listOf(
      { service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) } to 0,
      { service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) } to 2,
      { service.onLowMemory() } to 2,
      { service.onTaskRemoved(null) } to 2,
    )
    for ((callback, armed) in pushes) {
      alarms().forEach { alarmManager.cancel(it.operation) }
      callback()
      assertEquals(armed, alarms().size)
    }

    // Revoking the VPN permission sets the status to disconnected and stops the service.
    service.onRevoke()
    assertEquals("disconnected", VpnState.status)
    assertFalse(SeldeTecService.isRunning)

    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    // Creating and destroying a service while exempt starts no activity.
    Robolectric.buildService(SeldeTecService::class.java).create().destroy()
    assertNull(shadowOf(app).nextStartedActivity)
  }
}
