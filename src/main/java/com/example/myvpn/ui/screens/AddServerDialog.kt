package com.example.myvpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.myvpn.data.model.VlessServer

/**
 * The dialog never closes itself: saving only hands the new server to onAddServer and dismissing
 * only calls onDismiss, so the caller must remove it from composition in both cases.
 */
@Composable
fun AddServerDialog(
    onDismiss: () -> Unit,
    onAddServer: (VlessServer) -> Unit
) {
    // Every field lives in remembered state, so typed values survive recomposition but reset when
    // the dialog leaves composition; the defaults preselect port 443, WebSocket transport, TLS and
    // path "/".
    var name by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    // The port is kept as raw text and only converted to a number inside saveServer, so the field
    // can hold anything while the user types.
    var port by remember { mutableStateOf("443") }
    var uuid by remember { mutableStateOf("") }
    var network by remember { mutableStateOf("ws") }
    var security by remember { mutableStateOf("tls") }
    var path by remember { mutableStateOf("/") }
    var wsHost by remember { mutableStateOf("") }
    var sni by remember { mutableStateOf("") }
    // Controls only how the UUID field is displayed; the stored uuid value is the same masked or
    // not.
    var showUuid by remember { mutableStateOf(false) }
    // While true, the import dialog is composed after this one, so it is drawn above the form.
    var importMode by remember { mutableStateOf(false) }

    // Функция сохранения сервера
    fun saveServer() {
        // Text fields are trimmed and normalized here, for example port "8443" gives 8443 while
        // "abc" or "" falls back to 443, a path of "  " becomes "/", and blank wsHost or sni
        // become null. The new server always starts inactive.
        val newServer = VlessServer(
            name = name.trim(),
            address = address.trim(),
            port = port.toIntOrNull() ?: 443,
            uuid = uuid.trim(),
            network = network,
            security = security,
            path = path.trim().ifEmpty { "/" },
            wsHost = wsHost.trim().ifEmpty { null },
            sni = sni.trim().ifEmpty { null },
            isActive = false
        )
        // Passes the built server out without clearing the form or closing the dialog.
        onAddServer(newServer)
    }

    // A tap outside the dialog or the back gesture goes to onDismiss, the same path as the dismiss
    // button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Кнопка импорта
                OutlinedButton(
                    onClick = { importMode = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Only switches importMode on; the parsing itself happens in
                    // ImportServerDialog.
                    Text("Импорт из vless:// ссылки")
                }

                HorizontalDivider()

                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Имя сервера") },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Мой сервер") }
                )

                OutlinedTextField(
                    value = address,
                    onValueChange = { address = it },
                    label = { Text("Адрес") },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("example.com") }
                )

                // The number keyboard only changes which keyboard is shown, so pasted or non-digit
                // text can still land here and is handled by the 443 fallback on save.
                OutlinedTextField(
                    value = port,
                    onValueChange = { port = it },
                    label = { Text("Порт") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )

                // The UUID is masked like a password unless showUuid is set, and the trailing icon
                // flips that flag.
                OutlinedTextField(
                    value = uuid,
                    onValueChange = { uuid = it },
                    label = { Text("UUID") },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx") },
                    visualTransformation = if (showUuid) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(onClick = { showUuid = !showUuid }) {
                            Icon(
                                if (showUuid) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                                contentDescription = "Показать UUID"
                            )
                        }
                    }
                )

                // Транспорт и безопасность
                Text(
                    "Транспорт",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary
                )
                // Because network holds one string, exactly one of these chips is selected at a
                // time, and each click overwrites the previous choice.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    FilterChip(
                        selected = network == "ws",
                        onClick = { network = "ws" },
                        label = { Text("WebSocket") }
                    )
                    FilterChip(
                        selected = network == "tcp",
                        onClick = { network = "tcp" },
                        label = { Text("TCP") }
                    )
                    FilterChip(
                        selected = network == "grpc",
                        onClick = { network = "grpc" },
                        label = { Text("gRPC") }
                    )
                }

                Text(
                    "Шифрование",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary
                )
                // Same single-choice pattern as the transport row, backed by the security string.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    FilterChip(
                        selected = security == "tls",
                        onClick = { security = "tls" },
                        label = { Text("TLS") }
                    )
                    FilterChip(
                        selected = security == "reality",
                        onClick = { security = "reality" },
                        label = { Text("Reality") }
                    )
                    FilterChip(
                        selected = security == "none",
                        onClick = { security = "none" },
                        label = { Text("None") }
                    )
                }

                // Поля для WebSocket
                if (network == "ws") {
                    // The path and Host fields are only shown for WebSocket, but their state is
                    // kept when hidden, so saveServer still uses values entered earlier after
                    // switching to TCP or gRPC.
                    OutlinedTextField(
                        value = path,
                        onValueChange = { path = it },
                        label = { Text("Путь WS") },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("/") }
                    )

                    OutlinedTextField(
                        value = wsHost,
                        onValueChange = { wsHost = it },
                        label = { Text("Host заголовок (опционально)") },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("www.example.com") }
                    )
                }

                // Поле для SNI (при TLS)
                if (security == "tls") {
                    // SNI is only editable with TLS selected, yet like the WebSocket fields its
                    // last value is still passed to the server if the user then picks another
                    // security mode.
                    OutlinedTextField(
                        value = sni,
                        onValueChange = { sni = it },
                        label = { Text("SNI (опционально)") },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("example.com") }
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { saveServer() },
                enabled = name.isNotEmpty() && address.isNotEmpty() && uuid.isNotEmpty()
            ) {
                // The button is enabled only while name, address and UUID are all non-empty.
                Text("") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("")
            }
        }
    )

    // Диалог импорта
    if (importMode) {
        // On import, every parsed field overwrites the form, with null wsHost or sni shown as
        // empty text, and the import dialog closes. Nothing is saved until the user confirms the
        // form.
        ImportServerDialog(
            onDismiss = { importMode = false },
            onImport = { server ->
                name = server.name
                address = server.address
                port = server.port.toString()
                uuid = server.uuid
                network = server.network
                security = server.security
                path = server.path
                wsHost = server.wsHost ?: ""
                sni = server.sni ?: ""
                importMode = false
            }
        )
    }
}

