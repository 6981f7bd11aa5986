/*
 * Builds an Xray client configuration as pretty-printed JSON for one VLESS server. generateConfig
 * fills in a fixed local SOCKS inbound, three outbounds and routing rules. It leaves the proxy
 * outbound to createVlessOutbound, which takes its transport block from createStreamSettings based
 * on server.network and server.security. The nested data classes match the JSON layout field by
 * field. Gson skips null fields by default, so optional blocks left null do not appear in the
 * output.
 */
package com.example.myvpn.core

import com.example.myvpn.data.VpnServer
import com.google.gson.Gson
import com.google.gson.GsonBuilder

object XrayConfigGenerator {

    /**
     * Gson uses Kotlin property names as JSON keys, so renaming any field in the classes below
     * changes the key Xray reads.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    // --- Data classes ---

    data class XrayConfig(
        val log: LogConfig,
        val dns: DnsConfig? = null,
        val inbounds: List<InboundConfig>,
        val outbounds: List<OutboundConfig>,
        val routing: RoutingConfig
    )

    data class LogConfig(
        val loglevel: String
    )

    data class DnsConfig(
        val servers: List<String>
    )

    /**
     * settings is typed Any?, so Gson writes whatever object is passed using that object's own
     * fields; generateConfig passes a SocksInboundSettings here.
     */
    data class InboundConfig(
        val tag: String,
        val port: Int? = null,
        val listen: String? = null,
        val protocol: String,
        val settings: Any? = null,
        val sniffing: SniffingConfig? = null
    )

    data class SocksInboundSettings(
        val auth: String = "noauth",
        val udp: Boolean = true
    )

    /**
     * Turning sniffing on with http and tls lets the inbound recover the destination name from the
     * traffic for the listed protocols.
     */
    data class SniffingConfig(
        val enabled: Boolean,
        val destOverride: List<String>
    )

    data class OutboundConfig(
        val tag: String,
        val protocol: String,
        val settings: OutboundSettings,
        val streamSettings: StreamSettings? = null
    )

    /**
     * Only the proxy outbound sets vnext; the freedom and blackhole outbounds leave it null, so
     * their settings serialize as an empty object.
     */
    data class OutboundSettings(
        val vnext: List<VnextConfig>? = null
    )

    data class VnextConfig(
        val address: String,
        val port: Int,
        val users: List<UserConfig>
    )

    /**
     * flow stays null unless the server uses reality, so it is left out of the JSON for every
     * other security mode.
     */
    data class UserConfig(
        val id: String,
        val encryption: String,
        val level: Int,
        val flow: String? = null
    )

    data class StreamSettings(
        val network: String,
        val security: String,
        val wsSettings: WsSettings? = null,
        val grpcSettings: GrpcSettings? = null,
        val tlsSettings: TlsSettings? = null,
        val realitySettings: RealitySettings? = null
    )

    data class WsSettings(
        val path: String,
        val headers: Map<String, String>? = null
    )

    data class GrpcSettings(
        val serviceName: String
    )

    data class TlsSettings(
        val serverName: String,
        val allowInsecure: Boolean = false
    )

    /**
     * show and fingerprint keep their defaults because createStreamSettings sets only serverName,
     * publicKey and shortId.
     */
    data class RealitySettings(
        val show: Boolean = false,
        val fingerprint: String = "chrome",
        val serverName: String,
        val publicKey: String,
        val shortId: String = ""
    )

    data class RoutingConfig(
        val domainStrategy: String,
        val rules: List<RoutingRule>
    )

    /**
     * port is a string rather than an Int, so a value such as "443" goes into the JSON as text.
     */
    data class RoutingRule(
        val type: String = "field",
        val ip: List<String>? = null,
        val network: String? = null,
        val port: String? = null,
        val outboundTag: String
    )

    // --- Генерация ---

