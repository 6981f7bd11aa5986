/*
 * Serves as a restart callback for two dialogs: actionIndex 0 redraws AddServerDialog and any
 * other value redraws ImportServerDialog. Both get the same dismiss and confirm callbacks and the
 * stored changed mask with bit 0 set.
 */
package com.example.myvpn.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class AddServerDialogContent implements Function2 {
    public final int actionIndex;

    public final Function0 onDismiss;

    public final Function1 onConfirm;

    public final int changedFlags;

    /**
     * The constructor takes actionIndex last even though that field is declared first, so callers
     * pass the flags before the index.
     */
    public AddServerDialogContent(Function0 onDismiss, Function1 onConfirm, int changedFlags, int actionIndex) {
        this.actionIndex = actionIndex;
        this.onDismiss = onDismiss;
        this.onConfirm = onConfirm;
        this.changedFlags = changedFlags;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // Only the Composer is used; the second argument, the changed mask Compose passes on
        // restart, is never read.
        switch (this.actionIndex) {
            case 0:
                AddServerDialogKt.AddServerDialog(this.onDismiss, this.onConfirm, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            default:
                AddServerDialogKt.ImportServerDialog(this.onDismiss, this.onConfirm, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
        }
    }
}
