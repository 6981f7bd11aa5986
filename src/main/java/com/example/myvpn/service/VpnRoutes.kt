package com.example.myvpn.service

/**
 * Routes all of IPv4 into the tunnel except [ip]/32, so the tunnel's own traffic to the server
 * leaves outside it. The smallest such set: for each prefix length 1..32, the sibling of the
 * server's own prefix of that length (32 routes).
 */
fun android.net.VpnService.Builder.addRoutesExcludingServer(ip: String): android.net.VpnService.Builder {
    val octets = ip.split('.').map { it.toInt() }
    require(octets.size == 4 && octets.all { it in 0..255 }) { "Not an IPv4 address: $ip" }
    val server = octets.fold(0L) { acc, octet -> (acc shl 8) or octet.toLong() }
    for (prefix in 1..32) {
        val hostBits = 32 - prefix
        val sibling = ((server xor (1L shl hostBits)) shr hostBits) shl hostBits
        addRoute(ipv4String(sibling), prefix)
    }
    return this
}

private fun ipv4String(value: Long): String =
    (3 downTo 0).joinToString(".") { ((value shr (it * 8)) and 0xFF).toString() }
