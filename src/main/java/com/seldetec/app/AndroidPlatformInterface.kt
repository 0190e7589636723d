/*
 * Supplies the libbox core with the Android side of its platform hooks: opening the TUN device
 * through a VpnService builder, listing network interfaces, mapping between UIDs and package
 * names, and forwarding core log lines. openTun is called off the main thread, hands the build to
 * the main looper and blocks until it finishes; the resulting descriptor stays in tunFd until
 * close releases it. writeLog passes every message to VpnState and, on its first call only, logs a
 * summary of the vless and selector outbounds in VpnState.lastConfig. The remaining hooks return
 * fixed values or do nothing.
 */
package com.seldetec.app

import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.net.NetworkInterface
import java.util.Collections

private const val TAG = "SeldeTec"

/**
 * Implementation of PlatformInterface for sing-box on Android.
 */
class AndroidPlatformInterface(private val vpnService: VpnService) : PlatformInterface {

    /**
     * Main-looper handler that openTun posts the TUN build to.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Null until a build succeeds and again after close.
     */
    var tunFd: ParcelFileDescriptor? = null

    /**
     * Reports that no platform interface control is offered; the matching hook below has an empty
     * body.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = false
    override fun autoDetectInterfaceControl(fd: Int) {}

    override fun openTun(options: TunOptions): Int {
        // Called from a cgo thread; the TUN is built on the main thread while this thread waits.
        android.util.Log.e(TAG, "openTun CALLED from cgo thread")
        // Holds -1 until the main-thread build stores the descriptor number.
        val result = java.util.concurrent.atomic.AtomicInteger(-1)
        var exception: Exception? = null
        // One-count latch. The finally block counts it down whether the build succeeds or throws,
        // so await cannot hang on a failed build.
        val latch = java.util.concurrent.CountDownLatch(1)
        mainHandler.post {
            try {
                result.set(buildTunOnMainThread(options))
            } catch (e: Exception) {
                exception = e
                android.util.Log.e(TAG, "openTun error on main thread: ${e.message}", e)
            } finally {
                latch.countDown()
            }
        }
        try {
            // The calling thread must not be the main thread, or the posted block would queue
            // behind this wait and never run.
            latch.await()
        } catch (e: InterruptedException) {
            // The caller gives up on this TUN, so a build still queued must not open it later.
            mainHandler.removeCallbacksAndMessages(null)
            throw e
        }
        // A main-thread failure, such as a null establish, is rethrown here instead of returning a
        // descriptor.
        exception?.let { throw it }
        return result.get()
    }

    /**
     * Turns TunOptions into builder calls in this order: MTU, addresses, routes, DNS, excluded
     * apps, session name, establish. It runs on the main thread via openTun. On success it stores
     * the descriptor in tunFd, marks VpnState connected and returns the raw fd number, which tunFd
     * keeps owning.
     */
    private fun buildTunOnMainThread(options: TunOptions): Int {
        android.util.Log.e(TAG, "buildTunOnMainThread: creating VPN builder")
        val builder = vpnService.Builder()

        val mtu = options.mtu
        android.util.Log.e(TAG, "buildTun: mtu=$mtu")
        builder.setMtu(mtu)

        // IPv4 address
        val inet4 = options.inet4Address
        // Each prefix from the single-pass iterator becomes one addAddress with its address and
        // prefix length.
        while (inet4.hasNext()) {
            val prefix = inet4.next()
            android.util.Log.e(TAG, "buildTun: addAddress IPv4 ${prefix.address()}/${prefix.prefix()}")
            builder.addAddress(prefix.address(), prefix.prefix())
        }

        // IPv6 address
        val inet6 = options.inet6Address
        // Set by an IPv6 address and cleared by an explicit IPv6 route: then IPv6 takes the
        // default route below, instead of bypassing the tunnel.
        var inet6Default = false
        while (inet6.hasNext()) {
            val prefix = inet6.next()
            android.util.Log.e(TAG, "buildTun: addAddress IPv6 ${prefix.address()}/${prefix.prefix()}")
            builder.addAddress(prefix.address(), prefix.prefix())
            inet6Default = true
        }

        // Routes — add explicit routes from sing-box config
        val routes4 = options.inet4RouteAddress
        while (routes4.hasNext()) {
            val route = routes4.next()
            builder.addRoute(route.address(), route.prefix())
        }

        val routes6 = options.inet6RouteAddress
        while (routes6.hasNext()) {
            val route = routes6.next()
            builder.addRoute(route.address(), route.prefix())
            // Any single IPv6 route cancels the ::/0 default. For example, one IPv6 address and no
            // IPv6 routes leaves the flag true, while adding one IPv6 route makes it false. With
            // no IPv6 address the flag stays false either way.
            inet6Default = false
        }

        // Default IPv4 route, always added
        builder.addRoute("0.0.0.0", 0)
        // The IPv6 default route is added only with an IPv6 address and no explicit IPv6 route.
        if (inet6Default) builder.addRoute("::", 0)

        // DNS
        val dnsAddr = options.dnsServerAddress
        android.util.Log.e(TAG, "buildTun: dns=$dnsAddr")
        // An empty string skips the call, so no DNS server is set on the builder.
        if (dnsAddr.isNotEmpty()) {
            builder.addDnsServer(dnsAddr)
        }

        // Exclude our own app
        builder.addDisallowedApplication(vpnService.packageName)

        // Exclude packages requested by sing-box, skipping any that fail
        val excludeIter = options.excludePackage
        // A package the builder rejects is dropped, so one bad name does not stop the tunnel from
        // being built.
        while (excludeIter.hasNext()) {
            try {
                builder.addDisallowedApplication(excludeIter.next())
            } catch (_: Exception) {}
        }

        builder.setSession("Azimut VPN")

        android.util.Log.e(TAG, "buildTun: calling builder.establish()")
        // A null result becomes an exception that openTun rethrows on the waiting thread.
        val pfd = builder.establish()
            ?: throw IllegalStateException("VPN builder.establish() returned null — no VPN permission?")
        tunFd = pfd
        android.util.Log.e(TAG, "buildTun: SUCCESS fd=${pfd.fd}")
        // The status is set to connected as soon as the TUN exists.
        VpnState.setStatus("connected", context = vpnService)
        return pfd.fd
    }

