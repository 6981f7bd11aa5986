package com.example.myvpn.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.example.myvpn.ui.viewmodel.ProfileViewModel;
import com.example.myvpn.ui.viewmodel.VpnViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Recomposition lambda for MainScreen that keeps both view models.
 */
public final class MainScreenContent implements Function2 {
    public final VpnViewModel vpnViewModel;

    public final ProfileViewModel profileViewModel;

    public final int changed;

    public final int changedFlags;

    public MainScreenContent(VpnViewModel vpnViewModel, ProfileViewModel profileViewModel, int i, int i2) {
        this.vpnViewModel = vpnViewModel;
        this.profileViewModel = profileViewModel;
        this.changed = i;
        this.changedFlags = i2;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        return invoke((Composer) obj, ((Integer) obj2).intValue());
    }

    public final Object invoke(Composer composer, int i) {
        // Bit 0 of changed is forced on for the restart, and changedFlags passes through unchanged
        // as the defaults mask.
        MainScreenKt.MainScreen(this.vpnViewModel, this.profileViewModel, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.changedFlags);
        return Unit.INSTANCE;
    }
}
