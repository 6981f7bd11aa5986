/*
 * Drives the main VPN screen. It merges backend servers with servers saved in the local database
 * into one list, remembers the chosen server, and turns a toggle into a connection. Every
 * connection goes through connect. When consent is needed, connect parks the server in
 * pendingServer until onVpnPermissionGranted. startVpnService then sends the connect intent and
 * publishes CONNECTING to ServiceState. Smart connect asks the backend for a server instead of
 * using the selection. With nothing selected the picker opens, and the choice made there connects
 * through the screen kept from the last toggle.
 */
package com.example.myvpn.ui.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.myvpn.MainActivity
import com.example.myvpn.data.ApiService
import com.example.myvpn.data.AuthManager
import com.example.myvpn.data.SettingsManager
import com.example.myvpn.data.VpnServer
import com.example.myvpn.data.api.RetrofitClient
import com.example.myvpn.data.dao.AppDatabase
import com.example.myvpn.data.local.TokenStore
import com.example.myvpn.data.model.VlessServer
import com.example.myvpn.data.repository.AuthRepository
import com.example.myvpn.data.repository.ServerRepository
import com.example.myvpn.service.VpnService
import com.example.myvpn.ui.screens.ServiceState
import com.example.myvpn.ui.screens.SubscriptionManager
import com.example.myvpn.ui.screens.VpnConfig
import com.example.myvpn.ui.screens.VpnState
import com.google.gson.Gson
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import timber.log.Timber

class VpnViewModel(application: Application) : AndroidViewModel(application) {
    val preferences = SettingsManager(application)
    private val authManager = AuthManager(application)
    /** The client that refreshes an expired access token once and retries. */
    private val apiService = ApiService(authManager)

    private val backendServers = MutableStateFlow<List<VpnServer>>(emptyList())
    private val savedServers = ServerRepository(AppDatabase.getInstance(application).vlessServerDao()).allServers

