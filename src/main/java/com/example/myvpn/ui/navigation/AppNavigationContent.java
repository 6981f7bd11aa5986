/*
 * Serves as a restart callback for a composable scope: when Compose calls it with a Composer, it
 * calls NavigationKt.AppNavigation again with the two view models and the NavHostController it
 * captured. Those objects are fixed at construction, so every restart uses the same instances.
 */
package com.example.myvpn.ui.navigation;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.navigation.NavHostController;

import com.example.myvpn.ui.viewmodel.ProfileViewModel;
import com.example.myvpn.ui.viewmodel.VpnViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class AppNavigationContent implements Function2 {
    public final ProfileViewModel profileViewModel;

    public final VpnViewModel vpnViewModel;

    public final NavHostController navController;

    /**
     * This is the changed-parameter mask recorded when the scope was created; Compose treats bit 0
     * as a request to recompose whatever the parameter comparison says.
     */
    public final int changedFlags;

    public final int defaultFlags;

    public AppNavigationContent(ProfileViewModel profileViewModel, VpnViewModel vpnViewModel, NavHostController navController, int changedFlags, int defaultFlags) {
        this.profileViewModel = profileViewModel;
        this.vpnViewModel = vpnViewModel;
        this.navController = navController;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // The untyped bridge casts both arguments, so a first argument that is not a Composer or a
        // second that is not an Integer throws ClassCastException.
        return invoke((Composer) obj, ((Integer) obj2).intValue());
    }

    public final Object invoke(Composer composer, int i) {
        // The incoming changed value is ignored; the stored one is reused with bit 0 forced on,
        // and defaultFlags is passed through unchanged as the defaults mask.
        NavigationKt.AppNavigation(this.profileViewModel, this.vpnViewModel, this.navController, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
