package com.example.myvpn.data.local

import android.content.Context
import android.util.Base64
import org.json.JSONObject

/**
 * Plain private store of the backend's token pair; AuthManager is the encrypted copy.
 */
class TokenStore(context: Context) {

    private val prefs = context.getSharedPreferences("myvpn_tokens", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
    }

    fun saveTokens(accessToken: String, refreshToken: String) {
        prefs.edit().putString(KEY_ACCESS_TOKEN, accessToken).putString(KEY_REFRESH_TOKEN, refreshToken).apply()
    }

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    fun getBearerToken(): String? = getAccessToken()?.let { "Bearer $it" }

    /** The refresh token is kept. */
    fun updateAccessToken(accessToken: String) {
        prefs.edit().putString(KEY_ACCESS_TOKEN, accessToken).apply()
    }

    /** Read from the JWT's exp claim; a token without one (or not a JWT) is not expired. */
    fun isAccessTokenExpired(): Boolean {
        val payload = getAccessToken()?.split('.')?.getOrNull(1) ?: return false
        return try {
            val json = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
            json.has("exp") && json.getLong("exp") * 1000 <= System.currentTimeMillis()
        } catch (e: Exception) {
            false
        }
    }

    fun clearTokens() {
        prefs.edit().clear().apply()
    }

    fun hasToken(): Boolean = getAccessToken() != null
}
