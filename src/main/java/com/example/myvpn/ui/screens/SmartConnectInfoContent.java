/*
 * Serves as a restart callback for MainScreenKt.SmartConnectInfo; since that function takes no
 * data arguments, only the changed mask is stored.
 */
package com.example.myvpn.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SmartConnectInfoContent implements Function2 {
    public final int changedFlags;

    public SmartConnectInfoContent(int changedFlags) {
        this.changedFlags = changedFlags;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        return invoke((Composer) obj, ((Integer) obj2).intValue());
    }

    /**
     * The argument i is ignored; the stored mask gets bit 0 set and passes through
     * updateChangedFlags before the call.
     */
    public final Object invoke(Composer composer, int i) {
        MainScreenKt.SmartConnectInfo(composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
        return Unit.INSTANCE;
    }
}
