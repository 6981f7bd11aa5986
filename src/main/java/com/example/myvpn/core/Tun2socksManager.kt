package com.example.myvpn.core

import android.content.Context
import android.os.ParcelFileDescriptor
import hev.sockstun.TProxyService
import java.io.File
import timber.log.Timber

/**
 * Runs hev-socks5-tunnel (TProxyService): packets of the TUN interface go to the local SOCKS5
 * inbound of the Xray core.
 */
class Tun2socksManager(private val context: Context) {

    @Volatile
    var isRunning = false
        private set

    /** Writes the tunnel config into filesDir and starts the native tunnel on the interface's fd. */
    fun start(pfd: ParcelFileDescriptor, socksPort: Int): Boolean {
        if (isRunning) return true
        return try {
            val config = File(context.filesDir, "tun2socks.yml")
            config.writeText(
                """
                |tunnel:
                |  mtu: 1500
                |
                |socks5:
                |  port: $socksPort
                |  address: 127.0.0.1
                |  udp: 'udp'
                |
                |misc:
                |  log-level: warn
                |""".trimMargin()
            )
            TProxyService.TProxyStartService(config.absolutePath, pfd.fd)
            isRunning = true
            Timber.i("tun2socks started → 127.0.0.1:$socksPort")
            true
        } catch (e: Throwable) {
            // Throwable: a missing native library is an UnsatisfiedLinkError.
            Timber.e(e, "Failed to start tun2socks: ${e.message}")
            false
        }
    }

    fun stop() {
        if (!isRunning) return
        try {
            TProxyService.TProxyStopService()
            Timber.i("tun2socks stopped")
        } catch (e: Throwable) {
            Timber.e(e, "Error stopping tun2socks: ${e.message}")
        }
        isRunning = false
    }
}
