/*
 * Retrofit declarations of the control server's endpoints, all suspend functions. Login and token
 * refresh send only a body; every other call takes the bearer string explicitly, and
 * AuthInterceptor leaves a request that already has an Authorization header untouched.
 */
package com.example.myvpn.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/** Retrofit client of the VPN-control server; the bearer goes in the Authorization header. */
interface ApiService {
    /**
     * Each call returns Response rather than the bare body, so a non-2xx status does not throw;
     * callers check isSuccessful and read the body or error themselves.
     */
    @POST("auth/telegram/verify")
    suspend fun verifyTelegramToken(@Body request: TelegramTokenRequest): Response<AuthResponse>

    @GET("user/profile")
    suspend fun getUserProfile(@Header("Authorization") bearer: String): Response<AuthResponse>

    @POST("auth/refresh")
    suspend fun refreshToken(@Body request: RefreshTokenRequest): Response<RefreshTokenResponse>

    @GET("subscription/status")
    suspend fun getSubscriptionStatus(@Header("Authorization") bearer: String): Response<SubscriptionStatusResponse>

    @GET("servers")
    suspend fun getServers(@Header("Authorization") bearer: String): Response<ServersResponse>

    @GET("smart/best-server")
    suspend fun getBestServer(@Header("Authorization") bearer: String): Response<BestServerResponse>

    @POST("smart/connect")
    suspend fun registerConnection(@Header("Authorization") bearer: String, @Body request: ConnectRequest): Response<ApiResponse>

    @POST("smart/disconnect")
    suspend fun unregisterConnection(@Header("Authorization") bearer: String): Response<ApiResponse>

    @POST("smart/heartbeat")
    suspend fun sendHeartbeat(@Header("Authorization") bearer: String): Response<ApiResponse>
}
