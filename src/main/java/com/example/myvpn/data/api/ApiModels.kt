/*
 * Request and response bodies of the control server's JSON API. Each response type carries a
 * success flag and most carry an error text; nullable properties are the ones a response may leave
 * out.
 */
package com.example.myvpn.data.api

data class TelegramTokenRequest(val token: String)

data class ConnectRequest(val serverId: String)

data class ApiResponse(val success: Boolean, val error: String?)

/**
 * userPlan stays a raw string; SubscriptionPlan.fromString maps such strings to the enum, giving
 * NONE for null or unknown values.
 */
data class ServersResponse(val success: Boolean, val servers: List<ServerDto>, val userPlan: String?)

data class BestServerResponse(val success: Boolean, val server: ServerDto?, val loadInfo: String?, val error: String?)

data class SubscriptionStatusResponse(val success: Boolean, val subscription: SubscriptionDto?, val error: String?)

/** Answer of the Telegram login and of the profile call. */
data class AuthResponse(
    val success: Boolean,
    val accessToken: String?,
    val refreshToken: String?,
    val user: UserDto?,
    val subscription: SubscriptionDto?,
    val error: String?
)

data class UserDto(val email: String?, val firstName: String?, val telegramUsername: String?)

data class SubscriptionDto(
    val status: String?,
    val planType: String?,
    val endDate: String?,
    val daysRemaining: Int?,
    val autoRenew: Boolean?
)

/**
 * id is a String here, unlike the Long key that Room generates for a locally stored VlessServer.
 */
data class ServerDto(
    val id: String,
    val name: String,
    val country: String,
    val location: String?,
    val address: String,
    val port: Int,
    val uuid: String,
    val network: String,
    val security: String,
    val path: String?,
    val host: String?,
    val sni: String?,
    val publicKey: String?,
    val shortId: String?,
    val requiredPlan: String?,
    val loadPercentage: Float?,
    val isRecommended: Boolean?
)
