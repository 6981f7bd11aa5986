/*
 * Wraps a JSON-over-HTTP backend for the VPN client, covering server lists, a best-server pick,
 * subscription status, and connection register, heartbeat and release. Every public call runs on
 * the IO dispatcher and goes through one of two private request helpers. Those helpers attach the
 * bearer token from AuthManager, read the body from the input or error stream, and on a first 401
 * call refreshAccessToken and retry once with the newly saved token. Public methods parse the
 * returned text with org.json into the nested result classes or a Boolean, and turn any exception
 * into a failed result instead of throwing.
 */
package com.example.myvpn.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The only state is the AuthManager. Each request opens its own HttpURLConnection, so calls share
 * tokens but no connection objects.
 */
class ApiService(private val authManager: AuthManager) {

    companion object {
        /**
         * Endpoints are appended directly to this prefix, so each caller passes a path that starts
         * with a slash, e.g. "/servers".
         */
        private const val BASE_URL = "https://api.example/api"
    }

    /**
     * On failure, servers is empty and userPlan is "none", with the reason in error.
     */
    data class ServerResponse(
        val success: Boolean,
        val servers: List<VpnServer>,
        val userPlan: String,
        val error: String? = null
    )

    data class SubscriptionResponse(
        val success: Boolean,
        val subscription: SubscriptionInfo? = null,
        val error: String? = null
    )

    /**
     * Filled from either camelCase or snake_case keys; see getSubscription.
     */
    data class SubscriptionInfo(
        val planType: String,
        val status: String,
        val endDate: String,
        val autoRenew: Boolean
    )

    /**
     * loadInfo is a display line built from the same JSON object as server.
     */
    data class BestServerResponse(
        val success: Boolean,
        val server: VpnServer? = null,
        val loadInfo: String? = null,
        val error: String? = null
    )

    /**
     * Returns the HTTP status and the body text. The body is never null: it becomes "{}" when a
     * non-200 reply has no error stream. Failures are reported in the pair rather than thrown.
     */
    private suspend fun makeAuthenticatedRequest(
        endpoint: String,
        method: String = "GET"
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        try {
            // attempt only goes from 0 to 1 after a successful refresh, so at most two requests
            // are sent, and a 401 on the second pass is returned as is.
            var attempt = 0
            while (attempt < 2) {
                val url = URL("$BASE_URL$endpoint")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.setRequestProperty("Content-Type", "application/json")

                // The token is read anew on every pass, which is how the retry picks up the access
                // token saved by refreshAccessToken.
                authManager.getAccessToken()?.let { token ->
                    connection.setRequestProperty("Authorization", "Bearer $token")
                }

                // Reading responseCode is what sends the request and waits for the reply.
                val responseCode = connection.responseCode
                // Any code other than 200 is read from errorStream.
                val response = if (responseCode == 200) {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "{}"
                }

                // On the first 401, refresh the token once and retry
                if (responseCode == 401 && attempt == 0) {
                    if (refreshAccessToken()) {
                        attempt++
                        continue
                    } else {
                        // A failed refresh clears the stored auth before reporting a 401 with a
                        // fixed error body.
                        authManager.clearAuth()
                        return@withContext Pair(401, """{"success": false, "error": "Authentication expired"}""")
                    }
                }

                return@withContext Pair(responseCode, response)
            }
            Pair(500, """{"success": false, "error": "Max retry attempts reached"}""")
        } catch (e: Exception) {
            e.printStackTrace()
            // JSONObject.quote escapes the message so the body stays parseable JSON; a null
            // message becomes the quoted text "null".
            Pair(500, """{"success": false, "error": ${JSONObject.quote(e.message.toString())}}""")
        }
    }

