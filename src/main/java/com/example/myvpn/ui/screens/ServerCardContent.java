package com.example.myvpn.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.example.myvpn.data.VpnServer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Recomposition lambda for ServerCard, holding the card's server, selection state and both click
 * callbacks.
 */
public final class ServerCardContent implements Function2 {
    public final VpnServer server;

    public final boolean selected;

    public final Function0 onClick;

    public final Function0 onDelete;

    public final int changed;

    public final int changedFlags;

    public ServerCardContent(VpnServer vpnServer, boolean z, Function0 function0, Function0 function02, int i, int i2) {
        this.server = vpnServer;
        this.selected = z;
        this.onClick = function0;
        this.onDelete = function02;
        this.changed = i;
        this.changedFlags = i2;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        return invoke((Composer) obj, ((Integer) obj2).intValue());
    }

    public final Object invoke(Composer composer, int i) {
        // Two masks are kept: changed is updated with bit 0 forced on, while changedFlags passes
        // through unchanged as the defaults mask.
        MainScreenKt.ServerCard(this.server, this.selected, this.onClick, this.onDelete, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.changedFlags);
        return Unit.INSTANCE;
    }
}
