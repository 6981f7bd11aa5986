/*
 * Serves as a restart callback that redraws MainScreenKt.MainScreen with the VpnViewModel and
 * ProfileViewModel captured at construction. Because those are fixed, every restart reuses the
 * same view model instances together with the stored changed and default masks.
 */
package com.example.myvpn.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.example.myvpn.ui.viewmodel.ProfileViewModel;
import com.example.myvpn.ui.viewmodel.VpnViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class MainScreenContent implements Function2 {
    public final VpnViewModel vpnViewModel;

    public final ProfileViewModel profileViewModel;

    public final int changedFlags;

    public final int defaultFlags;

    /**
     * The constructor takes the two masks in the order MainScreen receives them, and they must not
     * be swapped.
     */
    public MainScreenContent(VpnViewModel vpnViewModel, ProfileViewModel profileViewModel, int changedFlags, int defaultFlags) {
        this.vpnViewModel = vpnViewModel;
        this.profileViewModel = profileViewModel;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // The Integer is unboxed only to match the typed overload, which ignores it.
        return invoke((Composer) obj, ((Integer) obj2).intValue());
    }

    public final Object invoke(Composer composer, int i) {
        // Bit 0 of changedFlags is forced on for the restart, and defaultFlags passes through
        // unchanged as the defaults mask.
        MainScreenKt.MainScreen(this.vpnViewModel, this.profileViewModel, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
