/*
 * Serves as a restart callback that redraws MainScreenKt.ConnectButton with the connected,
 * connecting and enabled flags and the click handler captured at construction. A restart therefore
 * shows the same state until a new instance is built.
 */
package com.example.myvpn.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ConnectButtonContent implements Function2 {
    public final boolean connected;

    public final boolean connecting;

    public final boolean enabled;

    public final Function0 onClick;

    public final int changedFlags;

    public ConnectButtonContent(boolean connected, boolean connecting, boolean enabled, Function0 onClick, int changedFlags) {
        this.connected = connected;
        this.connecting = connecting;
        this.enabled = enabled;
        this.onClick = onClick;
        this.changedFlags = changedFlags;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        return invoke((Composer) obj, ((Integer) obj2).intValue());
    }

    /**
     * The incoming mask i is ignored; the stored mask goes through updateChangedFlags with bit 0
     * set, which Compose reads as a force flag.
     */
    public final Object invoke(Composer composer, int i) {
        MainScreenKt.ConnectButton(this.connected, this.connecting, this.enabled, this.onClick, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
        return Unit.INSTANCE;
    }
}
