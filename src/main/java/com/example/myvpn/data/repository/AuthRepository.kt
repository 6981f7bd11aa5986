/*
 * Handles sign-in with a Telegram token, profile loading, access-token refresh and logout by
 * calling the API service and keeping tokens in the token store. Network and parsing failures are
 * logged with Timber and returned as Result failures or false instead of being thrown to callers.
 * Login saves the access and refresh tokens together. Profile loading reads the bearer token and
 * refreshes it first when the store reports it expired. A failed refresh clears both tokens, while
 * a successful refresh replaces only the access token.
 */
package com.example.myvpn.data.repository

import com.example.myvpn.data.api.ApiService
import com.example.myvpn.data.api.RefreshTokenRequest
import com.example.myvpn.data.api.TelegramTokenRequest
import com.example.myvpn.data.local.TokenStore
import com.example.myvpn.data.model.SubscriptionPlan
import com.example.myvpn.data.model.SubscriptionStatus
import com.example.myvpn.data.model.UserProfile
import timber.log.Timber

/**
 * Holds no token state of its own, so every read and write goes through tokenStore, and callers
 * sharing that store see each other's logins and logouts.
 */
class AuthRepository(
    private val apiService: ApiService,
    private val tokenStore: TokenStore
) {
    
    /**
     * Get bearer token for API calls
     */
    fun getBearerToken(): String? {
        return tokenStore.getBearerToken()
    }
    
    /**
     * Save authentication tokens
     */
    suspend fun saveToken(accessToken: String, refreshToken: String) {
        tokenStore.saveTokens(accessToken, refreshToken)
        Timber.d("Tokens saved")
    }
    
    /**
     * Login with Telegram token
     */
    suspend fun loginWithTelegramToken(token: String): Result<UserProfile> {
        return try {
            val response = apiService.verifyTelegramToken(
                TelegramTokenRequest(token = token)
            )
            Timber.d("Token verification response: code=${response.code()}, isSuccessful=${response.isSuccessful}")
            Timber.d("Token verification body: success=${response.body()?.success}")
            if (response.isSuccessful) {
                // The returns inside this let exit the whole function. A null body or success of
                // false falls through to the shared failure path below.
                response.body()?.let { body ->
                    if (body.success) {
                        // Save tokens
                        val accessToken = body.accessToken
                        val refreshToken = body.refreshToken
                        // Both tokens must be present. If only one arrives, nothing is saved and
                        // login fails, so this path never stores half a pair.
                        if (accessToken != null && refreshToken != null) {
                            tokenStore.saveTokens(accessToken, refreshToken)
                            Timber.d("Tokens saved")
                        } else {
                            Timber.e("No tokens received: accessToken=${accessToken != null}, refreshToken=${refreshToken != null}")
                            return Result.failure(Exception("No tokens received"))
                        }
                        
                        // Return user profile
                        val user = body.user
                        val subscription = body.subscription
                        
                        // The name prefers first name, then "@" plus username, then email, then a
                        // fixed label. For example, no first name and username "bob" gives "@bob".
                        // A missing subscription yields 0 days remaining and autoRenew false.
                        return Result.success(
                            UserProfile(
                                userName = user?.firstName
                                    ?: user?.telegramUsername?.let { "@$it" }
                                    ?: user?.email
                                    ?: "Telegram User",
                                subscriptionStatus = SubscriptionStatus.fromString(subscription?.status),
                                planType = SubscriptionPlan.fromString(subscription?.planType),
                                endDate = subscription?.endDate,
                                daysRemaining = subscription?.daysRemaining ?: 0,
                                autoRenew = subscription?.autoRenew ?: false
                            )
                        )
                    }
                }
            }
            
            // Also reached for non-2xx responses, where Retrofit's body() is null, so the generic
            // message is used.
            val errorMsg = response.body()?.error ?: "Token verification failed"
            Timber.e("Token verification failed: code=${response.code()}, error=$errorMsg")
            Result.failure(Exception(errorMsg))
        } catch (e: Exception) {
            Timber.e(e, "Telegram token login error")
            Result.failure(e)
        }
    }
    
    /**
     * Get user profile with subscription details
     */
    suspend fun getUserProfile(): Result<UserProfile> {
        // Without a stored token, the method returns at once, and no refresh or network call is
        // attempted.
        val token = tokenStore.getBearerToken()
        if (token == null) {
            return Result.failure(Exception("No authentication token"))
        }
        
        return try {
            // Check if token needs refresh
            if (tokenStore.isAccessTokenExpired()) {
                // On failure the helper clears the tokens and throws. The catch below returns that
                // as a failure, leaving the user signed out.
                refreshAccessTokenOrLogout()
            }
            
            // Re-read the token so a refreshed one is used
            val response = apiService.getUserProfile(tokenStore.getBearerToken() ?: token)
            
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null && body.success) {
                    val user = body.user
                    val subscription = body.subscription
                    
                    if (user == null) {
                        return Result.failure(Exception("User data not found"))
                    }
                    
                    Result.success(
                        UserProfile(
                            userName = user.email ?: user.firstName ?: user.telegramUsername?.let { "@$it" } ?: "User",
                            subscriptionStatus = SubscriptionStatus.fromString(subscription?.status),
                            planType = SubscriptionPlan.fromString(subscription?.planType),
                            endDate = subscription?.endDate,
                            daysRemaining = subscription?.daysRemaining ?: 0,
                            autoRenew = subscription?.autoRenew ?: false
                        )
                    )
                } else {
                    // Covers a null body and a body whose success flag is false, using the
                    // server's error text when present.
                    Result.failure(Exception(body?.error ?: "Failed to fetch profile"))
                }
            } else {
                Result.failure(Exception(response.body()?.error ?: "Failed to fetch profile"))
            }
        } catch (e: Exception) {
            Timber.e(e, "Error fetching user profile")
            Result.failure(e)
        }
    }
    
    /**
     * Logout and clear tokens
     */
    fun logout() {
        tokenStore.clearTokens()
        Timber.d("User logged out")
    }
    
    /**
     * Check if user has a stored token
     */
    fun hasToken(): Boolean {
        return tokenStore.hasToken()
    }
    
    /**
     * Refresh access token using refresh token
     */
    suspend fun refreshAccessToken(): Boolean {
        // Only the access token is replaced below. The same refresh token stays stored for later
        // refreshes.
        val refreshToken = tokenStore.getRefreshToken()
        if (refreshToken == null) {
            Timber.w("No refresh token available")
            return false
        }
        
        return try {
            val response = apiService.refreshToken(RefreshTokenRequest(refreshToken))
            
            // success must be exactly true, so a null body or a null flag counts as a failed
            // refresh.
            if (response.isSuccessful && response.body()?.success == true) {
                val newAccessToken = response.body()?.accessToken
                if (newAccessToken != null) {
                    tokenStore.updateAccessToken(newAccessToken)
                    Timber.d("Access token refreshed")
                    true
                } else {
                    Timber.w("No new access token in refresh response")
                    false
                }
            } else {
                Timber.w("Token refresh failed: ${response.code()}")
                false
            }
        } catch (e: Exception) {
            Timber.e(e, "Error refreshing token")
            false
        }
    }
    
    /**
     * Attempt to refresh token before making API call
     */
    private suspend fun refreshAccessTokenOrLogout() {
        // Throws instead of returning a result. Its only caller, getUserProfile, invokes it inside
        // a try, so the exception becomes a failed Result.
        val success = refreshAccessToken()
        if (!success) {
            // Refresh failed - clear tokens and force re-login
            tokenStore.clearTokens()
            throw Exception("Token refresh failed, please login again")
        }
    }
}
