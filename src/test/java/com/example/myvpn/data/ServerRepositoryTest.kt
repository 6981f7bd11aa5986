package com.example.myvpn.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.myvpn.data.dao.AppDatabase
import com.example.myvpn.data.model.VlessServer
import com.example.myvpn.data.repository.ServerRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerRepositoryTest {
    @Test fun storesImportsActivatesUpdatesAndDeletesServers() = runBlocking {
        // The in-memory database holds no data between tests and is closed at the end of this one.
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()
        val repo = ServerRepository(db.vlessServerDao())
        // addServer and importFromVlessUrl return the new row id, which the later lookups use.
        val de = repo.addServer(VlessServer(name = "DE", address = "de1.example", uuid = "u1"))
        val nl = repo.importFromVlessUrl("vless://u2@nl1.example:8443?type=tcp&security=reality#NL").getOrThrow()
        assertEquals("Неверный формат vless:// ссылки", repo.importFromVlessUrl("https://nl1.example").exceptionOrNull()?.message)
        assertEquals(listOf("DE", "NL"), repo.allServers.first().map { it.name })
        repo.setActiveServer(de)
        repo.setActiveServer(nl)
        // Activating nl after de leaves only nl active.
        assertEquals(listOf(false, true), repo.allServers.first().map { it.isActive })
        assertEquals(nl, repo.getActiveServer()!!.id)
        repo.updateServer(repo.getServerById(de)!!.copy(port = 8080))
        assertEquals(8080, repo.getServerById(de)!!.port)
        assertEquals(2, repo.getServerCount())
        repo.deleteServer(repo.getServerById(de)!!)
        assertEquals(listOf("NL"), repo.allServers.first().map { it.name })
        repo.deleteServerById(nl)
        assertEquals(0, repo.getServerCount())
        db.close()
    }

    @Test fun vlessLinksParseDecodedWithDefaultsElseNull() {
        // Leading and trailing spaces are trimmed. The uuid, path and fragment are
        // percent-decoded, and + in the name becomes a space.
        val full = " vless://u%2D1@de1.example:443?type=ws&security=tls&path=%2Fws%3Fed%3D2048&host=cdn.example" +
            "&sni=de1.example&flow=xtls-rprx-vision&fp=chrome#%D0%93%D0%B5%D1%80%D0%BC%D0%B0%D0%BD%D0%B8%D1%8F+1 "
        assertEquals(VlessServer(name = "Германия 1", address = "de1.example", port = 443, uuid = "u-1", flow = "xtls-rprx-vision",
            security = "tls", network = "ws", sni = "de1.example", fingerprint = "chrome", path = "/ws?ed=2048", wsHost = "cdn.example"),
            VlessServer.fromVlessUrl(full))
        // Without a query or fragment, the name is the host, security is none and network is tcp.
        assertEquals(VlessServer(name = "nl1.example", address = "nl1.example", port = 8443, uuid = "u", security = "none", network = "tcp"),
            VlessServer.fromVlessUrl("vless://u@nl1.example:8443"))
        // Each input is rejected: empty string, other scheme, no user, empty host, no port, port
        // 0, port above 65535, and a bad percent escape in the fragment.
        listOf("", "vmess://u@h:443", "vless://h:443", "vless://u@:443", "vless://u@h", "vless://u@h:0", "vless://u@h:70000", "vless://u@h:443#%ZZ")
            .forEach { assertNull(it, VlessServer.fromVlessUrl(it)) }
    }
}
