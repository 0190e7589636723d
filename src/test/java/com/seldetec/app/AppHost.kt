package com.seldetec.app

import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import androidx.work.testing.WorkManagerTestInitHelper
import device.ShadowVpnServiceBuilder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** A JavaScript promise: what a native method settles it with. */
class JsPromise : Promise {
  private val latch = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var rejection: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    latch.countDown()
  }

  override fun reject(code: String, message: String?) {
    rejection = "$code: $message"
    latch.countDown()
  }

  fun await(): JsPromise = apply { check(latch.await(15, TimeUnit.SECONDS)) { "promise never settled" } }

  val map: Map<String, Any?> get() = (value as WritableMap).toHashMap()
  val list: List<Any?> get() = (value as WritableArray).toArrayList()

  override fun toString() = rejection?.let { "rejected $it" } ?: "resolved ${value}"
}

/**
 * Plays what is around the app under Robolectric: the JavaScript side (calls and event listeners)
 * and Android's part (WorkManager's start-up, handing started services their intents).
 */
class AppHost(private val onEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  var service: ServiceController<SeldeTecService>? = null
  private var startId = 0

  init {
    VpnState.reset()
    VpnState.clearLogs()
    VpnModule.pendingConfig = null
    ShadowVpnServiceBuilder.lastEstablished = null
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    reactContext.registerJSModule(RCTDeviceEventEmitter::class.java, RCTDeviceEventEmitter { name, data ->
      val map = (data as WritableMap).toHashMap()
      events.add(name to map)
      onEvent(name, map)
    })
  }

  val reactContext: ReactApplicationContext get() = app.reactHost.currentReactContext!!
  val vpn: VpnModule get() = reactContext.getNativeModule(VpnModule::class.java)!!

  /** Opens MainActivity as the launcher does. */
  fun openActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  fun call(block: (Promise) -> Unit): JsPromise = JsPromise().also(block).await()

  /** Hands every service intent the app started to the service, as Android would. */
  fun deliver(): Int {
    var handed = 0
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: return handed
      start(intent)
      handed++
    }
  }

  fun start(intent: Intent?): Int {
    val controller = service ?: Robolectric.buildService(SeldeTecService::class.java, intent).create().also { service = it }
    return controller.get().onStartCommand(intent, 0, ++startId)
  }

  fun startIntent(config: String?, action: String? = SeldeTecService.ACTION_START) =
    Intent(app, SeldeTecService::class.java).setAction(action).putExtra(SeldeTecService.EXTRA_CONFIG, config)

  /** Idles the main looper until the engine worker is done; true when the status became [status]. */
  fun awaitWorker(status: String = "connected", seconds: Long = 15): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end && (workers().isNotEmpty() || VpnState.status == "connecting")) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return VpnState.status == status
  }

  private fun workers() = Thread.getAllStackTraces().keys.filter {
    it.isAlive && it.name in setOf("sing-box-worker", "health-reconnect", "tcp-probe-reconnect", "stale-tunnel-restart")
  }

  /** Destroys the service and waits for the threads it started. */
  fun close() {
    service?.destroy()
    service = null
    workers().forEach { it.join(5000) }
  }
}
