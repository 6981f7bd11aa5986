/*
 * Serves as a restart callback that redraws MainScreenKt.ServerCard for one server with its
 * selected flag and its click and delete handlers, all captured at construction. A restart
 * therefore shows the card as it was when this instance was made.
 */
package com.example.myvpn.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.example.myvpn.data.VpnServer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ServerCardContent implements Function2 {
    public final VpnServer server;

    public final boolean selected;

    public final Function0 onClick;

    public final Function0 onDelete;

    public final int changedFlags;

    public final int defaultFlags;

    /**
     * Both handlers are Function0 and take no arguments, so whatever they act on is fixed when the
     * caller creates them.
     */
    public ServerCardContent(VpnServer server, boolean selected, Function0 onClick, Function0 onDelete, int changedFlags, int defaultFlags) {
        this.server = server;
        this.selected = selected;
        this.onClick = onClick;
        this.onDelete = onDelete;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // The bridge casts to Composer and Integer and throws ClassCastException for other types;
        // the unboxed value is then unused.
        return invoke((Composer) obj, ((Integer) obj2).intValue());
    }

    public final Object invoke(Composer composer, int i) {
        // Two masks are kept: changedFlags is updated with bit 0 forced on, while defaultFlags
        // passes through unchanged as the defaults mask.
        MainScreenKt.ServerCard(this.server, this.selected, this.onClick, this.onDelete, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