    /**
     * Set by the first writeLog call, so the dump runs once per instance, even if lastConfig is
     * null or fails to parse.
     */
    private var configDumped = false

    /**
     * Each core log line goes to logcat and to VpnState.addLog before the one-time diagnostic
     * below.
     */
    override fun writeLog(message: String) {
        android.util.Log.e(TAG, "sing-box: $message")
        VpnState.addLog(message)

        // Dump outbound config diagnostics on first log message
        if (!configDumped) {
            configDumped = true
            val configStr = VpnState.lastConfig
            android.util.Log.e(TAG, "═══ DIAGNOSTIC: lastConfig is ${if (configStr == null) "NULL" else "${configStr.length} chars"} ═══")
            // With no stored config the dump is skipped for good, since configDumped is already
            // true.
            if (configStr == null) return
            try {
                val json = org.json.JSONObject(configStr)
                val outbounds = json.optJSONArray("outbounds")
                if (outbounds != null) {
                    // Only vless and selector outbounds are reported; other types are passed over.
                    for (i in 0 until outbounds.length()) {
                        val ob = outbounds.getJSONObject(i)
                        val tag = ob.optString("tag", "?")
                        val type = ob.optString("type", "?")

                        if (type == "vless") {
                            val tls = ob.optJSONObject("tls")
                            val reality = tls?.optJSONObject("reality")
                            val utls = tls?.optJSONObject("utls")
                            val sni = tls?.optString("server_name", "")
                            val pubKey = reality?.optString("public_key", "")
                            val shortId = reality?.optString("short_id", "")
                            val flow = ob.optString("flow", "")
                            val server = ob.optString("server", "")
                            val port = ob.optInt("server_port", 0)

                            android.util.Log.e(TAG, "═══ DIAGNOSTIC [$tag] ═══")
                            android.util.Log.e(TAG, "  server: $server:$port")
                            android.util.Log.e(TAG, "  sni: $sni")
                            // Only the first 16 characters of the public key are logged.
                            android.util.Log.e(TAG, "  public_key: ${pubKey?.take(16)}...")
                            android.util.Log.e(TAG, "  short_id: '$shortId'")
                            android.util.Log.e(TAG, "  flow: '$flow'")
                            android.util.Log.e(TAG, "  reality_enabled: ${reality?.optBoolean("enabled")}")
                            android.util.Log.e(TAG, "  fingerprint: ${utls?.optString("fingerprint")}")
                        } else if (type == "selector") {
                            val selOutbounds = ob.optJSONArray("outbounds")
                            val def = ob.optString("default", "")
                            android.util.Log.e(TAG, "═══ DIAGNOSTIC [selector/$tag] ═══")
                            android.util.Log.e(TAG, "  outbounds: $selOutbounds")
                            android.util.Log.e(TAG, "  default: $def")
                        }
                    }
                }
                // Log route.final
                val route = json.optJSONObject("route")
                android.util.Log.e(TAG, "═══ DIAGNOSTIC route.final: ${route?.optString("final")} ═══")
            } catch (e: Exception) {
                // Any JSON error ends the dump with this one line; the log message itself was
                // already recorded above.
                android.util.Log.e(TAG, "DIAGNOSTIC failed: ${e.message}")
            }
        }
    }
    override fun usePlatformDefaultInterfaceMonitor(): Boolean = false
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {}
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {}

