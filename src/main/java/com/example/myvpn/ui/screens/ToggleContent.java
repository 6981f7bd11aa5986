/*
 * Serves as a restart callback shared by two switches: actionIndex 0 redraws
 * MainScreenKt.AutoReconnectToggle and any other value redraws MainScreenKt.KillSwitchToggle. Both
 * get the captured enabled flag and onToggle handler.
 */
package com.example.myvpn.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ToggleContent implements Function2 {
    public final int actionIndex;

    public final boolean enabled;

    public final Function1 onToggle;

    public final int changedFlags;

    /**
     * The index is the last argument, after the changed mask.
     */
    public ToggleContent(boolean enabled, Function1 onToggle, int changedFlags, int actionIndex) {
        this.actionIndex = actionIndex;
        this.enabled = enabled;
        this.onToggle = onToggle;
        this.changedFlags = changedFlags;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // The second argument is not read; the stored mask is sent with bit 0 set.
        switch (this.actionIndex) {
            case 0:
                MainScreenKt.AutoReconnectToggle(this.enabled, this.onToggle, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            default:
                MainScreenKt.KillSwitchToggle(this.enabled, this.onToggle, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
        }
    }
}