/**
 * Collects a link, parses it with parseVlessLink and either hands the resulting server to onImport
 * or shows an error message, staying open until the caller dismisses it or the parse succeeds.
 */
@Composable
fun ImportServerDialog(
    onDismiss: () -> Unit,
    onImport: (VlessServer) -> Unit
) {
    // error is null when no message should be shown; it is set only by a failed parse.
    var vlessLink by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    "Вставьте vless:// ссылку",
                    style = MaterialTheme.typography.bodyMedium
                )

                // Any edit clears the previous error, so a stale message never sits under new
                // input.
                OutlinedTextField(
                    value = vlessLink,
                    onValueChange = { vlessLink = it; error = null },
                    label = { Text("Ссылка") },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("vless://uuid@host:port?security=tls&type=ws...") },
                    maxLines = 3
                )

                // The error text appears only after a failed import attempt and stays until the
                // link is edited.
                error?.let { errorMsg ->
                    Text(
                        errorMsg,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    vlessLink.parseVlessLink()?.let { onImport(it) }
                        ?: run { error = "Неверный формат vless:// ссылки" }
                },
                enabled = vlessLink.isNotEmpty()
            ) {
                // On click, a null from parseVlessLink falls through to the run branch and sets
                // the error. A parsed server goes to onImport, and because the let block returns
                // Unit rather than null, the error branch does not also run.
                Text("Импортировать")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Dismissing discards the typed link and leaves the form underneath untouched.
                Text("")
            }
        }
    )
}

/** Parses a vless:// link into a server; null when the link is not valid. */
fun String.parseVlessLink(): VlessServer? = VlessServer.fromVlessUrl(this)