    override fun underNetworkExtension(): Boolean = false
    override fun includeAllNetworks(): Boolean = false
    override fun clearDNSCache() {}

    override fun usePlatformInterfaceGetter(): Boolean = true

    /**
     * Lists interfaces that are up and not loopback, each with its index, MTU, name and addresses
     * as text. An exception at any point returns the interfaces gathered so far.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val result = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        try {
            val nets = NetworkInterface.getNetworkInterfaces()
            while (nets.hasMoreElements()) {
                val net = nets.nextElement()
                if (net.isLoopback || !net.isUp) continue
                val iface = io.nekohasekai.libbox.NetworkInterface()
                iface.index = net.index
                iface.mtu = net.mtu
                iface.name = net.name

                // An address with no host string becomes an empty string, so it still has a place
                // in the list.
                val addrList = Collections.list(net.inetAddresses).map { it.hostAddress ?: "" }

                iface.addresses = ListStringIterator(addrList)
                result.add(iface)
            }
        } catch (_: Exception) {}
        return ListNetworkInterfaceIterator(result)
    }

    /**
     * Always -1, so no owner is ever reported for a connection.
     */
    override fun findConnectionOwner(
        protocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): Int = -1

    override fun packageNameByUid(uid: Int): String {
        // Empty string when no package maps to the uid.
        return vpnService.packageManager.getNameForUid(uid) ?: ""
    }

    override fun uidByPackageName(packageName: String): Int {
        return try {
            // -1 for a package that isn't installed or for any other lookup failure.
            vpnService.packageManager.getApplicationInfo(packageName, 0).uid
        } catch (_: Exception) {
            -1
        }
    }

    override fun useProcFS(): Boolean = false

    /**
     * Wi-Fi state built from two empty strings.
     */
    override fun readWIFIState(): WIFIState = WIFIState("", "")

    /**
     * Closes the TUN descriptor, ignoring close errors, and clears tunFd; a second call does
     * nothing.
     */
    fun close() {
        try {
            tunFd?.close()
        } catch (_: Exception) {}
        tunFd = null
    }
}
