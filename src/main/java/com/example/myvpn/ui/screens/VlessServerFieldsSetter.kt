/*
 * Copies a loaded VLESS server into the separate editable text states of a form and clears the
 * loading flag only after every field is set.
 */
package com.example.myvpn.ui.screens

import androidx.compose.runtime.MutableState
import com.example.myvpn.data.model.VlessServer

private class VlessServerFieldsSetter(
    private val nameState: MutableState<String>,
    private val addressState: MutableState<String>,
    private val portState: MutableState<String>,
    private val uuidState: MutableState<String>,
    private val networkState: MutableState<String>,
    private val securityState: MutableState<String>,
    private val pathState: MutableState<String>,
    private val hostState: MutableState<String>,
    private val sniState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
) : (VlessServer) -> Unit {
    override fun invoke(server: VlessServer) {
        nameState.value = server.name
        addressState.value = server.address
        // The numeric port becomes text, e.g. 443 becomes "443", since every form state holds
        // strings.
        portState.value = server.port.toString()
        uuidState.value = server.uuid
        networkState.value = server.network
        securityState.value = server.security
        pathState.value = server.path
        // Missing host and SNI become empty strings because these states cannot hold null.
        hostState.value = server.wsHost ?: ""
        sniState.value = server.sni ?: ""
        // Set last, after every field already holds the server's values.
        loadingState.value = false
    }
}
