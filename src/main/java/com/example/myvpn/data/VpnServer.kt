/*
 * Describes one VPN server; only the first seven fields are required, and the rest default to
 * "ws", "tls", empty strings, "trial" or zero.
 */
package com.example.myvpn.data

/**
 * Equality compares every field, so two entries with the same id but different loadPercentage are
 * unequal.
 */
data class VpnServer(
    val id: String,
    val name: String,
    val country: String,
    val location: String,
    val address: String,
    val port: Int,
    val uuid: String,
    val network: String = "ws",
    val security: String = "tls",
    val path: String = "",
    val host: String = "",
    val sni: String = "",
    val publicKey: String = "",
    val shortId: String = "",
    val requiredPlan: String = "trial",
    val loadPercentage: Float = 0f,
    val isRecommended: Boolean = false
)
