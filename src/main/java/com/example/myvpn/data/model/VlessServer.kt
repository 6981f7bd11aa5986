package com.example.myvpn.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.net.URLDecoder

/** A server the user added by hand or from a vless:// link. */
@Entity(tableName = "vless_servers")
data class VlessServer(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val address: String,
    val port: Int = 443,
    val uuid: String,
    val flow: String? = null,
    val security: String = "tls",
    val network: String = "ws",
    val sni: String? = null,
    val fingerprint: String? = null,
    @ColumnInfo(name = "is_active") val isActive: Boolean = false,
    val path: String = "/",
    val wsHost: String? = null
) {
    companion object {
        /**
         * Parses vless://uuid@host:port?type=…&security=…&path=…&host=…&sni=…&flow=…&fp=…#name
         * (URL-decoded); null for anything that is not a valid vless link.
         */
        fun fromVlessUrl(url: String): VlessServer? = try { parse(url) } catch (e: IllegalArgumentException) { null }

        private fun parse(url: String): VlessServer? {
            val link = url.trim()
            if (!link.startsWith("vless://")) return null
            val body = link.removePrefix("vless://")
            val main = body.substringBefore('#')
            val uuid = main.substringBefore('@', "")
            // Splits on the last ':'. A missing '@' leaves uuid empty and a missing port leaves
            // host empty, and the check below rejects both.
            val hostPort = main.substringAfter('@').substringBefore('?')
            val host = hostPort.substringBeforeLast(':', "")
            val port = hostPort.substringAfterLast(':').toIntOrNull()
            if (uuid.isEmpty() || host.isEmpty() || port == null || port !in 1..65535) return null
            // Pairs without '=' are dropped, a value keeps any later '=', and a repeated key keeps
            // its last value.
            val params = main.substringAfter('?', "").split('&').filter { '=' in it }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
            return VlessServer(
                name = decode(body.substringAfter('#', "")).ifEmpty { host },
                address = host,
                port = port,
                uuid = decode(uuid),
                flow = params["flow"],
                security = params["security"] ?: "none",
                network = params["type"] ?: "tcp",
                sni = params["sni"],
                fingerprint = params["fp"],
                path = params["path"] ?: "/",
                wsHost = params["host"]
            )
        }

        /**
         * URLDecoder throws IllegalArgumentException on a malformed % escape, which fromVlessUrl
         * turns into null; '+' decodes to a space.
         */
        private fun decode(text: String): String = URLDecoder.decode(text, "UTF-8")
    }
}
