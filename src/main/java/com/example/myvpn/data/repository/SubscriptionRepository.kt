/*
 * Asks the API for the user's subscription status using the stored bearer token and maps the reply
 * to a SubscriptionStatus. isSubscriptionActive reduces that Result to a boolean, so any failure
 * counts as inactive.
 */
package com.example.myvpn.data.repository

import com.example.myvpn.data.api.ApiService
import com.example.myvpn.data.local.TokenStore
import com.example.myvpn.data.model.SubscriptionStatus
import timber.log.Timber

/**
 * Репозиторий для работы с статусом подписки пользователя
 */
class SubscriptionRepository(
    private val apiService: ApiService,
    private val tokenStore: TokenStore
) {

    /**
     * Проверить статус подписки пользователя
     * @return Result с SubscriptionStatus или ошибкой
     */
    suspend fun checkSubscriptionStatus(): Result<SubscriptionStatus> {
        // With no stored token, the method returns a failure without making a network call.
        val bearerToken = tokenStore.getBearerToken()
            ?: return Result.failure(Exception("No authentication token"))

        return try {
            val response = apiService.getSubscriptionStatus(bearerToken)

            // Both an HTTP success code and a body flag success == true are required. A successful
            // response with success false, or with no body, takes the error branch.
            if (response.isSuccessful && response.body()?.success == true) {
                val subscription = response.body()?.subscription
                // Either subscription or its status may be null here; fromString receives that
                // null as it is.
                val status = SubscriptionStatus.fromString(subscription?.status)
                Result.success(status)
            } else {
                // Uses a fixed message when the body or its error field is absent, for example
                // when body() is null.
                val errorMessage = response.body()?.error ?: "Failed to fetch subscription status"
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Timber.e(e, "Error checking subscription status")
            Result.failure(e)
        }
    }

    /**
     * Проверить, активна ли подписка пользователя
     * @return true если подписка активна, false в противном случае
     */
    suspend fun isSubscriptionActive(): Boolean {
        return try {
            val result = checkSubscriptionStatus()
            // A failed Result gives null from getOrNull, which is not ACTIVE, so the method
            // returns false.
            result.getOrNull() == SubscriptionStatus.ACTIVE
        } catch (e: Exception) {
            Timber.e(e, "Error checking subscription active status")
            false
        }
    }
}