    /**
     * Follows the same retry and refresh flow as makeAuthenticatedRequest, plus an optional JSON
     * body. The body is written again on the retry because each pass opens a fresh connection.
     */
    private suspend fun makeAuthenticatedRequestWithBody(
        endpoint: String,
        method: String = "POST",
        body: JSONObject? = null
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        try {
            var attempt = 0
            while (attempt < 2) {
                val url = URL("$BASE_URL$endpoint")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.setRequestProperty("Content-Type", "application/json")

                authManager.getAccessToken()?.let { token ->
                    connection.setRequestProperty("Authorization", "Bearer $token")
                }

                // Without a body, doOutput stays false, so heartbeat and disconnect send a POST
                // with no payload.
                if (body != null) {
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }

                val responseCode = connection.responseCode
                val response = if (responseCode == 200) {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "{}"
                }

                // On the first 401, refresh the token once and retry
                if (responseCode == 401 && attempt == 0) {
                    if (refreshAccessToken()) {
                        attempt++
                        continue
                    } else {
                        authManager.clearAuth()
                        return@withContext Pair(401, """{"success": false, "error": "Authentication expired"}""")
                    }
                }

                return@withContext Pair(responseCode, response)
            }
            Pair(500, """{"success": false, "error": "Max retry attempts reached"}""")
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(500, """{"success": false, "error": ${JSONObject.quote(e.message.toString())}}""")
        }
    }