    fun generateConfig(server: VpnServer, serverIp: String): String {
        // createVlessOutbound comes first in the outbounds list, and Xray sends traffic that no
        // routing rule matches to the first outbound. Moving it would change where unmatched
        // traffic goes.
        val config = XrayConfig(
            log = LogConfig(loglevel = "warning"),

            dns = DnsConfig(servers = listOf("1.1.1.1", "8.8.8.8")),

            // Локальный SOCKS5 инбаунд
            inbounds = listOf(
                InboundConfig(
                    tag = "socks-in",
                    port = 10808,
                    listen = "127.0.0.1",
                    protocol = "socks",
                    settings = SocksInboundSettings(auth = "noauth", udp = true),
                    sniffing = SniffingConfig(
                        enabled = true,
                        destOverride = listOf("http", "tls")
                    )
                )
            ),

            outbounds = listOf(
                createVlessOutbound(server, serverIp),
                OutboundConfig(
                    tag = "direct",
                    protocol = "freedom",
                    settings = OutboundSettings()
                ),
                OutboundConfig(
                    tag = "block",
                    protocol = "blackhole",
                    settings = OutboundSettings()
                )
            ),

            routing = RoutingConfig(
                domainStrategy = "IPIfNonMatch",
                rules = listOf(
                    RoutingRule(
                        ip = listOf(
                            "127.0.0.0/8",
                            "10.0.0.0/8",
                            "172.16.0.0/12",
                            "192.168.0.0/16",
                            "169.254.0.0/16",
                            "fc00::/7",
                            "::1/128"
                        ),
                        outboundTag = "direct"
                    ),
                    RoutingRule(
                        network = "udp",
                        port = "443",
                        outboundTag = "block"
                    )
                )
            )
        )

        // Each call builds a fresh config from its arguments, so identical inputs always produce
        // identical JSON.
        return gson.toJson(config)
    }

    /**
     * The vnext address takes the serverIp argument, not server.address. server.address is still
     * used later as the fallback for the Host header and the TLS server name, so one can be an IP
     * while the other stays a host name.
     */
    private fun createVlessOutbound(server: VpnServer, serverIp: String): OutboundConfig {
        return OutboundConfig(
            tag = "proxy",
            protocol = "vless",
            settings = OutboundSettings(
                vnext = listOf(
                    VnextConfig(
                        address = serverIp,
                        port = server.port,
                        users = listOf(
                            UserConfig(
                                id = server.uuid,
                                encryption = "none",
                                level = 0,
                                flow = if (server.security == "reality") "xtls-rprx-vision" else null
                            )
                        )
                    )
                )
            ),
            streamSettings = createStreamSettings(server)
        )
    }

    /**
     * Any network other than ws, grpc or tcp falls to the else branch. That branch returns plain
     * tcp with security "none" and ignores server.security.
     */
    private fun createStreamSettings(server: VpnServer): StreamSettings {
        val network = server.network
        return when (network) {
            "ws" -> {
                // An empty path becomes "/", and an empty host falls back to server.address. A
                // tlsSettings block is added only when security is exactly "tls". With any other
                // security value, that value is still written to the security field but no TLS
                // block follows.
                StreamSettings(
                    network = "ws",
                    security = server.security,
                    wsSettings = WsSettings(
                        path = server.path.ifEmpty { "/" },
                        headers = mapOf("Host" to server.host.ifEmpty { server.address })
                    ),
                    tlsSettings = if (server.security == "tls") {
                        TlsSettings(
                            serverName = server.sni.ifEmpty { server.address },
                            allowInsecure = false
                        )
                    } else null
                )
            }
            "grpc" -> {
                // server.path is used as the gRPC serviceName without the "/" fallback that the ws
                // branch applies, so an empty path stays empty.
                StreamSettings(
                    network = "grpc",
                    security = server.security,
                    grpcSettings = GrpcSettings(serviceName = server.path),
                    tlsSettings = if (server.security == "tls") {
                        TlsSettings(
                            serverName = server.sni.ifEmpty { server.address },
                            allowInsecure = false
                        )
                    } else null
                )
            }
            "tcp" -> {
                // Only the tcp branch builds realitySettings. An empty sni falls back to the
                // address for TLS but to a fixed host name for reality. tlsSettings and
                // realitySettings are each gated on a different security value, so at most one of
                // them is non-null.
                StreamSettings(
                    network = "tcp",
                    security = server.security,
                    tlsSettings = if (server.security == "tls") {
                        TlsSettings(
                            serverName = server.sni.ifEmpty { server.address },
                            allowInsecure = false
                        )
                    } else null,
                    realitySettings = if (server.security == "reality") {
                        RealitySettings(
                            serverName = server.sni.ifEmpty { "www.google.com" },
                            publicKey = server.publicKey,
                            shortId = server.shortId
                        )
                    } else null
                )
            }
            else -> StreamSettings(network = "tcp", security = "none")
        }
    }
}
