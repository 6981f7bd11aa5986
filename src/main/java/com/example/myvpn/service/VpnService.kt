/*
 * Runs one VPN session as a foreground service and keeps connectionState, which each assignment
 * mirrors into ServiceState.STATE for the screens. A connect intent stores the server and launches
 * the startup in scope. A failed startup or a failed health check goes through
 * handleStartupFailure, which tears down with cleanupForReconnect and then either schedules a
 * delayed retry or ends FAILED. Network callbacks park a CONNECTED session in RECONNECTING and
 * retry when the network returns. stopSession adds the network listener and pending jobs to that
 * teardown, and disconnect and onDestroy then tell the backend in a NonCancellable coroutine.
 */
package com.example.myvpn.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.ParcelFileDescriptor
import com.example.myvpn.MainActivity
import com.example.myvpn.core.Tun2socksManager
import com.example.myvpn.core.XrayManager
import com.example.myvpn.data.ApiService
import com.example.myvpn.data.AuthManager
import com.example.myvpn.data.SettingsManager
import com.example.myvpn.data.VpnServer
import com.example.myvpn.ui.screens.ServiceState
import com.example.myvpn.ui.screens.VpnState
import com.example.myvpn.ui.screens.toVpnConfig
import com.google.gson.Gson
import java.net.Inet4Address
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The VPN session: TUN interface, Xray core (SOCKS on 10808) and tun2socks between them. Started
 * with [ACTION_CONNECT] (+ [EXTRA_SERVER]) and stopped with [ACTION_DISCONNECT]; the startup itself
 * lives in VpnServiceStartup.kt, the delayed retry in VpnServiceReconnect.kt.
 */
class VpnService : android.net.VpnService() {

