/*
 * Brings up a VPN session in a fixed order: resolve the server host, establish the tun interface
 * with routes built around that IP, start the Xray core on it, then start tun2socks. Each failing
 * step releases what earlier steps opened and calls handleStartupFailure. Only full success marks
 * the service connected and starts its monitors.
 */
package com.example.myvpn.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.system.OsConstants
import com.example.myvpn.MainActivity
import com.example.myvpn.core.Tun2socksManager
import com.example.myvpn.core.XrayManager
import com.example.myvpn.data.VpnServer
import timber.log.Timber

/** Internal helper for the startup logic (called from scope) */
internal suspend fun VpnService.startVpnSession(server: VpnServer) {
    try {
        Timber.d(
            "Server: ${server.address}:${server.port}, " +
            "security=${server.security}, network=${server.network}, path=${server.path}"
        )

        // Resolving runs before the Builder so the IP is known when routes are added. A null
        // result aborts before anything is opened.
        resolvedServerIp = resolveServerAddress(server.address)
        if (resolvedServerIp == null) {
            Timber.e("Failed to resolve server address: ${server.address}")
            handleStartupFailure()
            return
        }

        val builder = Builder()
            .setSession(server.name)
            .addAddress("10.0.0.2", 24)
            .addDnsServer("1.1.1.1")
            .addDnsServer("8.8.8.8")
            .setMtu(1500)
            .setBlocking(false)
            .allowFamily(OsConstants.AF_INET)
            .addDisallowedApplication(packageName)

        if (resolvedServerIp != null) {
            builder.addRoutesExcludingServer(resolvedServerIp!!)
        } else {
            builder.addRoute("0.0.0.0", 0)
        }

        builder.setConfigureIntent(
            PendingIntent.getActivity(
                this, 0, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
        )

        // establish() returns null if the app is not prepared for VPN use. No other resource
        // exists yet to release.
        vpnInterface = builder.establish()
        vpnInterface?.fd ?: run {
            Timber.e("Failed to establish VPN interface")
            handleStartupFailure()
            return
        }

        try {
            xrayManager = XrayManager(this@startVpnSession, this@startVpnSession)
            // A false or null start result is turned into an exception, so one catch block stops
            // Xray and closes the interface.
            val started = xrayManager?.start(server, vpnInterface!!, resolvedServerIp!!)
            if (started != true) {
                throw Exception("Failed to start Xray core")
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to start Xray core: ${e.message}")
            e.printStackTrace()
            xrayManager?.stop()
            xrayManager = null
            vpnInterface?.close()
            vpnInterface = null
            handleStartupFailure()
            return
        }

        tun2socksManager = Tun2socksManager(this@startVpnSession)
        val tun2socksStarted = tun2socksManager?.start(vpnInterface!!, 10808)
        if (tun2socksStarted != true) {
            Timber.e("Failed to start tun2socks")
            tun2socksManager = null
            xrayManager?.stop()
            xrayManager = null
            vpnInterface?.close()
            vpnInterface = null
            handleStartupFailure()
            return
        }

        // reconnectAttempts resets only on success. reconnectAfterDelay increments it before each
        // retry.
        isRunning = true
        VpnService.isConnected = true
        connectionState = VpnService.ConnectionState.CONNECTED
        lastSuccessfulConnection = System.currentTimeMillis()
        reconnectAttempts = 0

        getSystemService(NotificationManager::class.java)
            .notify(VpnService.NOTIFICATION_ID, createConnectedNotification(server))

        // These start last, so a failed start leaves no monitors running.
        startHealthCheck()
        startReconnectResetTimer()
        startNetworkListener()

    } catch (e: Exception) {
        Timber.e(e, "Failed to start VPN: ${e.message}")
        handleStartupFailure()
    }
}
