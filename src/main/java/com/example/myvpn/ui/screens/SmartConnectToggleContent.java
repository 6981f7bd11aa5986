/*
 * Serves as a restart callback that redraws MainScreenKt.SmartConnectToggle with the checked and
 * enabled flags and the onToggle handler captured at construction.
 */
package com.example.myvpn.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class SmartConnectToggleContent implements Function2 {
    public final boolean checked;

    public final boolean enabled;

    public final Function1 onToggle;

    public final int changedFlags;

    /**
     * The checked and enabled values are snapshots, so a change made after this instance is built
     * is seen only through a new instance.
     */
    public SmartConnectToggleContent(boolean checked, boolean enabled, Function1 onToggle, int changedFlags) {
        this.checked = checked;
        this.enabled = enabled;
        this.onToggle = onToggle;
        this.changedFlags = changedFlags;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        return invoke((Composer) obj, ((Integer) obj2).intValue());
    }

    /**
     * The incoming mask is ignored in favour of the stored one with bit 0 set.
     */
    public final Object invoke(Composer composer, int i) {
        MainScreenKt.SmartConnectToggle(this.checked, this.enabled, this.onToggle, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
        return Unit.INSTANCE;
    }
}
