/*
 * Wraps the backend calls the VPN client needs and turns each outcome into a Kotlin Result. Every
 * network method reads the access token from AuthManager, passes it as a "Bearer <token>" string
 * to the shared ApiService, and checks the Retrofit Response. A missing token, a non-successful
 * response, an unusable body or a thrown exception all become Result.failure, so callers branch on
 * the Result without try/catch. Thrown exceptions are also logged through Timber.
 * serverDtoToVpnServer is a separate pure mapping from the API's ServerDto to the app's VpnServer.
 */
package com.example.myvpn.data

import com.example.myvpn.data.api.ApiResponse
import com.example.myvpn.data.api.ApiService
import com.example.myvpn.data.api.BestServerResponse
import com.example.myvpn.data.api.ConnectRequest
import com.example.myvpn.data.api.RetrofitClient
import com.example.myvpn.data.api.ServerDto
import com.example.myvpn.data.api.ServersResponse
import com.example.myvpn.data.api.SubscriptionStatusResponse

import retrofit2.Response

import timber.log.Timber

/**
 * The token is fetched again on every call and never cached here, so a token refreshed in
 * AuthManager is used by the next request.
 */
class VpnRepository(
    private val authManager: AuthManager
) {
    
    /**
     * Taken from RetrofitClient rather than passed through the constructor, so only AuthManager is
     * injected.
     */
    private val apiService: ApiService = RetrofitClient.apiService
    
    // Получение серверов с бэкенда
    suspend fun getServers(): Result<ServersResponse> {
        return try {
            // The elvis return leaves the function with a failure before any request is sent;
            // because it sits inside try, an exception from getAccessToken is also caught below.
            val token = authManager.getAccessToken() ?: return Result.failure(Exception("No token"))
            
            val response = apiService.getServers("Bearer $token")
            // Both checks matter: a 2xx reply with an empty body would make the !! below throw, so
            // it is turned into a failure carrying the HTTP status message instead.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(Exception(response.message() ?: "Unknown error"))
            }
        } catch (e: Exception) {
            // The stack trace is logged, then the same exception is returned so callers can still
            // inspect its type.
            Timber.e(e, "getServers error")
            Result.failure(e)
        }
    }
    
    // Получение лучшего сервера
    suspend fun getBestServer(): Result<BestServerResponse> {
        return try {
            val token = authManager.getAccessToken() ?: return Result.failure(Exception("No token"))
            
            val response = apiService.getBestServer("Bearer $token")
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                // Same pattern as getServers, differing only in the fallback message text.
                Result.failure(Exception(response.message() ?: "No available servers"))
            }
        } catch (e: Exception) {
            Timber.e(e, "getBestServer error")
            Result.failure(e)
        }
    }
    
    // Регистрация подключения
    suspend fun registerConnection(serverId: String): Result<Boolean> {
        return try {
            val token = authManager.getAccessToken() ?: return Result.failure(Exception("No token"))
            
            val response = apiService.registerConnection(
                "Bearer $token",
                ConnectRequest(serverId)
            )
            
            // Here the HTTP status alone is not enough: the body's success flag must be exactly
            // true. For example, a 200 reply with success = false, or with no body, returns a
            // failure whose message is the HTTP status text.
            if (response.isSuccessful && response.body()?.success == true) {
                // The wrapped value is always true, so callers only need isSuccess.
                Result.success(true)
            } else {
                Result.failure(Exception(response.message() ?: "Failed to register connection"))
            }
        } catch (e: Exception) {
            Timber.e(e, "registerConnection error")
            Result.failure(e)
        }
    }
    
    // Отсоединение от сервера
    suspend fun unregisterConnection(): Result<Boolean> {
        return try {
            val token = authManager.getAccessToken() ?: return Result.failure(Exception("No token"))
            
            val response = apiService.unregisterConnection("Bearer $token")
            
            // Same success rule as registerConnection: a 2xx reply plus success == true in the
            // body.
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(true)
            } else {
                Result.failure(Exception(response.message() ?: "Failed to unregister connection"))
            }
        } catch (e: Exception) {
            Timber.e(e, "unregisterConnection error")
            Result.failure(e)
        }
    }
    
    // Heartbeat
    suspend fun sendHeartbeat(): Result<Boolean> {
        return try {
            val token = authManager.getAccessToken() ?: return Result.failure(Exception("No token"))
            
            val response = apiService.sendHeartbeat("Bearer $token")
            
            // A heartbeat counts only when the body confirms it, just like connection
            // registration.
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(true)
            } else {
                Result.failure(Exception(response.message() ?: "Heartbeat failed"))
            }
        } catch (e: Exception) {
            Timber.e(e, "sendHeartbeat error")
            Result.failure(e)
        }
    }
    
    // Статус подписки
    suspend fun getSubscriptionStatus(): Result<SubscriptionStatusResponse> {
        return try {
            val token = authManager.getAccessToken() ?: return Result.failure(Exception("No token"))
            
            val response = apiService.getSubscriptionStatus("Bearer $token")
            // Same body check as getServers, so the !! on the next line cannot throw.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(Exception(response.message() ?: "Unknown error"))
            }
        } catch (e: Exception) {
            Timber.e(e, "getSubscriptionStatus error")
            Result.failure(e)
        }
    }
    
    // Преобразование ServerDto в VpnServer
    fun serverDtoToVpnServer(dto: ServerDto): VpnServer {
        // Fields read with a fallback get defaults: empty strings for text, "trial" for
        // requiredPlan, 0f for loadPercentage and false for isRecommended. For example, a DTO with
        // location = null and loadPercentage = null gives location "" and loadPercentage 0f. All
        // other fields are copied unchanged.
        return VpnServer(
            id = dto.id,
            name = dto.name,
            country = dto.country,
            location = dto.location ?: "",
            address = dto.address,
            port = dto.port,
            uuid = dto.uuid,
            security = dto.security,
            network = dto.network,
            path = dto.path ?: "",
            host = dto.host ?: "",
            sni = dto.sni ?: "",
            publicKey = dto.publicKey ?: "",
            shortId = dto.shortId ?: "",
            requiredPlan = dto.requiredPlan ?: "trial",
            loadPercentage = dto.loadPercentage ?: 0f,
            isRecommended = dto.isRecommended ?: false
        )
    }
}
