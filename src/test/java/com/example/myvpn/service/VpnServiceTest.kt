/*
 * Runs VpnService end to end against BackendStandIn. A connect intent carries a Gson-serialized
 * server, and the test then checks the tun builder, the core config, the tunnel config, the
 * notification, backend registration, heartbeats and the shared ServiceState. setUp signs in a
 * user with a 30-day subscription and shortens the companion's reconnect delay and health-check
 * interval so retries happen within waitUntil. tearDown restores these static values for other
 * tests. Further tests cover network loss, a stopped core, an unresolvable host and the route
 * split that leaves out the server address.
 */
package com.example.myvpn.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.myvpn.core.XrayConfigGenerator
import com.example.myvpn.data.AuthManager
import com.example.myvpn.data.SettingsManager
import com.example.myvpn.data.VpnServer
import com.example.myvpn.service.VpnService.ConnectionState.*
import com.example.myvpn.shadows.ShadowTProxyService
import com.example.myvpn.shadows.ShadowVpnServiceBuilder
import com.example.myvpn.stubs.BackendStandIn
import com.example.myvpn.ui.screens.ServiceState
import com.example.myvpn.ui.screens.VpnState
import com.example.myvpn.waitUntil
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Job
import libv2ray.Libv2ray
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val server = VpnServer("de-1", "Германия", "DE", "Frankfurt", "de1.example", 443,
        "2f6c1a7e-4b8d-4e0a-9c3b-5d1e8f7a6b21", path = "/ws", host = "de1.example", sni = "de1.example")
    /**
     * The companion's original timings, saved here and restored in tearDown.
     */
    private val knobs = listOf(VpnService.reconnectDelayMs, VpnService.healthCheckIntervalMs)
    private lateinit var backend: BackendStandIn
    private lateinit var user: String

    @Before
    fun setUp() {
        backend = BackendStandIn.start()
        user = backend.addUser("a@example.com", "Anna", "anna")
        backend.giveSubscription(user, "monthly", 30)
        val (access, refresh) = backend.issueTokens(user)
        AuthManager(app).saveTokens(access, refresh)
        // Short timings make reconnects and health checks fire quickly under waitUntil.
        VpnService.reconnectDelayMs = 20
        VpnService.healthCheckIntervalMs = 50
    }

    @After
    fun tearDown() {
        backend.stop()
        VpnService.reconnectDelayMs = knobs[0]
        VpnService.healthCheckIntervalMs = knobs[1]
    }


    /**
     * Creates the service and delivers an ACTION_CONNECT intent with start id 1. It returns the
     * controller so later intents reach the same service instance.
     */
    private fun connect(s: VpnServer = server) = Robolectric.buildService(VpnService::class.java,
        Intent(VpnService.ACTION_CONNECT).putExtra(VpnService.EXTRA_SERVER, Gson().toJson(s))).create().startCommand(0, 1)

    /**
     * Reads the text of notification id 1, which is the foreground notification.
     */
    private fun VpnService.note() = getSystemService(NotificationManager::class.java)
        .let { shadowOf(it).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    @Test
    fun connectIntentRunsSessionAndDisconnectEndsIt() {
        val controller = connect()
        val service = controller.get()
        // Connecting is asynchronous, so the test polls until the service is CONNECTED and the
        // backend records de-1.
        waitUntil { service.connectionState == CONNECTED && backend.connectedServer(user) == "de-1" }

        val tun = ShadowVpnServiceBuilder.last
        assertEquals(listOf("10.0.0.2/24"), tun.addresses)
        assertEquals(listOf("1.1.1.1", "8.8.8.8"), tun.dnsServers)
        assertEquals(32, tun.routes.size)
        assertFalse(covered(tun.routes, "127.0.0.1"))
        val config = XrayConfigGenerator.generateConfig(server, "127.0.0.1")
        assertEquals(config, Libv2ray.lastController.lastConfig)
        assertEquals(config, File(app.filesDir, "xray_config.json").readText())
        assertTrue("port: 10808" in ShadowTProxyService.configText)
        assertEquals(tun.tun.fd, ShadowTProxyService.fd)
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Подключено к Германия", service.note())
        assertEquals("Германия", (ServiceState.STATE.value as VpnState.CONNECTED).config.name)
        // Heartbeats reach the backend only some time after CONNECTED, so this is polled too.
        waitUntil { backend.heartbeats(user) > 0 }

        // Disconnect goes through the same controller as start id 2.
        controller.withIntent(Intent(VpnService.ACTION_DISCONNECT)).startCommand(0, 2)
        waitUntil { backend.connectedServer(user) == null && shadowOf(service).isStoppedBySelf }
        assertEquals(DISCONNECTED, service.connectionState)
        assertEquals(VpnState.DISCONNECTED, ServiceState.STATE.value)
        assertFalse(ShadowTProxyService.running || Libv2ray.lastController.isRunning)
        assertFalse(File(app.filesDir, "xray_config.json").exists())
        assertNull(service.vpnInterface)
        assertTrue(shadowOf(service).isForegroundStopped)
        // The network callback registered while connected has been removed.
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
    }

    @Test
    fun networkLossAndStoppedCoreReconnect() {
        val service = connect().get()
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        // Until the startup job has ended (health check and reset timer left), network back is ignored.
        waitUntil { callbacks.isNotEmpty() && service.scope.coroutineContext[Job]!!.children.count() == 2 }
        // Exactly one callback is registered.
        val callback = callbacks.single()

        // Losing the network sets RECONNECTING at once and updates the notification text.
        callback.onLost(ShadowNetwork.newInstance(1))
        assertEquals(RECONNECTING, service.connectionState)
        assertEquals("Сеть потеряна, переподключение…", service.note())
        // A new network leads to a second tunnel start and CONNECTED again.
        callback.onAvailable(ShadowNetwork.newInstance(2))
        waitUntil { ShadowTProxyService.startCount == 2 && service.connectionState == CONNECTED }

        // Health check: a core that stopped under a connected session starts a reconnect.
        service.xrayManager!!.stop()
        // the attempt counter goes back to 0 just after CONNECTED is set
        waitUntil { ShadowTProxyService.startCount == 3 && service.connectionState == CONNECTED && service.reconnectAttempts == 0 }
    }

    @Test
    fun unresolvableServerFailsAtOnceOrAfterRetries() {
        SettingsManager(app).isAutoReconnectEnabled = false
        // This address cannot be resolved. With auto-reconnect off, the service fails without
        // retrying and never builds a tun.
        val controller = connect(server.copy(address = "nowhere.example"))
        val service = controller.get()
        // the state is published to the screens just after it is set, the notification after that
        waitUntil { service.connectionState == FAILED && ServiceState.STATE.value is VpnState.ERROR && service.note() != "Подключение…" }
        assertEquals(0, service.reconnectAttempts)
        assertEquals(VpnState.ERROR("Не удалось подключиться к Германия"), ServiceState.STATE.value)
        assertEquals("Не удалось подключиться к Германия", service.note())
        assertNull(ShadowVpnServiceBuilder.last)

        SettingsManager(app).isAutoReconnectEnabled = true
        // The same service gets another start; with auto-reconnect on, it retries until
        // MAX_RECONNECT_ATTEMPTS and then ends in FAILED.
        controller.startCommand(0, 2)
        waitUntil { service.connectionState == FAILED }
        assertEquals(VpnService.MAX_RECONNECT_ATTEMPTS, service.reconnectAttempts)
    }

    @Test
    fun routesCoverEverythingButTheServer() {
        // Called on a Builder of a plain VpnService; ShadowVpnServiceBuilder.last records the
        // routes it was given.
        VpnService().Builder().addRoutesExcludingServer("203.0.113.77")
        val routes = ShadowVpnServiceBuilder.last.routes
        assertEquals(32, routes.size)
        // Each route covers 2^(32 - prefix) addresses, for example 2^31 for a /1. The sum must be
        // 2^32 - 1, which is every address but one.
        assertEquals((1L shl 32) - 1, routes.sumOf { 1L shl (32 - it.substringAfter('/').toInt()) })
        for (ip in listOf("0.0.0.0", "10.1.2.3", "203.0.113.76", "203.0.113.78", "255.255.255.255"))
            assertTrue(ip, covered(routes, ip))
        assertFalse(covered(routes, "203.0.113.77"))
        // A three-octet address is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { VpnService().Builder().addRoutesExcludingServer("1.2.3") }
    }

    private fun ipv4(s: String) = s.split('.').fold(0L) { a, o -> a * 256 + o.toLong() }

    /**
     * An address is covered when it matches a route base in the top prefix bits, found by shifting
     * both right by 32 minus the prefix; a /32 gives a shift of 0, which means an exact match.
     */
    private fun covered(routes: List<String>, ip: String) = routes.any {
        val shift = 32 - it.substringAfter('/').toInt()
        ipv4(it.substringBefore('/')) shr shift == ipv4(ip) shr shift
    }
}
