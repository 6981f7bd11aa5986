/*
 * Builds the networking client, token storage, repositories and view models when the activity is
 * created, then hands both view models to the Compose navigation tree. Deep links with the "myvpn"
 * scheme are handled on launch and when later intents arrive, through the same handler. An "auth"
 * link carries an access token and a refresh token, which are stored before servers are loaded. An
 * "auth-telegram" link passes a single token to the profile view model for login. The view models
 * must exist before any deep link is handled, because the handler writes to them.
 */
package com.example.myvpn

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.example.myvpn.data.AuthManager
import com.example.myvpn.data.api.RetrofitClient
import com.example.myvpn.data.local.TokenStore
import com.example.myvpn.data.repository.AuthRepository
import com.example.myvpn.data.repository.SubscriptionRepository
import com.example.myvpn.ui.navigation.AppNavigation
import com.example.myvpn.ui.screens.VpnActionHandler
import com.example.myvpn.ui.theme.BlessVPNTheme
import com.example.myvpn.ui.viewmodel.ProfileViewModel
import com.example.myvpn.ui.viewmodel.ProfileViewModelFactory
import com.example.myvpn.ui.viewmodel.VpnViewModel
import kotlinx.coroutines.launch
import timber.log.Timber

class MainActivity : ComponentActivity() {
    lateinit var profileViewModel: ProfileViewModel
    lateinit var vpnViewModel: VpnViewModel
    lateinit var authManager: AuthManager
    lateinit var vpnPermissionLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // RetrofitClient is initialized before its apiService is read below, and both repositories
        // share that one service and one TokenStore.
        RetrofitClient.initialize(applicationContext)
        val tokenStore = TokenStore(applicationContext)
        val apiService = RetrofitClient.apiService
        val authRepository = AuthRepository(apiService, tokenStore)
        val subscriptionRepository = SubscriptionRepository(apiService, tokenStore)
        authManager = AuthManager(applicationContext)

        val profileViewModelFactory = ProfileViewModelFactory(authRepository, authManager)
        // ProfileViewModel is obtained through a factory because it takes constructor arguments,
        // while VpnViewModel comes from the default provider.
        profileViewModel = ViewModelProvider(this, profileViewModelFactory)[ProfileViewModel::class.java]
        vpnViewModel = ViewModelProvider(this)[VpnViewModel::class.java]
        val vpnPermissionHandler = VpnActionHandler(vpnViewModel, 0)
        // The launcher has to be registered during onCreate, before the activity starts, and each
        // result it receives is passed to the handler built above.
        vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            vpnPermissionHandler(it)
        }

        // Handle a deep link from the launch intent
        handleDeepLink(intent)

        enableEdgeToEdge()
        setContent {
            BlessVPNTheme {
                AppNavigation(
                    profileViewModel = profileViewModel,
                    vpnViewModel = vpnViewModel
                )
            }
        }
    }

    /**
     * Runs when an intent is delivered to an activity instance that already exists, so deep links
     * that arrive then are handled too.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)  // update the activity's current intent
        handleDeepLink(intent)
    }

    /** Continues a deep-link login: loads the servers. */
    suspend fun handleDeepLinkStep() {
        vpnViewModel.loadServers()
    }

    private fun handleDeepLink(intent: Intent?) {
        // Intents with no data, or with a scheme other than "myvpn", are ignored without a
        // message. Only the scheme and host are logged, so the token query parameters are not
        // written to the log.
        val data = intent?.data ?: return
        if (data.scheme != "myvpn") return
        
        Timber.d("Deep link received: ${data.scheme}://${data.host}")
        
        when (data.host) {
            "auth" -> {
                val token = data.getQueryParameter("token")
                val refresh = data.getQueryParameter("refresh")
                // Both tokens are required: if either one is missing or blank, nothing is saved
                // and a short error toast is shown.
                if (token.isNullOrBlank() || refresh.isNullOrBlank()) {
                    Timber.e("Deep link missing token or refresh token")
                    Toast.makeText(this, "Ошибка авторизации: отсутствуют токены", Toast.LENGTH_SHORT).show()
                    return
                }
                // The same token pair is written to the profile view model and to AuthManager, so
                // both hold matching tokens.
                profileViewModel.saveToken(token, refresh)
                authManager.saveTokens(token, refresh)
                // Once the data is cleared, a later handleDeepLink call on this same intent stops
                // at the null check and does not save the tokens again.
                intent?.data = null  // clear the handled deep link URI
                Toast.makeText(this, "Вход выполнен успешно! Загрузка серверов...", Toast.LENGTH_LONG).show()
                
                // Загружаем серверы после успешного входа
                lifecycleScope.launch {
                    // The server load runs in lifecycleScope, so it is cancelled if the activity
                    // is destroyed.
                    vpnViewModel.loadServers()
                }
            }
            "auth-telegram" -> {
                val token = data.getQueryParameter("token")
                if (token.isNullOrBlank()) {
                    Timber.e("Deep link missing Telegram token")
                    Toast.makeText(this, "Ошибка авторизации: отсутствует токен", Toast.LENGTH_SHORT).show()
                    return
                }
                // Unlike the "auth" branch, this branch stores no tokens itself. The result of the
                // login is reported through the two action objects built with this activity.
                intent?.data = null  // clear the handled deep link URI
                Toast.makeText(this, "Авторизация через Telegram...", Toast.LENGTH_SHORT).show()
                profileViewModel.loginWithTelegramToken(
                    token,
                    onSuccess = LoginSuccessAction(this),
                    onError = ErrorToastAction(this)
                )
            }
            "open" -> {
                // Открываем приложение - ничего не делаем, просто показываем приложение
                Timber.d("Opening app from deep link")
            }
            else -> {
                // Any host other than "auth", "auth-telegram" or "open" is only logged.
                Timber.e("Unknown deep link host: ${data.host}")
            }
        }
    }
}
