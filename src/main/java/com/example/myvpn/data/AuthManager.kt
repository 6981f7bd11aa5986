/*
 * Keeps the access token, refresh token and user email in an encrypted preferences file protected
 * by a Keystore-backed master key. The file is opened once at construction and recreated empty if
 * it cannot be decrypted. Each accessor then reads or writes a single key, while clearAuth wipes
 * all three together.
 */
package com.example.myvpn.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import timber.log.Timber

/**
 * Менеджер аутентификации на основе EncryptedSharedPreferences (AndroidX Security). Токены
 * автоматически шифруются AES256-GCM ключом, сгенерированным в Android Keystore.
 */
class AuthManager(context: Context) {

    private val masterKey: MasterKey =
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()

    private val sharedPreferences: SharedPreferences =
            try {
                EncryptedSharedPreferences.create(
                        context,
                        "myvpn_secure_prefs",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e: Exception) {
                // A file whose keyset can no longer be decrypted is dropped and created again,
                // encrypted; the tokens in it were unreadable anyway.
                Timber.e(e, "Encrypted preferences unreadable, recreating them")
                context.deleteSharedPreferences("myvpn_secure_prefs")
                // A failure on this second create is not caught, so it escapes the constructor.
                EncryptedSharedPreferences.create(
                        context,
                        "myvpn_secure_prefs",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            }

    companion object {
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_USER_EMAIL = "user_email"
    }

    /**
     * apply() writes to disk in the background, but the new values are visible to the getters at
     * once.
     */
    fun saveTokens(accessToken: String, refreshToken: String) {
        sharedPreferences
                .edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_REFRESH_TOKEN, refreshToken)
                .apply()
    }

    /**
     * Returns null when no token was saved, or after clearAuth.
     */
    fun getAccessToken(): String? {
        val token = sharedPreferences.getString(KEY_ACCESS_TOKEN, null)
        // Сам токен в лог не пишется, только факт его наличия
        Timber.d("AccessToken requested, found: ${token != null}")
        return token
    }

    /**
     * Unlike getAccessToken, this read writes nothing to the log.
     */
    fun getRefreshToken(): String? =
            sharedPreferences.getString(KEY_REFRESH_TOKEN, null)

    fun saveUserEmail(email: String) {
        sharedPreferences.edit().putString(KEY_USER_EMAIL, email).apply()
    }

    fun getUserEmail(): String? =
            sharedPreferences.getString(KEY_USER_EMAIL, null)

    /**
     * Removes every key in the file, the email as well as both tokens.
     */
    fun clearAuth() {
        sharedPreferences.edit().clear().apply()
    }

    /** Проверяет, авторизован ли пользователь (есть ли access token). */
    fun isAuthenticated(): Boolean {
        // Only the access token is checked, so a stored refresh token alone counts as signed out;
        // this read logs once here and once inside getAccessToken.
        val authenticated = getAccessToken() != null
        Timber.d("isAuthenticated: $authenticated")
        return authenticated
    }
}
