package com.example.myvpn.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.example.myvpn.data.VpnServer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Recomposition lambda for ConnectionStatusCard; server may be null, as in any unselected state
 * passed to the card.
 */
public final class ConnectionStatusContent implements Function2 {
    public final boolean connected;

    public final VpnServer server;

    public final boolean autoReconnect;

    public final String statusText;

    public final int changed;

    public final int changedFlags;

    public ConnectionStatusContent(boolean z, VpnServer vpnServer, boolean z2, String str, int i, int i2) {
        this.connected = z;
        this.server = vpnServer;
        this.autoReconnect = z2;
        this.statusText = str;
        this.changed = i;
        this.changedFlags = i2;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        return invoke((Composer) obj, ((Integer) obj2).intValue());
    }

    public final Object invoke(Composer composer, int i) {
        // changed is updated with bit 0 forced on, and changedFlags is passed through unchanged as
        // the defaults mask.
        MainScreenKt.ConnectionStatusCard(this.connected, this.server, this.autoReconnect, this.statusText, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.changedFlags);
        return Unit.INSTANCE;
    }
}
