package com.example.myvpn.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Recomposition lambda for two toggles with the same shape; index 0 is AutoReconnectToggle and any
 * other index is KillSwitchToggle.
 */
public final class ToggleContent implements Function2 {
    public final int actionIndex;

    public final boolean enabled;

    public final Function1 onToggle;

    public final int changedFlags;

    /**
     * The third argument is the changed bits and the fourth is the index.
     */
    public ToggleContent(boolean z, Function1 function1, int i, int i2) {
        this.actionIndex = i2;
        this.enabled = z;
        this.onToggle = function1;
        this.changedFlags = i;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        int i = this.actionIndex;
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        switch (i) {
            case 0:
                MainScreenKt.AutoReconnectToggle(this.enabled, this.onToggle, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            default:
                MainScreenKt.KillSwitchToggle(this.enabled, this.onToggle, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
        }
    }
}
