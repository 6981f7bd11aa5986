/*
 * Serves as a restart callback whose two untyped slots change meaning with actionIndex. For 0 they
 * are the two Function0 callbacks of MainScreenKt.AuthMethodDialog; for any other value they are a
 * NavController and a ProfileViewModel for ProfileScreenKt.ProfileScreen.
 */
package com.example.myvpn.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.navigation.NavController;

import com.example.myvpn.ui.viewmodel.ProfileViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class AuthDialogContent implements Function2 {
    public final int actionIndex;

    /**
     * This is held as Object because its type depends on actionIndex; a value that does not match
     * the index throws ClassCastException when the callback runs.
     */
    public final Object onPrimary;

    public final Object onSecondary;

    public final int changedFlags;

    /**
     * The arguments come in the order flags, index, then the two slots, which differs from the
     * field order.
     */
    public AuthDialogContent(int changedFlags, int actionIndex, Object onPrimary, Object onSecondary) {
        this.actionIndex = actionIndex;
        this.onPrimary = onPrimary;
        this.onSecondary = onSecondary;
        this.changedFlags = changedFlags;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        switch (this.actionIndex) {
            case 0:
                MainScreenKt.AuthMethodDialog((Function0) this.onPrimary, (Function0) this.onSecondary, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            default:
                ProfileScreenKt.ProfileScreen((NavController) this.onPrimary, (ProfileViewModel) this.onSecondary, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
        }
    }
}
