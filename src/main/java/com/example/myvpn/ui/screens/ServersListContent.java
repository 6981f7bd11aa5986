package com.example.myvpn.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Recomposition lambda for ServersList. The list is kept by reference, so a restart renders
 * whatever that list holds at that time.
 */
public final class ServersListContent implements Function2 {
    public final List servers;

    public final String selectedId;

    public final Function1 onSelect;

    public final Function1 onDelete;

    public final int changed;

    public final int changedFlags;

    public ServersListContent(List list, String str, Function1 function1, Function1 function12, int i, int i2) {
        this.servers = list;
        this.selectedId = str;
        this.onSelect = function1;
        this.onDelete = function12;
        this.changed = i;
        this.changedFlags = i2;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        return invoke((Composer) obj, ((Integer) obj2).intValue());
    }

    public final Object invoke(Composer composer, int i) {
        // changed is updated with bit 0 forced on and changedFlags is passed as the defaults mask;
        // selectedId may be null when nothing is selected.
        MainScreenKt.ServersList(this.servers, this.selectedId, this.onSelect, this.onDelete, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.changedFlags);
        return Unit.INSTANCE;
    }
}
