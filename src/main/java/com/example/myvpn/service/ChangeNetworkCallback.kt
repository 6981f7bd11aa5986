/*
 * Relays ConnectivityManager events to the two lambdas held by NetworkChangeListener. onAvailable
 * and onLost call them. Capability changes are only logged, so a change of transport on the same
 * network invokes no listener callback.
 */
package com.example.myvpn.service

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import timber.log.Timber

/** Callback for monitoring network state changes. */
internal class ChangeNetworkCallback(
    private val listener: NetworkChangeListener
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        Timber.d("Network available: $network")
        // Network recovered — notify the listener's owner
        listener.onNetworkAvailable()
    }

    override fun onLost(network: Network) {
        Timber.w("Network lost: $network")
        // Network lost — notify the listener's owner
        listener.onNetworkLost()
    }

    /**
     * Both flags can be true, or both false for other transports. They are used only in the log
     * line.
     */
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        val hasWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val hasCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        Timber.d("Network capabilities changed — WiFi: $hasWifi, Cellular: $hasCellular")
    }
}
