/*
 * Persists user settings, namely the last chosen server id and three on/off switches, as
 * properties backed by a preferences file that is encrypted when possible. Each getter reads the
 * file directly and each setter applies one key, so nothing is cached in the object.
 */
package com.example.myvpn.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SettingsManager(context: Context) {

    private val masterKey: MasterKey =
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

    /**
     * If the encrypted file cannot be opened, a plain private preferences file with the same name
     * is used instead, so the constructor does not throw.
     */
    private val prefs: SharedPreferences =
            try {
                EncryptedSharedPreferences.create(
                        context,
                        "myvpn_settings",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e: Exception) {
                context.getSharedPreferences("myvpn_settings", Context.MODE_PRIVATE)
            }

    companion object {
        private const val KEY_LAST_SERVER = "last_selected_server_id"
        private const val KEY_AUTO_RECONNECT = "auto_reconnect_enabled"
        private const val KEY_KILL_SWITCH = "kill_switch_enabled"
        private const val KEY_SMART_CONNECT = "smart_connect_enabled"
    }

    /**
     * Assigning null removes the key, so the getter returns null again.
     */
    var lastSelectedServerId: String?
        get() = prefs.getString(KEY_LAST_SERVER, null)
        set(value) = prefs.edit().putString(KEY_LAST_SERVER, value).apply()

    /**
     * All three switches default to true until the user first sets them.
     */
    var isAutoReconnectEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_RECONNECT, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_RECONNECT, value).apply()

    var isKillSwitchEnabled: Boolean
        get() = prefs.getBoolean(KEY_KILL_SWITCH, true)
        set(value) = prefs.edit().putBoolean(KEY_KILL_SWITCH, value).apply()

    var isSmartConnectEnabled: Boolean
        get() = prefs.getBoolean(KEY_SMART_CONNECT, true)
        set(value) = prefs.edit().putBoolean(KEY_SMART_CONNECT, value).apply()
}