    /** The backend's servers, then the ones the user saved on this device. */
    val availableConfigs: StateFlow<List<VpnServer>> = combine(backendServers, savedServers) { remote, saved ->
        remote + saved.map(::toVpnServer)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Null until loadServers finds the remembered id or the user picks a server. Manual connecting
     * needs it set.
     */
    val selectedServer = MutableStateFlow<VpnServer?>(null)
    /**
     * Starts from the stored preference; nothing in this class writes changes back to it.
     */
    val smartConnectEnabled = MutableStateFlow(preferences.isSmartConnectEnabled)

    private val _showConfigPickerDialog = MutableStateFlow(false)
    val showConfigPickerDialog: StateFlow<Boolean> = _showConfigPickerDialog

    /** One-shot route requests that AppNavigation follows. */
    private val _navigateTo = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * With one buffer slot, tryEmit succeeds while the collector is busy. If no one is collecting,
     * the route is dropped, since there is no replay.
     */
    val navigateTo: SharedFlow<String> = _navigateTo

    /** The server that waits for the user's VPN consent. */
    private var pendingServer: VpnServer? = null

    /** The screen of the last toggle: a choice in its picker asks for consent through it. */
    private var toggleContext = WeakReference<Context>(null)

    init {
        // Passes the application context, so ANDROID_ID is read as soon as the first instance
        // exists, without holding a screen.
        SubscriptionManager.attach(application)
    }

    /** Loads the servers; the last selected one is selected again. */
    suspend fun loadServers() {
        val response = apiService.getServers()
        // On failure the previous backend list stays and only a warning is logged.
        if (response.success) {
            backendServers.value = response.servers
            // Only an empty selection is filled, so a reload never replaces a server the user
            // picked. Only backend servers are searched, so a remembered saved server, whose id
            // starts with local-, is not restored here. An id that is not found leaves the
            // selection null.
            if (selectedServer.value == null) {
                selectedServer.value = response.servers.firstOrNull { it.id == preferences.lastSelectedServerId }
            }
        } else {
            Timber.w("Loading servers failed: ${response.error}")
        }
    }

    fun selectServer(server: VpnServer) {
        selectedServer.value = server
        // Storing the id is what lets loadServers restore this choice later.
        preferences.lastSelectedServerId = server.id
    }

    fun dismissConfigPickerDialog() {
        _showConfigPickerDialog.value = false
    }

    fun toggleVpnConnection(context: Context) {
        // Kept weakly, so a later picker choice can still reach the activity without the view
        // model keeping it alive.
        toggleContext = WeakReference(context)
        if (smartConnectEnabled.value) {
            viewModelScope.launch {
                val response = apiService.getBestServer()
                // In smart mode the selection is ignored. A missing server becomes an ERROR state
                // carrying the backend's error, or a fallback text.
                response.server?.let { connect(context, it) } ?: publishError(response.error ?: "Нет доступных серверов")
            }
        } else {
            // Manual mode with no selection opens the picker instead of connecting;
            // onConfigSelected continues from there.
            selectedServer.value?.let { connect(context, it) } ?: run { _showConfigPickerDialog.value = true }
        }
    }

    fun onConfigSelected(config: VpnConfig) {
        // The picker's VpnConfig carries only a name and an address, so the server is matched back
        // on both. If no server matches, the method returns before dismissing, and the picker
        // stays open.
        val server = availableConfigs.value.firstOrNull { it.name == config.name && it.address == config.settings.server }
            ?: return
        selectServer(server)
        dismissConfigPickerDialog()
        // If the toggling screen is gone, the application context is used. connect can then only
        // park the server in pendingServer, because it launches the consent screen through
        // MainActivity alone.
        connect(toggleContext.get() ?: getApplication(), server)
    }

    fun onVpnPermissionGranted() {
        // Clearing afterwards keeps a later grant from starting a stale server. With nothing
        // pending, this only resets.
        pendingServer?.let { startVpnService(it) }
        pendingServer = null
    }

    fun stopService(context: Context) {
        // Only sends ACTION_DISCONNECT. ServiceState is not changed here.
        context.startService(Intent(context, VpnService::class.java).setAction(VpnService.ACTION_DISCONNECT))
    }

    /** A service that is not running shows as disconnected. */
    fun updateVpnButtonState() {
        // Only a stale CONNECTED is reset; CONNECTING and ERROR stay even when the service flag is
        // false.
        if (!VpnService.isConnected && ServiceState.STATE.value is VpnState.CONNECTED) {
            ServiceState.STATE.value = VpnState.DISCONNECTED
        }
    }

    fun onManageSubscriptionClicked() {
        _navigateTo.tryEmit("profile")
    }

    /** Logs in with a 64-character token, as the Telegram login does. */
    fun loginWithToken(token: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val tokenStore = TokenStore(getApplication())
        viewModelScope.launch {
            AuthRepository(RetrofitClient.apiService, tokenStore).loginWithTelegramToken(token)
                .onSuccess { profile ->
                    authManager.saveTokens(tokenStore.getAccessToken()!!, tokenStore.getRefreshToken()!!)
                    SubscriptionManager.update(profile)
                    // loadServers runs inside the success block, so onSuccess is called only after
                    // the server request finishes.
                    loadServers()
                    onSuccess()
                }
                .onFailure { onError(it.message ?: "Ошибка входа") }
        }
    }

    /** Without the user's VPN consent the consent screen comes first; its result calls onVpnPermissionGranted. */
    private fun connect(context: Context, server: VpnServer) {
        // prepare returns null when this app already holds VPN consent; otherwise it returns the
        // system intent that asks for it.
        val consent = android.net.VpnService.prepare(context)
        if (consent == null) {
            startVpnService(server)
        } else {
            pendingServer = server
            (context as? MainActivity)?.vpnPermissionLauncher?.launch(consent)
        }
    }

    private fun startVpnService(server: VpnServer) {
        // The application context starts the service, so the start does not depend on a screen.
        // CONNECTING is published at once, before the service reports anything.
        val context = getApplication<Application>()
        // The server travels as Gson JSON in EXTRA_SERVER, so VpnServer must stay serialisable by
        // Gson.
        val intent = Intent(context, VpnService::class.java)
            .setAction(VpnService.ACTION_CONNECT)
            .putExtra(VpnService.EXTRA_SERVER, Gson().toJson(server))
        // ContextCompat uses startForegroundService from Android 8 on and plain startService
        // before that.
        ContextCompat.startForegroundService(context, intent)
        ServiceState.STATE.value = VpnState.CONNECTING(server.name)
    }

    private fun publishError(message: String) {
        ServiceState.STATE.value = VpnState.ERROR(message)
    }

    /** A saved server in the form the picker and the VPN service take. */
    private fun toVpnServer(saved: VlessServer) = VpnServer(
        id = "local-${saved.id}", name = saved.name, country = "", location = "",
        address = saved.address, port = saved.port, uuid = saved.uuid, network = saved.network,
        security = saved.security, path = saved.path, host = saved.wsHost ?: "", sni = saved.sni ?: ""
    )
}
