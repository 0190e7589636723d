/*
 * Tests the parts around the service: the boot receiver, the WorkManager watchdog chain, the
 * libbox platform interface, the traffic monitor, and the way VpnState stores status, logs and the
 * survival log. Each test starts from a fresh AppHost, which resets VpnState and sets up a test
 * WorkManager, so the watchdog chain starts empty. The service's saved config lives under
 * "last_config" in the "azimut_vpn_service" preferences, which the boot and watchdog tests write
 * and read directly.
 */
package com.seldetec.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import io.nekohasekai.libbox.Libbox
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTrafficStats

@RunWith(RobolectricTestRunner::class)
class OtherPartsTest {
  private lateinit var host: AppHost
  private val app get() = host.app
  private val prefs get() = app.getSharedPreferences("azimut_vpn_service", Context.MODE_PRIVATE)
  private val config = javaClass.getResource("sample-config.json")!!.readText()

  @Before
  fun setUp() {
    host = AppHost()
  }

  /** Delivers BOOT_COMPLETED to the receivers that the manifest declares, as Android does. */
  private fun bootCompleted() {
    val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
    // Receivers are looked up through the package manager, so this exercises the manifest
    // registration as well as the receiver code. Each receiver is built with its no-argument
    // constructor.
    for (info in app.packageManager.queryBroadcastReceivers(boot, 0)) {
      (Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, boot)
    }
  }

  @Test
  fun bootStartsTheServiceOnlyWithASavedConfig() {
    // With no saved config, boot starts nothing.
    bootCompleted()
    assertNull(shadowOf(app).nextStartedService)

    prefs.edit().putString("last_config", "{}").commit()
    // MY_PACKAGE_REPLACED starts nothing even with a saved config. BOOT_COMPLETED then starts
    // ACTION_START carrying the saved text.
    BootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
    assertNull(shadowOf(app).nextStartedService)
    bootCompleted()
    val start = shadowOf(app).nextStartedService
    assertEquals(SeldeTecService.ACTION_START, start.action)
    assertEquals("{}", start.getStringExtra("config"))
  }

  private fun watchdogRuns(): List<WorkInfo> =
    WorkManager.getInstance(app).getWorkInfosForUniqueWork("vpn_watchdog_chain").get()

  /**
   * Marks the one ENQUEUED run of the chain as past its delay, so the test driver runs it now.
   * single() fails if there is no waiting run or more than one.
   */
  private fun runNextCheck() = WorkManagerTestInitHelper.getTestDriver(app)!!
    .setInitialDelayMet(watchdogRuns().single { it.state == WorkInfo.State.ENQUEUED }.id)

  @Test
  fun watchdogChainIsScheduledAndCancelled() {
    VpnWatchdogWorker.schedule(app)
    // Cancelling keeps the run in the unique chain but marks it CANCELLED.
    assertEquals(WorkInfo.State.ENQUEUED, watchdogRuns().single().state)
    VpnWatchdogWorker.cancel(app)
    assertEquals(WorkInfo.State.CANCELLED, watchdogRuns().single().state)
  }

  @Test
  fun watchdogRestartsOnlyAStoppedServiceAndSchedulesTheNextCheck() {
    VpnWatchdogWorker.schedule(app)
    runNextCheck()
    // With nothing running and no connected status, the check succeeds, starts nothing and leaves
    // no further run queued.
    assertEquals(listOf(WorkInfo.State.SUCCEEDED), watchdogRuns().map { it.state })
    assertNull(shadowOf(app).nextStartedService)

    host.start(host.startIntent(config))
    assertTrue(host.awaitWorker())
    runNextCheck()
    // While the service is up, the check does not start it again.
    assertNull(shadowOf(app).nextStartedService)

    // A killed process leaves the persisted status at "connected" while no service runs.
    host.close()
    // The status is forced to connected after close to match the killed-process case. The chain is
    // scheduled again so a fresh run is waiting.
    VpnState.setStatus("connected", context = app)
    VpnWatchdogWorker.schedule(app)
    runNextCheck()
    val restart = shadowOf(app).nextStartedService
    assertEquals(SeldeTecService.ACTION_START, restart.action)
    // The restart carries the config the service saved on its earlier start, and another check is
    // queued behind it.
    assertEquals(config, restart.getStringExtra("config"))
    assertTrue(watchdogRuns().any { it.state == WorkInfo.State.ENQUEUED })
  }

  /** Runs the engine stand-in on a worker thread, as libbox calls the platform, idling the main looper. */
  private fun startEngine(api: AndroidPlatformInterface, config: String): Throwable? {
    var failure: Throwable? = null
    // Any throwable from the engine thread is caught there and returned, because a failure on that
    // thread would not fail the test by itself. A null return means the start succeeded.
    val engine = Thread { try { Libbox.newService(config, api).start() } catch (e: Throwable) { failure = e } }
    engine.start()
    while (engine.isAlive) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    return failure
  }

