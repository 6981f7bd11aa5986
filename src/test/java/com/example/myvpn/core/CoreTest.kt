/*
 * Checks the JSON that XrayConfigGenerator builds for each network and security mix, then the
 * start and stop lifecycle of XrayManager and Tun2socksManager. Helpers build a VpnServer that
 * differs only in network, security, path, host and sni. They read the first outbound and its
 * first vnext user out of the generated config. The lifecycle tests use the read end of a pipe as
 * the tun descriptor and read back what Libv2ray and ShadowTProxyService recorded, so each start
 * must come before the counter, config and stop checks.
 */
package com.example.myvpn.core

import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import com.example.myvpn.data.VpnServer
import com.example.myvpn.service.VpnService
import com.example.myvpn.shadows.ShadowTProxyService
import java.io.File
import libv2ray.Libv2ray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Read end of a fresh pipe, passed wherever a tun descriptor is needed; the tun2socks test
     * compares its fd with the one the service received.
     */
    private val tun = ParcelFileDescriptor.createPipe()[0]

    /**
     * Every other field is fixed by position; with path, host and sni left empty, the assertions
     * below show the generator falling back to "/" and to the address s.example.
     */
    private fun server(network: String, security: String, path: String = "", host: String = "", sni: String = "") =
        VpnServer("s", "S", "DE", "F", "s.example", 8443, "uuid-1", network, security, path, host, sni, "pk", "sid")

    private fun outbound(s: VpnServer) =
        JSONObject(XrayConfigGenerator.generateConfig(s, "192.0.2.7")).getJSONArray("outbounds").getJSONObject(0)

    /**
     * The first user of the first vnext entry, which is where flow is set or left out.
     */
    private fun JSONObject.user() = getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        .getJSONArray("users").getJSONObject(0)

    @Test
    fun configPerNetworkAndSecurity() {
        val config = JSONObject(XrayConfigGenerator.generateConfig(server("ws", "tls"), "192.0.2.7"))
        assertEquals(10808, config.getJSONArray("inbounds").getJSONObject(0).getInt("port"))
        val ws = config.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("192.0.2.7", ws.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"))
        // ws with tls carries no flow; only the tcp with reality case below gets xtls-rprx-vision.
        assertFalse(ws.user().has("flow"))
        val wsStream = ws.getJSONObject("streamSettings")
        // An empty path becomes "/" and an empty host becomes the server address, which also
        // serves as the TLS serverName when sni is empty.
        assertEquals("/", wsStream.getJSONObject("wsSettings").getString("path"))
        assertEquals("s.example", wsStream.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))
        assertEquals("s.example", wsStream.getJSONObject("tlsSettings").getString("serverName"))
        val wsSet = outbound(server("ws", "tls", "/p", "h.example")).getJSONObject("streamSettings").getJSONObject("wsSettings")
        assertEquals("/p h.example", wsSet.getString("path") + " " + wsSet.getJSONObject("headers").getString("Host"))

        // For grpc the path argument becomes serviceName, and a non-empty sni replaces the address
        // as serverName.
        val grpc = outbound(server("grpc", "tls", "svc", sni = "sni.example")).getJSONObject("streamSettings")
        assertEquals("svc", grpc.getJSONObject("grpcSettings").getString("serviceName"))
        assertEquals("sni.example", grpc.getJSONObject("tlsSettings").getString("serverName"))

        // Reality uses a fixed serverName rather than the address, takes publicKey pk and shortId
        // sid from the server, and drops tlsSettings.
        val reality = outbound(server("tcp", "reality"))
        assertEquals("xtls-rprx-vision", reality.user().getString("flow"))
        val r = reality.getJSONObject("streamSettings")
        assertFalse(r.has("tlsSettings"))
        assertEquals("www.google.com pk sid", r.getJSONObject("realitySettings").let {
            it.getString("serverName") + " " + it.getString("publicKey") + " " + it.getString("shortId") })

        // Both an explicit none and the quic network end up as plain tcp with security none, with
        // no TLS or Reality block and no flow.
        for (s in listOf(server("tcp", "none"), server("quic", "tls"))) {
            val o = outbound(s)
            val st = o.getJSONObject("streamSettings")
            assertEquals("tcp none", st.getString("network") + " " + st.getString("security"))
            assertFalse(st.has("tlsSettings") || st.has("realitySettings") || o.user().has("flow"))
        }
    }

    @Test
    fun xrayStartsOnceStopsAndCounts() {
        val s = server("ws", "tls")
        val xray = XrayManager(app, VpnService())
        // Before any start, the stats pair is zero in both directions.
        assertEquals(0L to 0L, xray.getStats())
        assertTrue(xray.start(s, tun, "192.0.2.7"))
        val core = Libv2ray.lastController
        assertEquals(XrayConfigGenerator.generateConfig(s, "192.0.2.7"), core.lastConfig)
        assertEquals(app.filesDir.absolutePath, Libv2ray.envPath)
        // A second start with the same server still returns true, but it makes no new controller
        // and no second core start.
        assertTrue(xray.start(s, tun, "192.0.2.7"))
        assertSame(core, Libv2ray.lastController)
        assertEquals(1, core.startCount)
        // While running, the stats pair reads 1024 in each direction.
        assertEquals(1024L to 1024L, xray.getStats())

        // stop must clear both running flags, delete the xray_config.json written on start, and
        // reset the stats to zero.
        xray.stop()
        assertFalse(xray.isRunning || core.isRunning)
        assertFalse(File(app.filesDir, "xray_config.json").exists())
        assertEquals(0L to 0L, xray.getStats())
    }

    @Test
    fun tun2socksWritesConfigStartsAndStops() {
        val t = Tun2socksManager(app)
        // The first start is made to throw inside the tunnel service, so start returns false and
        // isRunning stays false; the next start succeeds, so the error affects only that call.
        ShadowTProxyService.startError = RuntimeException("no tun")
        assertFalse(t.start(tun, 10808))
        assertFalse(t.isRunning)

        assertTrue(t.start(tun, 10808))
        // A repeated start while running is counted once by the service.
        assertTrue(t.start(tun, 10808))
        assertEquals(1, ShadowTProxyService.startCount)
        assertEquals(File(app.filesDir, "tun2socks.yml").absolutePath, ShadowTProxyService.configPath)
        assertEquals(tun.fd, ShadowTProxyService.fd)
        // The tun2socks.yml text must hold the MTU, the SOCKS port passed in, the loopback address
        // and the udp mode.
        for (line in listOf("mtu: 1500", "port: 10808", "address: 127.0.0.1", "udp: 'udp'"))
            assertTrue(line, line in ShadowTProxyService.configText)

        // A second stop reaches the service no more than once.
        t.stop()
        t.stop()
        assertEquals(1, ShadowTProxyService.stopCount)
        assertFalse(t.isRunning || ShadowTProxyService.running)
    }
}
