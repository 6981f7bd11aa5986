/*
 * Serves as a restart callback for MainScreenKt.ManualTokenLoginDialog, replaying the token text,
 * change handler, error text, loading flag, and submit and dismiss callbacks captured at
 * construction. A restart therefore shows the dialog exactly as it was when this instance was
 * built.
 */
package com.example.myvpn.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ManualTokenLoginContent implements Function2 {
    public final String token;

    public final Function1 onTokenChange;

    public final String error;

    public final boolean isLoading;

    public final Function0 onSubmit;

    public final Function0 onDismiss;

    public final int changedFlags;

    /**
     * The constructor parameters follow the dialog function's parameter order, with the changed
     * mask last.
     */
    public ManualTokenLoginContent(String token, Function1 onTokenChange, String error, boolean isLoading, Function0 onSubmit, Function0 onDismiss, int changedFlags) {
        this.token = token;
        this.onTokenChange = onTokenChange;
        this.error = error;
        this.isLoading = isLoading;
        this.onSubmit = onSubmit;
        this.onDismiss = onDismiss;
        this.changedFlags = changedFlags;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        return invoke((Composer) obj, ((Integer) obj2).intValue());
    }

    /**
     * The incoming mask i is ignored; the stored mask gets bit 0 set, which Compose treats as a
     * force flag, and is passed through updateChangedFlags.
     */
    public final Object invoke(Composer composer, int i) {
        MainScreenKt.ManualTokenLoginDialog(this.token, this.onTokenChange, this.error, this.isLoading, this.onSubmit, this.onDismiss, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
        return Unit.INSTANCE;
    }
}
