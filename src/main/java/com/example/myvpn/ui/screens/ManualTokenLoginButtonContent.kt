/*
 * Supplies the inner content of the manual-token login button as a composable row lambda, showing
 * a small spinner while a request runs and the fixed label text otherwise.
 */
package com.example.myvpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ManualTokenLoginButtonContent(
    private val isLoading: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // apply only brings the row scope into reach; neither branch uses row-specific modifiers.
        scope.apply {
            if (isLoading) {
                // Sized at 20dp and drawn in the onPrimary color, the color meant for content on
                // primary surfaces.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                )
            } else {
                Text("Войти")
            }
        }
    }
}
