/*
 * Builds the lazy list of server cards, one per server, marking the active one and binding click
 * and optional delete callbacks to each card's own server.
 */
package com.example.myvpn.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.example.myvpn.data.VpnServer

internal class ServersListBuilder(
    private val items: List<VpnServer>,
    private val activeServerId: String?,
    private val onServerClick: (VpnServer) -> Unit,
    private val onServerDelete: ((VpnServer) -> Unit)?,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.apply {
            items(
                count = items.size,
                key = { items[it].id },
                contentType = { null },
            ) { index ->
                val server = items[index]
                ServerCard(
                    server = server,
                    isActive = server.id == activeServerId,
                    onClick = { onServerClick(server) },
                    onDelete = onServerDelete?.let { delete -> { delete(server) } },
                )
            }
        }
    }
}
