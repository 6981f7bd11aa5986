/*
 * Defines a Compose navigation graph with routes "main" and "profile", starting at "main".
 * VpnViewModel can also push routes into the graph through a flow that is collected here. Both
 * screens receive the same view model instances that are passed in.
 */
package com.example.myvpn.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.myvpn.ui.screens.MainScreen
import com.example.myvpn.ui.screens.ProfileScreen
import com.example.myvpn.ui.viewmodel.ProfileViewModel
import com.example.myvpn.ui.viewmodel.VpnViewModel

@Composable
fun AppNavigation(
    profileViewModel: ProfileViewModel,
    vpnViewModel: VpnViewModel,
    navController: NavHostController = rememberNavController()
) {
    // One-shot route requests from the view model, e.g. "profile" from the main menu's
    // subscription entry.
    LaunchedEffect(navController) {
        // Collection lasts while this composable is composed and restarts if navController
        // changes. A route that matches no destination below makes navigate throw.
        vpnViewModel.navigateTo.collect { route -> navController.navigate(route) }
    }

    NavHost(
        navController = navController,
        startDestination = "main"
    ) {
        composable("main") {
            MainScreen(vpnViewModel, profileViewModel)
        }
        composable("profile") {
            ProfileScreen(navController, profileViewModel)
        }
    }
}
