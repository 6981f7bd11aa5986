/*
 * Shows the user's profile and subscription, driven by ProfileViewModel's profile, isLoading and
 * error flows. The load starts when the screen enters composition. From the three flows follow a
 * spinner, an error line, and either the profile card with subscription and logout buttons or a
 * login prompt. statusLabel and planLabel turn the enum values into Russian labels.
 */
package com.example.myvpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.myvpn.data.model.SubscriptionPlan
import com.example.myvpn.data.model.SubscriptionStatus
import com.example.myvpn.data.model.UserProfile
import com.example.myvpn.service.ServiceActionRunner
import com.example.myvpn.ui.viewmodel.ProfileViewModel

/**
 * TopAppBar is marked experimental in Material 3, hence the opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(navController: NavController, profileViewModel: ProfileViewModel) {
    val context = LocalContext.current
    // collectAsState recomposes the screen on each new value of these flows.
    val profile by profileViewModel.profile.collectAsState()
    val isLoading by profileViewModel.isLoading.collectAsState()
    val error by profileViewModel.error.collectAsState()

    // Keyed on Unit, so it runs once each time the screen enters composition, not on
    // recomposition; leaving the screen and coming back loads again.
    LaunchedEffect(Unit) {
        profileViewModel.loadProfile()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Профиль") },
                navigationIcon = {
                    // Index 2 of ServiceActionRunner pops the back stack, back to "main".
                    IconButton(onClick = { ServiceActionRunner(navController, 2).invoke() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                }
            )
        },
        modifier = Modifier.fillMaxSize()
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // This does not depend on the branches below, so the spinner can appear above an
            // already loaded profile during a reload.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }
            // An error is shown above whatever content follows, even while a profile is present.
            error?.let { message ->
                Text(message, color = MaterialTheme.colorScheme.error)
            }

            // Copied to a local because profile is a delegated property, which Kotlin cannot
            // smart-cast to non-null.
            val current = profile
            if (current != null) {
                ProfileDetails(current)
                // Index 0 of OpenUrlAction is the site's subscription page.
                Button(
                    onClick = { OpenUrlAction(context, 0).invoke() },
                    modifier = Modifier.fillMaxWidth(),
                    content = manageSubscriptionLambda
                )
                // Logout is left to the view model; this screen only redraws from its flows.
                OutlinedButton(
                    onClick = { profileViewModel.logout() },
                    modifier = Modifier.fillMaxWidth(),
                    content = logoutLambda
                )
            } else if (!isLoading) {
                // Shown only when there is no profile and no load is running.
                Text("Вы не вошли в аккаунт", style = MaterialTheme.typography.bodyLarge)
                // Index 1 of OpenUrlAction is the site's login page.
                Button(
                    onClick = { OpenUrlAction(context, 1).invoke() },
                    modifier = Modifier.fillMaxWidth(),
                    content = loginViaSiteLambda
                )
            }
        }
    }
}

@Composable
private fun ProfileDetails(profile: UserProfile) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(profile.userName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            ProfileRow("Статус", statusLabel(profile.subscriptionStatus))
            ProfileRow("Тариф", planLabel(profile.planType))
            // endDate is shown as the raw string, and a null shows a dash.
            ProfileRow("Действует до", profile.endDate ?: "—")
            // daysRemaining is non-null in UserProfile, so a number is always printed, zero
            // included.
            ProfileRow("Осталось дней", profile.daysRemaining.toString())
            ProfileRow("Автопродление", if (profile.autoRenew) "Включено" else "Выключено")
        }
    }
}

@Composable
private fun ProfileRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("$label:", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.Medium)
    }
}

/**
 * A when with no else: adding a SubscriptionStatus constant stops this compiling until the new
 * constant gets a label.
 */
private fun statusLabel(status: SubscriptionStatus): String = when (status) {
    SubscriptionStatus.ACTIVE -> "Активна"
    SubscriptionStatus.EXPIRED -> "Истекла"
    SubscriptionStatus.CANCELLED -> "Отменена"
    SubscriptionStatus.NONE -> "Нет подписки"
}

/**
 * The same holds for SubscriptionPlan; NONE is also what fromString returns for null or unknown
 * plan strings.
 */
private fun planLabel(plan: SubscriptionPlan): String = when (plan) {
    SubscriptionPlan.TRIAL -> "Пробный"
    SubscriptionPlan.MONTHLY -> "Месячный"
    SubscriptionPlan.YEARLY -> "Годовой"
    SubscriptionPlan.NONE -> "Нет"
}
