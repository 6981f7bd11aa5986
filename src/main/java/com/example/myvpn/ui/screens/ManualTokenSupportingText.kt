/*
 * Produces the supporting line under the manual token field: the current error message when one is
 * set, otherwise a character counter against a 64-character limit.
 */
package com.example.myvpn.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ManualTokenSupportingText(
    private val error: String?,
    private val input: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // An error takes precedence and hides the counter.
        if (error != null) {
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
            )
        } else {
            // For a 12-character input this shows "12/64"; the counter does not cap the input
            // itself.
            Text(
                text = "${input.length}/64",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
