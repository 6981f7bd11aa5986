package com.example.myvpn.ui.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.myvpn.MainActivity
import com.example.myvpn.data.AuthManager
import com.example.myvpn.data.SettingsManager
import com.example.myvpn.data.VpnRepository
import com.example.myvpn.data.VpnServer
import com.example.myvpn.data.api.RetrofitClient
import com.example.myvpn.data.local.TokenStore
import com.example.myvpn.data.repository.AuthRepository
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
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class VpnViewModel(application: Application) : AndroidViewModel(application) {
    val preferences = SettingsManager(application)
    private val authManager = AuthManager(application)
    private val repository by lazy { VpnRepository(authManager) }

    private val _availableConfigs = MutableStateFlow<List<VpnServer>>(emptyList())
    val availableConfigs: StateFlow<List<VpnServer>> = _availableConfigs

    val selectedServer = MutableStateFlow<VpnServer?>(null)
    val smartConnectEnabled = MutableStateFlow(preferences.isSmartConnectEnabled)

    private val _showConfigPickerDialog = MutableStateFlow(false)
    val showConfigPickerDialog: StateFlow<Boolean> = _showConfigPickerDialog

    /** One-shot route requests that AppNavigation follows. */
    private val _navigateTo = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val navigateTo: SharedFlow<String> = _navigateTo

    /** The server that waits for the user's VPN consent. */
    private var pendingServer: VpnServer? = null

    /** The screen of the last toggle: a choice in its picker asks for consent through it. */
    private var toggleContext = WeakReference<Context>(null)

    init {
        SubscriptionManager.attach(application)
    }

    /** Loads the servers; the last selected one is selected again. */
    suspend fun loadServers() {
        repository.getServers()
            .onSuccess { response ->
                val servers = response.servers.map(repository::serverDtoToVpnServer)
                _availableConfigs.value = servers
                if (selectedServer.value == null) {
                    selectedServer.value = servers.firstOrNull { it.id == preferences.lastSelectedServerId }
                }
            }
            .onFailure { Timber.w(it, "Loading servers failed") }
    }

    fun selectServer(server: VpnServer) {
        selectedServer.value = server
        preferences.lastSelectedServerId = server.id
    }

    fun dismissConfigPickerDialog() {
        _showConfigPickerDialog.value = false
    }

    fun toggleVpnConnection(context: Context) {
        toggleContext = WeakReference(context)
        if (smartConnectEnabled.value) {
            viewModelScope.launch {
                repository.getBestServer()
                    .onSuccess { response ->
                        response.server?.let { connect(context, repository.serverDtoToVpnServer(it)) }
                            ?: publishError(response.error ?: "Нет доступных серверов")
                    }
                    .onFailure { publishError(it.message ?: "Нет доступных серверов") }
            }
        } else {
            selectedServer.value?.let { connect(context, it) } ?: run { _showConfigPickerDialog.value = true }
        }
    }

    fun onConfigSelected(config: VpnConfig) {
        val server = _availableConfigs.value.firstOrNull { it.name == config.name && it.address == config.settings.server }
            ?: return
        selectServer(server)
        dismissConfigPickerDialog()
        connect(toggleContext.get() ?: getApplication(), server)
    }

    fun onVpnPermissionGranted() {
        pendingServer?.let { startVpnService(it) }
        pendingServer = null
    }

    fun stopService(context: Context) {
        context.startService(Intent(context, VpnService::class.java).setAction(VpnService.ACTION_DISCONNECT))
    }

    /** A service that is not running shows as disconnected. */
    fun updateVpnButtonState() {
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
                    loadServers()
                    onSuccess()
                }
                .onFailure { onError(it.message ?: "Ошибка входа") }
        }
    }

    /** Without the user's VPN consent the consent screen comes first; its result calls onVpnPermissionGranted. */
    private fun connect(context: Context, server: VpnServer) {
        val consent = android.net.VpnService.prepare(context)
        if (consent == null) {
            startVpnService(server)
        } else {
            pendingServer = server
            (context as? MainActivity)?.vpnPermissionLauncher?.launch(consent)
        }
    }

    private fun startVpnService(server: VpnServer) {
        val context = getApplication<Application>()
        val intent = Intent(context, VpnService::class.java)
            .setAction(VpnService.ACTION_CONNECT)
            .putExtra(VpnService.EXTRA_SERVER, Gson().toJson(server))
        ContextCompat.startForegroundService(context, intent)
        ServiceState.STATE.value = VpnState.CONNECTING(server.name)
    }

    private fun publishError(message: String) {
        ServiceState.STATE.value = VpnState.ERROR(message)
    }
}
