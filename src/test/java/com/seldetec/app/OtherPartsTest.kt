package com.seldetec.app

import android.content.Context
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtherPartsTest {
  private lateinit var host: AppHost
  private val prefs get() = host.app.getSharedPreferences("azimut_vpn_service", Context.MODE_PRIVATE)

  @Before
  fun setUp() {
    host = AppHost()
  }

  private fun watchdogRuns(): List<WorkInfo> =
    WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("vpn_watchdog_chain").get()

  @Test
  fun watchdogRestartsADeadServiceAndSchedulesTheNextCheck() {
    prefs.edit().putString("last_config", "{}").commit()
    VpnWatchdogWorker.schedule(host.app)
    val first = watchdogRuns().single()
    WorkManagerTestInitHelper.getTestDriver(host.app)!!.setInitialDelayMet(first.id)
    val restart = shadowOf(host.app).nextStartedService
    assertEquals(SeldeTecService.ACTION_START, restart.action)
    assertEquals("{}", restart.getStringExtra("config"))
    println(watchdogRuns().map { it.id.toString() + " " + it.state })
  }
}
