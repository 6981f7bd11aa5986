/*
 * Serves as a restart callback that redraws MainScreenKt.ServersList with the server list,
 * selected id, and select and delete handlers captured at construction. Unlike the card's handlers
 * these are Function1, so each call receives one argument from the list composable.
 */
package com.example.myvpn.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ServersListContent implements Function2 {
    /**
     * The field keeps the same List reference the caller passed, so any changes made to that list
     * before a restart show up when the restart runs.
     */
    public final List servers;

    public final String selectedId;

    public final Function1 onSelect;

    public final Function1 onDelete;

    public final int changedFlags;

    public final int defaultFlags;

    public ServersListContent(List servers, String selectedId, Function1 onSelect, Function1 onDelete, int changedFlags, int defaultFlags) {
        this.servers = servers;
        this.selectedId = selectedId;
        this.onSelect = onSelect;
        this.onDelete = onDelete;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // A first argument that is not a Composer or a second that is not an Integer throws
        // ClassCastException here.
        return invoke((Composer) obj, ((Integer) obj2).intValue());
    }

    public final Object invoke(Composer composer, int i) {
        // changedFlags is updated with bit 0 forced on and defaultFlags is passed as the defaults
        // mask; selectedId may be null when nothing is selected.
        MainScreenKt.ServersList(this.servers, this.selectedId, this.onSelect, this.onDelete, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
