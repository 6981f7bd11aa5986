package com.example.myvpn.ui.screens

import com.example.myvpn.data.VpnServer
import kotlinx.coroutines.flow.MutableStateFlow

/** Connection state as the screens show it. */
sealed class VpnState {
    /**
     * An object, because the disconnected state carries no data.
     */
    object DISCONNECTED : VpnState()
    data class CONNECTING(val configName: String) : VpnState()
    data class CONNECTED(val config: VpnConfig) : VpnState()
    data class ERROR(val message: String) : VpnState()
}

/** The state that the VpnService publishes whenever its connection state changes. */
object ServiceState {
    /**
     * A StateFlow drops a value equal to the current one, so setting an equal CONNECTING or ERROR
     * again does not re-emit.
     */
    val STATE = MutableStateFlow<VpnState>(VpnState.DISCONNECTED)
}

data class VpnSettings(val server: String)

/** A server as the config picker lists it. */
data class VpnConfig(
    val name: String,
    val settings: VpnSettings,
    val loadingDescription: String
)

/**
 * loadingDescription is left empty. onConfigSelected finds the server again by name and address,
 * so those two must identify it.
 */
fun VpnServer.toVpnConfig(): VpnConfig = VpnConfig(name, VpnSettings(address), "")