    /**
     * RECONNECTING covers both a scheduled retry and the wait for the network, and the screens
     * show it as CONNECTING.
     */
    enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING, FAILED }

    companion object {
        const val ACTION_CONNECT = "com.example.myvpn.action.CONNECT"
        const val ACTION_DISCONNECT = "com.example.myvpn.action.DISCONNECT"
        const val EXTRA_SERVER = "server"
        const val NOTIFICATION_ID = 1
        const val CHANNEL_ID = "vpn_status"
        /**
         * handleStartupFailure compares reconnectAttempts with this; the reset timer puts the
         * counter back to 0 after a stable period.
         */
        const val MAX_RECONNECT_ATTEMPTS = 3

        /** Timings in ms; vars so that tests can shorten them. */
        @Volatile var reconnectDelayMs = 2_000L
        @Volatile var healthCheckIntervalMs = 30_000L
        @Volatile var stablePeriodMs = 60_000L

        /**
         * Cleared at every teardown: cleanupForReconnect, disconnect and onDestroy.
         */
        @Volatile
        var isConnected = false

        /** Network back: a service waiting in RECONNECTING retries now (unless a start is under way). */
        @JvmStatic
        fun handleNetworkAvailable(service: VpnService) {
            // Only a session parked in RECONNECTING reacts; a CONNECTED, FAILED or DISCONNECTED
            // one ignores the callback.
            if (service.connectionState != ConnectionState.RECONNECTING) return
            // No retry is scheduled while the startup job is still active, so this path never
            // starts a second overlapping startup.
            if (service.sessionJob?.isActive == true) return
            Timber.i("Network available again, reconnecting")
            service.scheduleReconnect()
        }

        /** Network lost: a connected service waits in RECONNECTING until the network returns. */
        @JvmStatic
        fun handleNetworkLost(service: VpnService) {
            // Nothing is torn down here: core and tunnel keep running, and the health check skips
            // its turns while the state is RECONNECTING.
            if (service.connectionState != ConnectionState.CONNECTED) return
            service.connectionState = ConnectionState.RECONNECTING
            service.updateNotification("Сеть потеряна, переподключение…", isError = false)
        }
    }

    /**
     * SupervisorJob, so a failing child coroutine does not cancel its siblings; the whole scope is
     * cancelled in onDestroy.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lazy, so the service Context is used only on first use after the system has attached it, not
     * during construction.
     */
    private val api by lazy { ApiService(AuthManager(this)) }
    private val settings by lazy { SettingsManager(this) }
    private val gson = Gson()

    /**
     * cleanupForReconnect keeps savedServer, so a retry and the state mapping still know which
     * server the session is for.
     */
    @Volatile var savedServer: VpnServer? = null
    @Volatile var resolvedServerIp: String? = null
    @Volatile var vpnInterface: ParcelFileDescriptor? = null
    @Volatile var xrayManager: XrayManager? = null
    @Volatile var tun2socksManager: Tun2socksManager? = null
    @Volatile var isRunning = false
    @Volatile var lastSuccessfulConnection = 0L
    @Volatile var reconnectAttempts = 0

    /** Every change is published to the screens through [ServiceState.STATE]. */
    @Volatile
    var connectionState = ConnectionState.DISCONNECTED
        set(value) {
            // The screen state is derived from savedServer at the moment of assignment, so
            // savedServer has to be set first for the right name to appear.
            field = value
            val name = savedServer?.name ?: ""
            ServiceState.STATE.value = when (value) {
                ConnectionState.DISCONNECTED -> VpnState.DISCONNECTED
                ConnectionState.CONNECTING, ConnectionState.RECONNECTING -> VpnState.CONNECTING(name)
                // CONNECTED with no server has nothing to show and is published as DISCONNECTED.
                ConnectionState.CONNECTED -> savedServer?.let { VpnState.CONNECTED(it.toVpnConfig()) } ?: VpnState.DISCONNECTED
                ConnectionState.FAILED -> VpnState.ERROR(
                    if (name.isEmpty()) "Не удалось подключиться: нет конфигурации сервера" else "Не удалось подключиться к $name"
                )
            }
        }

    /**
     * Jobs are kept so stopSession and cleanupForReconnect can cancel them; the running coroutines
     * are reached only through these fields.
     */
    private var sessionJob: Job? = null
    private var reconnectJob: Job? = null
    private var healthCheckJob: Job? = null
    private var resetTimerJob: Job? = null
    private var networkListener: NetworkChangeListener? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                // A missing extra or JSON that Gson cannot parse both give null, and runCatching
                // turns the parse error into that null.
                val server = intent.getStringExtra(EXTRA_SERVER)
                    ?.let { runCatching { gson.fromJson(it, VpnServer::class.java) }.getOrNull() }
                if (server == null) {
                    Timber.e("Connect intent without a server")
                    // Cleared so the FAILED message built in the state setter is the
                    // no-configuration text, not an old server's name.
                    savedServer = null
                    connectionState = ConnectionState.FAILED
                    // stopSelf(startId) stops the service only if no later start command has
                    // arrived in the meantime.
                    stopSelf(startId)
                    return START_NOT_STICKY
                }
                // A service started with startForegroundService has to call startForeground
                // promptly, so this comes before any other work.
                startForeground(NOTIFICATION_ID, buildNotification("Подключение…", isError = false))
                // A new connect replaces a running session.
                if (savedServer != null) stopSession()
                // Set before CONNECTING so the published state carries the new server's name.
                savedServer = server
                // A fresh connect starts with the full number of retries.
                reconnectAttempts = 0
                connectionState = ConnectionState.CONNECTING
                startVpn(server)
            }
            ACTION_DISCONNECT -> {
                // Foreground first: a caller may have used startForegroundService for this intent too.
                startForeground(NOTIFICATION_ID, buildNotification("Отключение…", isError = false))
                disconnect(startId)
            }
            else -> if (connectionState == ConnectionState.DISCONNECTED) stopSelf(startId)
        }
        // NOT_STICKY: if the process is killed, the system does not recreate the service with a
        // null intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Computed before stopSession; CONNECTING and RECONNECTING count as active, so the backend
        // is also told when the service dies during a retry.
        val active = connectionState != ConnectionState.DISCONNECTED && connectionState != ConnectionState.FAILED
        stopSession()
        if (active) {
            // Destroyed without a disconnect intent: the backend still hears of it.
            connectionState = ConnectionState.DISCONNECTED
            scope.launch(NonCancellable) { api.unregisterConnection() }
        }
        isConnected = false
        // Cancels every job in the scope; the unregister call above was launched with
        // NonCancellable as its Job, so it is not a child of this scope's job.
        scope.cancel()
        super.onDestroy()
    }

    /** Keeps the server and runs the startup in the service's scope. */
    fun startVpn(server: VpnServer) {
        savedServer = server
        // Kept so handleNetworkAvailable can tell that a startup is under way and stopSession can
        // cancel it.
        sessionJob = scope.launch { startVpnSession(server) }
    }

    /** DNS lookup of the server's name; its first IPv4 address, or null. */
    fun resolveServerAddress(address: String): String? = try {
        // A name with only IPv6 addresses gives null, and addRoutesExcludingServer accepts only a
        // dotted IPv4 string.
        InetAddress.getAllByName(address).firstOrNull { it is Inet4Address }?.hostAddress
    } catch (e: Exception) {
        Timber.e(e, "Cannot resolve $address")
        null
    }

    /** Cleans up, then retries (auto-reconnect on, attempts left) or ends FAILED with an error notification. */
    internal fun handleStartupFailure() {
        // A disconnect during the startup wins.
        if (connectionState == ConnectionState.DISCONNECTED) return
        // Teardown comes first, so a retry begins with a closed interface and a stopped core and
        // tunnel.
        cleanupForReconnect()
        // Example: with reconnectAttempts at 0, 1 or 2 a retry is scheduled and the notification
        // reads 1/3, 2/3 or 3/3; at 3, or with auto-reconnect off, the session ends FAILED.
        if (settings.isAutoReconnectEnabled && reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
            connectionState = ConnectionState.RECONNECTING
            updateNotification("Переподключение… (${reconnectAttempts + 1}/$MAX_RECONNECT_ATTEMPTS)", isError = false)
            scheduleReconnect()
        } else {
            // The service is not stopped here; it keeps the error notification until a disconnect
            // or destroy.
            connectionState = ConnectionState.FAILED
            updateNotification("Не удалось подключиться к ${savedServer?.name ?: "серверу"}", isError = true)
        }
    }

    internal fun scheduleReconnect() {
        // Cancelling the previous job keeps at most one delayed retry pending when a startup
        // failure and a network callback both schedule one.
        reconnectJob?.cancel()
        // The delay is read at call time, so a value changed by a test applies to the next retry.
        reconnectJob = scope.launch { reconnectAfterDelay(reconnectDelayMs) }
    }

    /** Stops timers, tunnel, core and interface (in that order); the network listener stays. */
    internal fun cleanupForReconnect() {
        // Timers go first so neither the health check nor the reset timer acts on a half-stopped
        // session.
        healthCheckJob?.cancel()
        healthCheckJob = null
        resetTimerJob?.cancel()
        resetTimerJob = null
        // tun2socks was started on this interface's fd and forwards to the core's SOCKS port, so
        // it is stopped before either goes away.
        tun2socksManager?.stop()
        tun2socksManager = null
        xrayManager?.stop()
        xrayManager = null
        // A close failure is only logged; the field is still cleared so the next startup begins
        // from nothing.
        try {
            vpnInterface?.close()
        } catch (e: Exception) {
            Timber.w(e, "Error closing VPN interface")
        }
        vpnInterface = null
        isRunning = false
        isConnected = false
    }

    /** Network listener, pending jobs, then everything [cleanupForReconnect] stops. */
    private fun stopSession() {
        // The listener is dropped only here, not in cleanupForReconnect, so a retry still hears
        // network changes.
        networkListener?.stopListening()
        networkListener = null
        reconnectJob?.cancel()
        reconnectJob = null
        // Cancels a startup still in progress before the resources it may have opened are torn
        // down below.
        sessionJob?.cancel()
        sessionJob = null
        cleanupForReconnect()
    }

    private fun disconnect(startId: Int) {
        // The state turns DISCONNECTED only after stopSession, and handleStartupFailure returns
        // early on DISCONNECTED, so a failure reported after this point schedules no retry.
        stopSession()
        connectionState = ConnectionState.DISCONNECTED
        isConnected = false
        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Not cancelled with the scope: the backend hears of the disconnect before the service stops.
        scope.launch(NonCancellable) {
            api.unregisterConnection()
            // Runs after the unregister call returns, so the service stays alive for the request.
            stopSelf(startId)
        }
    }

    fun updateNotification(text: String, isError: Boolean = false) {
        // Reusing NOTIFICATION_ID, the id passed to startForeground, replaces the foreground
        // notification in place.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification(text, isError))
    }

    fun createConnectedNotification(server: VpnServer): Notification =
        buildNotification("Подключено к ${server.name}", isError = false)

    private fun buildNotification(text: String, isError: Boolean): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // The channel is created on the first notification, so no separate setup step is needed
        // before startForeground.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Tapping the notification opens MainActivity; recent Android versions require an explicit
        // mutability flag on a PendingIntent.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // Error notifications use the error icon and are not ongoing; all others stay ongoing with
        // the lock icon.
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("MyVPN")
            .setContentText(text)
            .setSmallIcon(if (isError) android.R.drawable.stat_notify_error else android.R.drawable.ic_lock_lock)
            .setContentIntent(open)
            .setOngoing(!isError)
            .build()
    }

    /** Registers the connection, then every interval checks core and tunnel and sends the heartbeat. */
    internal fun startHealthCheck() {
        // Cancel first, so repeated calls never leave two loops sending heartbeats.
        healthCheckJob?.cancel()
        // Captured once, so registration uses the server that was current when this loop started.
        val server = savedServer
        healthCheckJob = scope.launch {
            // A failed registration is only logged, and the loop still runs.
            if (server != null && !api.registerConnection(server.id)) {
                Timber.w("Connection to ${server.id} was not registered")
            }
            while (isActive) {
                // The delay comes first, so the first check happens one interval after start, 30 s
                // by default.
                delay(healthCheckIntervalMs)
                // While CONNECTING or RECONNECTING the turn is skipped, not ended: no check and no
                // heartbeat until the state is CONNECTED again.
                if (connectionState != ConnectionState.CONNECTED) continue
                // A manager that is null counts as stopped; handleStartupFailure then tears down
                // and retries or fails, and break ends this loop.
                if (xrayManager?.isRunning != true || tun2socksManager?.isRunning != true) {
                    Timber.w("Health check: core or tunnel stopped")
                    handleStartupFailure()
                    break
                }
                api.sendHeartbeat()
            }
        }
    }

    /** After a stable period the attempt counter goes back to 0. */
    internal fun startReconnectResetTimer() {
        // Restarted on each call, so only the latest connection's stable period counts.
        resetTimerJob?.cancel()
        resetTimerJob = scope.launch {
            delay(stablePeriodMs)
            // The counter is reset only if the state is still CONNECTED after the full period, 60
            // s by default; a drop before that keeps the count.
            if (connectionState == ConnectionState.CONNECTED) reconnectAttempts = 0
        }
    }

    /** One listener per session; it survives reconnects. */
    internal fun startNetworkListener() {
        // A call during a reconnect keeps the existing listener, so callbacks are not registered
        // twice.
        if (networkListener != null) return
        networkListener = NetworkChangeListener(this, { handleNetworkAvailable(this) }, { handleNetworkLost(this) })
    }
}
