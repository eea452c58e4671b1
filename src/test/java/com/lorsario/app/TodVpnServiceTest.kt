/*
 * Robolectric tests that send start and stop intents to TodVpnService through one
 * ServiceController and check what the service does. They check SOCKS5 traffic echoed through its
 * port, the settings recorded by the VpnService.Builder shadow, the config path and descriptor
 * given to TProxyService, the static isRunning and startTimeMillis fields, and the state
 * broadcasts. setUp points the native library directory at the stubs folder and clears the static
 * shadow state. tearDown stops the service and waits until ports 1080 and 1081 both refuse
 * connections.
 */
package com.lorsario.app

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import hev.sockstun.TProxyService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowVpnServiceBuilder
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TodVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * create() runs onCreate once per test instance, and every later intent reaches this same
     * service object.
     */
    private val controller: ServiceController<TodVpnService> = Robolectric.buildService(TodVpnService::class.java).create()

    @Before
    fun setUp() {
        // The installer's part: the ciadpi stand-in is this app's native library.
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        // The builder record and the prepare result are static, so they are cleared before each
        // test.
        ShadowVpnServiceBuilder.last = null
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun tearDown() {
        send(TodVpnService.ACTION_STOP)
        assertRefused(1080)
        assertRefused(1081)
    }

    /**
     * startCommand(0, 1) delivers the intent with no flags and start id 1. A null mode is stored
     * as a null extra.
     */
    private fun send(action: String, mode: String? = null) = controller.withIntent(
        Intent(app, TodVpnService::class.java).setAction(action).putExtra(TodVpnService.EXTRA_MODE, mode)
    ).startCommand(0, 1)

    private fun start(mode: String) = send(TodVpnService.ACTION_START, mode)

    // Sends bytes through the SOCKS5 proxy at host:port to a local echo server and returns what
    // comes back; the proxy is given a few seconds to start listening.
    private fun echoThroughSocks(host: String, port: Int): String {
        // Port 0 takes a free loopback port. The echo thread accepts a single connection and
        // writes back exactly the five bytes it reads.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { echo ->
            thread { echo.accept().use { it.getOutputStream().write(it.getInputStream().readNBytes(5)) } }
            // Up to 50 attempts, 100 ms apart, give the proxy about five seconds to start
            // listening. A SOCKS-type Proxy makes the socket perform the SOCKS handshake itself,
            // and returning inside use closes it.
            repeat(50) {
                try {
                    Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress(host, port))).use { socket ->
                        socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), echo.localPort), 2000)
                        socket.getOutputStream().write("hello".toByteArray())
                        return String(socket.getInputStream().readNBytes(5))
                    }
                } catch (e: IOException) {
                    Thread.sleep(100)
                }
            }
        }
        throw AssertionError("no SOCKS5 proxy on $host:$port")
    }

    // Waits for a stopped listener's port to be free.
    private fun assertRefused(port: Int) {
        repeat(50) {
            // A successful connect means the port still listens, so the loop sleeps and retries.
            // An IOException such as a refused connection ends the wait.
            try { Socket("127.0.0.1", port).close(); Thread.sleep(100) } catch (e: IOException) { return }
        }
        throw AssertionError("port $port still open")
    }

    private fun stateBroadcasts() = shadowOf(app).broadcastIntents.count { it.action == "ZAPRET_STATE_CHANGED" }

    @Test
    fun vpnModeTunnelsTodThroughCiadpi() {
        // The installed package lets addAllowedApplication succeed, so the tunnel is limited to
        // that app.
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.todtv.tod" })
        start("VPN")
        assertTrue(TodVpnService.isRunning)
        assertTrue(TodVpnService.startTimeMillis > 0)
        assertEquals(1, stateBroadcasts())
        assertEquals("hello", echoThroughSocks("127.0.0.1", 1080))

        val tun = ShadowVpnServiceBuilder.last!!
        assertEquals(8500, tun.mtuValue)
        assertEquals(listOf("10.10.10.2/30"), tun.addresses)
        assertEquals(listOf("0.0.0.0/0"), tun.routes)
        assertEquals(listOf("1.1.1.1"), tun.dnsServers)
        assertEquals(listOf("com.todtv.tod"), tun.allowedApps)
        assertEquals(listOf<String>(), tun.disallowedApps)
        val config = File(app.filesDir, "tun.yml")
        assertEquals(config.absolutePath, TProxyService.configPath)
        // The descriptor handed to the tunnel library must be the one that establish() returned.
        assertEquals(tun.tun!!.fd, TProxyService.fd)
        assertFalse(config.readText().contains("mapdns"))
    }

    @Test
    fun streamModeProxiesOnAllInterfacesWithoutTun() {
        start("STREAM")
        assertTrue(TodVpnService.isRunning)
        // 127.0.0.2 reaches a listener on 0.0.0.0, not one on 127.0.0.1.
        assertEquals("hello", echoThroughSocks("127.0.0.2", 1080))
        // In this mode no builder is established and no tunnel config is started.
        assertNull(ShadowVpnServiceBuilder.last)
        assertNull(TProxyService.configPath)
    }

    @Test
    fun advancedModeRoutesThroughSmartRouterToCiadpi() {
        start("ADVANCED_VPN")
        assertEquals("hello", echoThroughSocks("127.0.0.1", 1080))
        assertEquals(listOf("198.18.0.2"), ShadowVpnServiceBuilder.last!!.dnsServers)
        assertEquals(listOf(app.packageName), ShadowVpnServiceBuilder.last!!.disallowedApps)
        assertTrue(File(app.filesDir, "tun.yml").readText().contains("mapdns:\n  address: 198.18.0.2"))
    }

    @Test
    fun screenFollowsServiceAndItsToggleStopsIt() {
        start("VPN")
        // The activity is built after the start, so it reads the running state when it is created.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val toggle = activity.findViewById<Button>(R.id.btnToggle)
        val status = activity.findViewById<TextView>(R.id.tvStatus)
        assertEquals("إيقاف", toggle.text.toString())
        assertEquals("متصل (VPN)", status.text.toString())
        // The start is moved back by 3,725,000 ms, which is 3725 s or 1 h 2 min 5 s. After the
        // broadcast and idling the looper, the timer redraws as 01:02:05.
        TodVpnService.startTimeMillis = System.currentTimeMillis() - 3_725_000
        app.sendBroadcast(Intent("ZAPRET_STATE_CHANGED").setPackage(app.packageName))
        shadowOf(activity.mainLooper).idle()
        assertEquals("01:02:05", activity.findViewById<TextView>(R.id.tvTimer).text.toString())

        toggle.performClick()
        // The toggle only requests ACTION_STOP through startService. The test captures that intent
        // and delivers it itself with start id 2.
        val stop = shadowOf(activity).nextStartedService
        assertEquals(TodVpnService.ACTION_STOP, stop.action)
        controller.withIntent(stop).startCommand(0, 2)
        assertRefused(1080)
        assertFalse(TodVpnService.isRunning)
        assertNull(TProxyService.configPath)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        shadowOf(activity.mainLooper).idle()
        assertEquals("تشغيل", toggle.text.toString())
        assertEquals("متوقف", status.text.toString())
    }

    @Test
    fun missingConsentUndoesTheStartUntilGranted() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        // Without consent, establish() returns null and the start is undone: the flag stays false
        // and port 1080 never accepts.
        start("VPN")
        assertFalse(TodVpnService.isRunning)
        assertRefused(1080)

        ShadowVpnService.setPrepareResult(null)
        start("VPN")
        assertTrue(TodVpnService.isRunning)
        // com.todtv.tod isn't installed: every app but this one is tunnelled.
        assertEquals(listOf(app.packageName), ShadowVpnServiceBuilder.last!!.disallowedApps)
        assertEquals(listOf<String>(), ShadowVpnServiceBuilder.last!!.allowedApps)
    }
}