    /**
     * Returns true only when the server answers 200 with success true. A missing refresh token,
     * another status, a false flag or any exception gives false, which makes the request helpers
     * clear auth.
     */
    private suspend fun refreshAccessToken(): Boolean = withContext(Dispatchers.IO) {
        try {
            val refreshToken = authManager.getRefreshToken() ?: return@withContext false
            val url = URL("$BASE_URL/auth/refresh")
            val connection = url.openConnection() as HttpURLConnection

            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true

            val requestBody = JSONObject().apply {
                put("refreshToken", refreshToken)
            }

            connection.outputStream.use { it.write(requestBody.toString().toByteArray()) }

            if (connection.responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val responseJson = JSONObject(response)

                if (responseJson.getBoolean("success")) {
                    // getString throws if accessToken is absent, and the catch then returns false.
                    val newAccessToken = responseJson.getString("accessToken")
                    // Keep the existing refresh token
                    authManager.getRefreshToken()?.let { 
                        authManager.saveTokens(newAccessToken, it)
                    }
                    return@withContext true
                }
            }
            // A refused refresh leaves its error body unread; its socket is closed here.
            connection.disconnect()
            false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Parses the single server chosen by the backend and marks it recommended. The HTTP status is
     * ignored; only the success field decides the outcome.
     */
    suspend fun getBestServer(): BestServerResponse = withContext(Dispatchers.IO) {
        try {
            // A non-200 reply without an error body yields "{}". Its missing success key makes
            // getBoolean throw, so the call ends in the catch with the exception message.
            val (_, response) = makeAuthenticatedRequest("/smart/best-server")
            val json = JSONObject(response)

            if (json.getBoolean("success")) {
                val serverJson = json.getJSONObject("server")
                val server = VpnServer(
                    id = serverJson.getString("id"),
                    name = serverJson.getString("name"),
                    country = serverJson.getString("country"),
                    location = serverJson.optString("location", ""),
                    address = serverJson.getString("address"),
                    port = serverJson.getInt("port"),
                    uuid = serverJson.getString("uuid"),
                    network = serverJson.optString("network", "ws"),
                    security = serverJson.optString("security", "tls"),
                    path = serverJson.optString("path", ""),
                    host = serverJson.optString("host", ""),
                    sni = serverJson.optString("sni", ""),
                    requiredPlan = serverJson.optString("requiredPlan", "trial"),
                    loadPercentage = serverJson.optDouble("loadPercentage", 0.0).toFloat(),
                    isRecommended = true
                )

                // Missing counts default to 0 and 100.
                val activeConnections = serverJson.optInt("activeConnections", 0)
                val maxConnections = serverJson.optInt("maxConnections", 100)
                // optInt truncates the load, so a loadPercentage of 42.7 shows as 42% here while
                // server.loadPercentage keeps 42.7f. With all defaults the label reads 0% (0/100).
                val loadInfo = "Загрузка: ${serverJson.optInt("loadPercentage", 0)}% (${activeConnections}/${maxConnections})"

                BestServerResponse(true, server, loadInfo, null)
            } else {
                // Falls back to a fixed message when the backend gives no error text.
                BestServerResponse(false, null, null, json.optString("error", "Нет доступных серверов"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            BestServerResponse(false, null, null, e.message)
        }
    }

    /**
     * Builds the full server list. A single entry missing a required field such as port throws,
     * and the whole call then fails with an empty list rather than skipping that entry.
     */
    suspend fun getServers(): ServerResponse = withContext(Dispatchers.IO) {
        try {
            val (_, response) = makeAuthenticatedRequest("/servers")
            val json = JSONObject(response)

            if (json.getBoolean("success")) {
                val serversArray = json.getJSONArray("servers")
                val servers = mutableListOf<VpnServer>()

                // Unlike getBestServer, loadPercentage and isRecommended are not passed here.
                for (i in 0 until serversArray.length()) {
                    val serverJson = serversArray.getJSONObject(i)
                    servers.add(VpnServer(
                        id = serverJson.getString("id"),
                        name = serverJson.getString("name"),
                        country = serverJson.getString("country"),
                        location = serverJson.optString("location", ""),
                        address = serverJson.getString("address"),
                        port = serverJson.getInt("port"),
                        uuid = serverJson.getString("uuid"),
                        network = serverJson.optString("network", "ws"),
                        security = serverJson.optString("security", "tls"),
                        path = serverJson.optString("path", ""),
                        host = serverJson.optString("host", ""),
                        sni = serverJson.optString("sni", ""),
                        requiredPlan = serverJson.optString("requiredPlan", "trial")
                    ))
                }

                // userPlan defaults to "none" when absent, the same value used on failure.
                ServerResponse(true, servers, json.optString("userPlan", "none"))
            } else {
                ServerResponse(false, emptyList(), "none", json.optString("error", "Unknown error"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ServerResponse(false, emptyList(), "none", e.message)
        }
    }

    /**
     * A successful reply may carry no subscription object, giving success true with subscription
     * null.
     */
    suspend fun getSubscription(): SubscriptionResponse = withContext(Dispatchers.IO) {
        try {
            val (_, response) = makeAuthenticatedRequest("/subscription/status")
            val json = JSONObject(response)

            if (json.getBoolean("success")) {
                val subJson = json.optJSONObject("subscription")
                val subscription = if (subJson != null) {
                    // Each optional field tries the camelCase key, then the snake_case one, then a
                    // default. status has no fallback, and its absence fails the whole call
                    // through the catch.
                    SubscriptionInfo(
                        planType = subJson.optString("planType", subJson.optString("plan_type", "none")),
                        status = subJson.getString("status"),
                        endDate = subJson.optString("endDate", subJson.optString("end_date", "")),
                        autoRenew = subJson.optBoolean("autoRenew", subJson.optBoolean("auto_renew", false))
                    )
                } else null

                SubscriptionResponse(true, subscription)
            } else {
                SubscriptionResponse(false, error = json.optString("error", "Unknown error"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            SubscriptionResponse(false, error = e.message)
        }
    }

    /**
     * Регистрация подключения на сервере
     */
    suspend fun registerConnection(serverId: String): Boolean = withContext(Dispatchers.IO) {
        // Returns true only for a 200 whose body has success true; a missing success field counts
        // as false.
        try {
            val requestBody = JSONObject().apply {
                put("serverId", serverId)
            }
            val (responseCode, response) = makeAuthenticatedRequestWithBody(
                "/smart/connect",
                "POST",
                requestBody
            )

            // Here the status code is checked before parsing, unlike the get methods, so a non-200
            // reply gives false without reading its body.
            if (responseCode == 200) {
                val json = JSONObject(response)
                json.optBoolean("success", false)
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Отправка heartbeat
     */
    suspend fun sendHeartbeat(): Boolean = withContext(Dispatchers.IO) {
        try {
            // Posts with no body; the result follows the same 200-plus-success rule as
            // registerConnection.
            val (responseCode, response) = makeAuthenticatedRequestWithBody(
                "/smart/heartbeat",
                "POST"
            )

            if (responseCode == 200) {
                val json = JSONObject(response)
                json.optBoolean("success", false)
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Удаление подключения с сервера
     */
    suspend fun unregisterConnection(): Boolean = withContext(Dispatchers.IO) {
        try {
            // Uses the same no-body POST and the same result rule as sendHeartbeat.
            val (responseCode, response) = makeAuthenticatedRequestWithBody(
                "/smart/disconnect",
                "POST"
            )

            if (responseCode == 200) {
                val json = JSONObject(response)
                json.optBoolean("success", false)
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
