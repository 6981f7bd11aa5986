/*
 * Serves as a restart callback for two empty-state composables: actionIndex 0 redraws
 * MainScreenKt.EmptyStateLogin and any other value redraws MainScreenKt.EmptyServersList. Both
 * receive the same onAction callback.
 */
package com.example.myvpn.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class EmptyStateContent implements Function2 {
    public final int actionIndex;

    public final Function0 onAction;

    public final int changedFlags;

    /**
     * The arguments come as flags, index, then callback, which is not the field order.
     */
    public EmptyStateContent(int changedFlags, int actionIndex, Function0 onAction) {
        this.actionIndex = actionIndex;
        this.onAction = onAction;
        this.changedFlags = changedFlags;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // Only the Composer is read; the second argument is ignored, and the stored mask is sent
        // with bit 0 set.
        switch (this.actionIndex) {
            case 0:
                MainScreenKt.EmptyStateLogin(this.onAction, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            default:
                MainScreenKt.EmptyServersList(this.onAction, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
        }
    }
}