  @Test
  fun platformInterfaceOpensTheTunAndAnswersTheEngine() {
    val service = Robolectric.buildService(SeldeTecService::class.java).create().get()
    val api = AndroidPlatformInterface(service)
    VpnState.lastConfig = config
    assertNull(startEngine(api, config))
    val tun = api.tunFd!!
    // A log line ending with the TUN's descriptor number ties the opened TUN to the one the
    // interface now holds.
    assertTrue(VpnState.getLogs().any { it.endsWith("started at fd ${tun.fd}") })
    assertEquals("connected", VpnState.readStatus(app))
    // One start writes exactly one diagnostic line for the vless-out outbound under the SeldeTec
    // log tag.
    assertEquals(1, ShadowLog.getLogsForTag("SeldeTec").count { it.msg.contains("DIAGNOSTIC [vless-out]") })

    // getInterfaces must list the host's up, non-loopback interfaces in JVM order, each with the
    // same host-address strings. The check that the iterator is empty afterwards rules out extra
    // entries.
    val expected = java.net.NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
    val listed = api.getInterfaces()
    for (net in expected) {
      val iface = listed.next()
      assertEquals(net.name, iface.name)
      // generateSequence drains the address iterator and stops at the first null, which comes once
      // hasNext turns false.
      val addresses = generateSequence { iface.addresses.takeIf { it.hasNext() }?.next() }.toList()
      assertEquals(net.inetAddresses.toList().map { it.hostAddress }, addresses)
    }
    assertFalse(listed.hasNext())

    assertEquals(app.applicationInfo.uid, api.uidByPackageName(app.packageName))
    // An unknown package answers -1.
    assertEquals(-1, api.uidByPackageName("no.such.app"))
    assertEquals(app.packageName, api.packageNameByUid(app.applicationInfo.uid))

    // close releases the TUN: the field becomes null and the descriptor is no longer valid.
    api.close()
    assertNull(api.tunFd)
    assertFalse(tun.fileDescriptor.valid())

    // An octet of 300 in the TUN address must make the start fail with IllegalArgumentException,
    // even on the same interface after close.
    val badTun = config.replace("172.19.0.1/30", "172.19.0.300/30")
    assertTrue(startEngine(api, badTun) is IllegalArgumentException)
  }

  @Test
  fun trafficMonitorPollsRatesAndTotalsEachSecond() {
    var polls = 0
    // Counts trafficListener calls. start polls once as soon as the main looper runs.
    VpnState.trafficListener = { polls++ }
    ShadowTrafficStats.setTotalRxBytes(1000)
    ShadowTrafficStats.setTotalTxBytes(1000)
    val monitor = TrafficMonitor()
    monitor.start()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(1, polls)

    // Between polls rx grows by 500000 bytes while tx drops from 1000 to 500. The expected uplink
    // of 0 means a drop counts as no traffic, never a negative rate, while the totals take the raw
    // counters as they are.
    ShadowTrafficStats.setTotalRxBytes(501_000)
    ShadowTrafficStats.setTotalTxBytes(500)
    Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals(2, polls)
    assertTrue(VpnState.downlink >= 500_000)
    assertEquals(0L, VpnState.uplink)
    assertEquals(501_000L, VpnState.downlinkTotal)
    assertEquals(500L, VpnState.uplinkTotal)

    // After stop, five more seconds of looper time bring no further poll.
    monitor.stop()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    assertEquals(2, polls)
  }

  @Test
  fun stateStatusIsPersistedAndReset() {
    assertNull(VpnState.readStatus(app))
    // An error status writes its message into the "vpn_status" preferences. A later status without
    // an error stores an empty string under the same key.
    VpnState.setStatus("error", "boom", app)
    val saved = app.getSharedPreferences("vpn_status", Context.MODE_PRIVATE)
    assertEquals("boom", saved.getString("error", null))
    VpnState.setStatus("connected", context = app)
    assertEquals("connected", VpnState.readStatus(app))
    assertEquals("", saved.getString("error", null))

    VpnState.lastConfig = "{}"
    VpnState.downlink = 5
    // reset clears memory: the status map becomes just disconnected, rates go to 0.0 and
    // lastConfig to null. The persisted status is left alone, so readStatus still answers
    // connected.
    VpnState.reset()
    assertEquals(mapOf("status" to "disconnected"), VpnState.toStatusMap().toHashMap())
    assertEquals(0.0, VpnState.toTrafficMap().toHashMap()["downlink"])
    assertNull(VpnState.lastConfig)
    assertEquals("connected", VpnState.readStatus(app))
  }

  @Test
  fun stateLogsAreCappedAndTheLastFiftyPersisted() {
    // This adds 501 lines, and memory keeps the newest 500, so "#0" is gone and "#1" comes first.
    // Only the call given a context persists, writing the last 50 lines newline-joined under
    // "vpn_logs".
    repeat(500) { VpnState.addLog("#$it") }
    VpnState.addLog("#500", app)
    val logs = VpnState.getLogs()
    assertEquals(500, logs.size)
    assertTrue(logs.first().endsWith("] #1"))
    val persisted = prefs.getString("vpn_logs", null)!!.split("\n")
    assertEquals(logs.takeLast(50), persisted)
  }

  @Test
  fun survivalLogFileStaysUnder50KB() {
    // 600 lines of over 80 characters each add up to well past 50000 bytes. The file must still
    // stay within 50000, keep the newest line, and hold between 300 and 500 lines after trimming.
    repeat(600) { VpnState.logSurvival("event $it " + "x".repeat(80), app) }
    val file = File(app.filesDir, "vpn_survival.log")
    assertTrue(file.length() <= 50_000)
    val lines = file.readLines()
    assertTrue(lines.last().contains("event 599 "))
    assertTrue(lines.size in 300..500)
  }
}
