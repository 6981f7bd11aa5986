/*
 * Picks the Material 3 colour scheme and wraps content in MaterialTheme. On Android 12 and later
 * it uses wallpaper-based dynamic colours unless dynamicColor is false; otherwise it uses one of
 * two fixed schemes chosen by darkTheme.
 */
package com.example.myvpn.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Fixed dark scheme, the counterpart of LightColorScheme, used when dynamic colours do not apply.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF90CAF9),
    secondary = Color(0xFF80CBC4),
    tertiary = Color(0xFFCE93D8)
)

/** The light scheme, used when dynamic colours are off or unavailable (before Android 12). */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF1565C0),
    secondary = Color(0xFF00897B),
    tertiary = Color(0xFF8E24AA)
)

@Composable
fun BlessVPNTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic colours need Android 12 (S); older versions fall back to the fixed schemes.
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // The API check guards the dynamic scheme functions, which exist only from API 31. On
        // older devices a dark theme falls through to DarkColorScheme.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
