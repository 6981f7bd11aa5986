package com.example.myvpn.service

import kotlinx.coroutines.delay
import timber.log.Timber

/** Waits for the given delay, then retries the connection with the saved server */
internal suspend fun VpnService.reconnectAfterDelay(delayMs: Long) {
    delay(delayMs)
    // Bails out if the state left RECONNECTING during the delay, for example after a manual stop
    // or an earlier successful reconnect.
    if (connectionState != VpnService.ConnectionState.RECONNECTING) return
    cleanupForReconnect()
    // Incremented before startVpn, which resets it to zero only on a full successful start.
    reconnectAttempts++
    savedServer?.let { server ->
        startVpn(server)
    } ?: run {
        Timber.e("Cannot reconnect: no saved server config")
        connectionState = VpnService.ConnectionState.FAILED
        updateNotification("Error: no server configuration", isError = true)
    }
}
