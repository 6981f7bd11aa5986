/*
 * Runs after a successful login: it copies tokens from TokenStore into the activity's AuthManager,
 * tells the user with a toast, then resumes deep-link handling in a coroutine.
 */
package com.example.myvpn

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class LoginSuccessAction(
        private val activity: MainActivity
) : () -> Unit {
        /**
         * The coroutine runs in lifecycleScope, so handleDeepLinkStep is cancelled if the activity
         * is destroyed before it finishes.
         */
        override fun invoke() {
                // 1. Ищем токены в актуальном хранилище приложения
                val tokenStore =
                        com.example.myvpn.data.local.TokenStore(activity.applicationContext)
                // If either token is null nothing is saved, so AuthManager keeps whatever tokens
                // it held before.
                val accessToken = tokenStore.getAccessToken()
                val refreshToken = tokenStore.getRefreshToken()

                // 2. Если нашли — сохраняем в защищенную память AuthManager
                if (accessToken != null && refreshToken != null) {
                        activity.authManager.saveTokens(
                                accessToken = accessToken,
                                refreshToken = refreshToken
                        )
                }

                // 3. Уведомляем пользователя
                android.widget.Toast.makeText(
                                activity,
                                "Вход выполнен успешно! Загрузка серверов...",
                                android.widget.Toast.LENGTH_LONG
                        )
                        .show()

                // 4. Продолжаем обработку deep link в корутине активности
                activity.lifecycleScope.launch { activity.handleDeepLinkStep() }
        }
}
