/*
 * Serves as a restart callback for MainScreenKt.ConnectionStatusCard, replaying the captured
 * connection flag, server, auto-reconnect flag and status text. Because these values are captured
 * at construction, a restart shows them as they were then, and fresh values come only from a new
 * instance.
 */
package com.example.myvpn.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.example.myvpn.data.VpnServer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ConnectionStatusContent implements Function2 {
    public final boolean connected;

    public final VpnServer server;

    public final boolean autoReconnect;

    public final String statusText;

    public final int changedFlags;

    public final int defaultFlags;

    /**
     * The two int arguments are separate masks, with changedFlags before defaultFlags, the same
     * order the card function takes them in, so they must not be swapped.
     */
    public ConnectionStatusContent(boolean connected, VpnServer server, boolean autoReconnect, String statusText, int changedFlags, int defaultFlags) {
        this.connected = connected;
        this.server = server;
        this.autoReconnect = autoReconnect;
        this.statusText = statusText;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // The casts throw ClassCastException if Compose passes anything other than a Composer and
        // an Integer, and the unboxed Integer is then unused.
        return invoke((Composer) obj, ((Integer) obj2).intValue());
    }

    public final Object invoke(Composer composer, int i) {
        // changedFlags is updated with bit 0 forced on, and defaultFlags is passed through
        // unchanged as the defaults mask.
        MainScreenKt.ConnectionStatusCard(this.connected, this.server, this.autoReconnect, this.statusText, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
