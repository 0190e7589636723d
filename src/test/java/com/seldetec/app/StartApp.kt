/*
 * Runs the app's whole start as a printed walkthrough rather than a check. It opens MainActivity,
 * calls VpnModule as JavaScript would, and prints every result and emitted event. The order is:
 * checkConfig, startVpn with the permission prompt answered yes, delivery of the started service
 * intents, and a wait for the engine. It then prints status, config, logs, the TUN settings, and a
 * TCP probe of the first server, and finishes with stopVpn and teardown.
 */
package com.seldetec.app

import android.app.Activity
import device.ShadowVpnServiceBuilder
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start: opens MainActivity and plays the JavaScript side on a sing-box config
 * (-Dconfig=FILE, else sample-config.json). Run by name, as the README says; `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    // The -Dconfig system property names a file to read as the config. Without it, the bundled
    // sample is used.
    val config = System.getProperty("config")?.let { File(it).readText() }
      ?: javaClass.getResource("sample-config.json")!!.readText()
    val host = AppHost { name, data -> println("event $name $data") }
    val activity = host.openActivity()
    val vpn = host.vpn
    fun show(name: String, block: (com.facebook.react.bridge.Promise) -> Unit) =
      host.call(block).also { println("$name: $it") }

    // A rejected check ends the run before anything starts.
    if (show("checkConfig") { vpn.checkConfig(config, it) }.rejection != null) return
    show("startVpn") { vpn.startVpn(config, it) }
    // The prompt appears only if permission is still needed. It is answered allowed, so the
    // pending config goes to the service.
    shadowOf(activity).nextStartedActivityForResult?.let {
      println("VPN permission prompt shown (request ${it.requestCode}): allowed")
      shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
    }
    // deliver hands the queued ACTION_START intent to the service, since Robolectric does not run
    // started services by itself.
    host.deliver()
    println(if (host.awaitWorker()) "connected" else "not connected: ${VpnState.lastError}")
    ShadowVpnServiceBuilder.lastEstablished?.run {
      println("TUN: mtu=$mtu address=$addresses routes=$routes dns=$dnsServers disallowed=$disallowedApplications session=$session")
    }
    show("getStatus") { vpn.getStatus(it) }
    show("getConfig") { vpn.getConfig(it) }
    show("getLogs") { vpn.getLogs(it) }
    // The first outbound with a "server" field gives the host and "server_port" for the TCP probe.
    // If no outbound has one, the probe is skipped.
    val server = JSONObject(config).optJSONArray("outbounds")?.let { outbounds ->
      (0 until outbounds.length()).map { outbounds.getJSONObject(it) }.firstOrNull { it.has("server") }
    }
    if (server != null) {
      show("checkServerHealth ${server.getString("server")}:${server.getInt("server_port")}") {
        vpn.checkServerHealth(server.getString("server"), server.getInt("server_port"), 2000, it)
      }
    }
    show("stopVpn") { vpn.stopVpn(it) }
    // The second deliver passes the stop intent on. close then destroys the service and joins its
    // threads before the final status is printed.
    host.deliver()
    host.close()
    println("status: ${VpnState.status}")
  }
}
