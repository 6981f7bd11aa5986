package com.example.myvpn.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/** Fill colour of the main connect button. */
val VpnButtonInnerColor = Color(0xFF1E88E5)

private const val HELP_URL = "https://myvpn.example.com/help"
private const val SUPPORT_EMAIL = "support@myvpn.example.com"

/**
 * Shown instead of connecting when the user has no subscription. The first button opens the
 * site's subscription page (OpenUrlAction index 0) and closes the wall; the second only closes it.
 */
@Composable
fun SubscriptionWallView(onDismiss: () -> Unit) {
    // Read here during composition, because the onClick lambdas run outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Нужна подписка") },
        text = { Text("Для подключения к VPN нужна активная подписка. Оформите её на сайте и вернитесь в приложение.") },
        confirmButton = {
            Button(onClick = {
                OpenUrlAction(context, 0).invoke()
                onDismiss()
            }) {
                Text("Оформить подписку")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Закрыть")
            }
        }
    )
}

/**
 * The invisible view that MainScreen composes at start-up. Once attached to a window it reports
 * the service side ready, exactly once, through onServiceReadyListener.
 */
class RubidiumConfigView(context: Context) : View(context) {
    /**
     * Read when the posted runnable runs, not at attach, so a listener set just after attach is
     * still called.
     */
    var onServiceReadyListener: (() -> Unit)? = null
    private var reported = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // onAttachedToWindow runs again after every detach and re-attach; the flag keeps the
        // report to the first attach.
        if (reported) return
        reported = true
        // Posted, so the listener does not change Compose state in the middle of the attach pass.
        post { onServiceReadyListener?.invoke() }
    }
}

/** Opens the site's login page (the same page as OpenUrlAction index 1). */
fun onLoginClicked(context: Context) {
    OpenUrlAction(context, 1).invoke()
}

/**
 * startActivity throws ActivityNotFoundException when no installed app can view an https link.
 */
fun onHelpClicked(context: Context) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(HELP_URL)))
}

/** Opens a mail app with a new message to the support address. */
fun onSupportClicked(context: Context) {
    // ACTION_SENDTO with a mailto: URI matches only apps that handle that scheme, so non-mail
    // share targets are not offered.
    context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$SUPPORT_EMAIL")))
}
