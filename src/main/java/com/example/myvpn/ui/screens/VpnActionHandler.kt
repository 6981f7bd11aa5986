/*
 * Dispatches screen actions to the VPN view model by a fixed action id, and separately keeps a
 * throwable transformation only when its result preserves the original message. Action 0 handles
 * the system VPN permission result, action 1 toggles smart connect, and action 2 selects a server;
 * other ids do nothing. Each branch casts the untyped payload to the type its id expects.
 */
package com.example.myvpn.ui.screens

import androidx.activity.result.ActivityResult
import com.example.myvpn.data.VpnServer
import com.example.myvpn.ui.viewmodel.VpnViewModel
import timber.log.Timber

internal class VpnActionHandler(
    private val viewModel: VpnViewModel,
    private val actionId: Int,
) : (Any?) -> Unit {
    override fun invoke(payload: Any?) {
        when (actionId) {
            0 -> {
                val result = payload as ActivityResult
                // Any result code other than RESULT_OK, including a cancelled dialog, is treated
                // as a denial and only logged.
                if (result.resultCode == android.app.Activity.RESULT_OK) {
                    viewModel.onVpnPermissionGranted()
                } else {
                    Timber.w("VPN permission denied")
                }
            }
            1 -> {
                val enabled = payload as Boolean
                // Writes both the live state and the stored preference so the toggle persists.
                viewModel.smartConnectEnabled.value = enabled
                viewModel.preferences.isSmartConnectEnabled = enabled
                if (enabled) {
                    // Enabling smart connect drops any manual server choice; disabling leaves the
                    // selection as it was.
                    viewModel.selectedServer.value = null
                }
            }
            2 -> {
                val server = payload as VpnServer
                viewModel.selectServer(server)
            }
        }
    }
}

private class RunCatchingTransform(
    private val transform: (Throwable) -> Throwable,
) : (Throwable?) -> Throwable? {
    override fun invoke(payload: Throwable?): Throwable? {
        // The cast sits outside runCatching, so a null payload throws rather than returning null.
        val throwable = payload as Throwable
        // A throwing transform yields null; e.g. mapping IOException("timeout") to
        // RuntimeException("timeout") keeps the result, while a mapped message "failed" gives
        // null.
        return runCatching {
            transform(throwable).takeIf { mapped ->
                // Keep the result only if it carries the original message or the original's string form
                throwable.message == mapped.message || mapped.message == throwable.toString()
            }
        }.getOrNull()
    }
}
