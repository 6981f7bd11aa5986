package com.example.myvpn.service

import android.content.Context
import android.net.ConnectivityManager
import timber.log.Timber

/**
 * Listens for network availability changes (connect/disconnect).
 */
class NetworkChangeListener(
    context: VpnService,
    val onNetworkAvailable: () -> Unit,
    val onNetworkLost: () -> Unit
) {
    /**
     * The cast assumes the service always returns a ConnectivityManager for this name; a different
     * type throws ClassCastException during construction.
     */
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Callback for monitoring network state changes. */
    private val networkCallback = ChangeNetworkCallback(this)

    init {
        // Registered on creation; the default network is the one the app's own traffic uses.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        Timber.d("Registered network callback")
    }

    /**
     * Unregisters the network callback to prevent leaks.
     */
    fun stopListening() {
        // Unregistering a callback that was never registered or is already unregistered throws, so
        // the error is logged rather than propagated.
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
            Timber.d("Unregistered network callback")
        } catch (e: Exception) {
            Timber.e(e, "Error unregistering network listener")
        }
    }
}
