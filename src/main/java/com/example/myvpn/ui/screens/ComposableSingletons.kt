/*
 * Holds fixed row content as top-level composable values, each created once when the file is
 * initialised and invoked inside any RowScope slot.
 */
package com.example.myvpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The null contentDescription keeps the icon out of accessibility output, so the label alone is
 * read; the Spacer puts 8dp between icon and label.
 */
internal val manageSubscriptionLambda: @Composable (RowScope.() -> Unit) = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null)
    Spacer(modifier = Modifier.width(8.dp))
    Text("Управление подпиской на сайте")
}

/**
 * Text-only content with no icon.
 */
internal val logoutLambda: @Composable (RowScope.() -> Unit) = {
    Text("Выйти")
}

internal val loginViaSiteLambda: @Composable (RowScope.() -> Unit) = {
    Text("Войти через сайт")
}
