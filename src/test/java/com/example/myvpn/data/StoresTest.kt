/*
 * Covers three local stores: AuthManager's encrypted preferences, SettingsManager's toggles, and
 * TokenStore's bearer header and expiry check. Each test builds new instances on the same
 * application context to show that values persist across objects. The AuthManager tests also read
 * the raw myvpn_secure_prefs file to check that neither key names nor values contain the tokens.
 */
package com.example.myvpn.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.myvpn.data.local.TokenStore
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test fun authManagerKeepsEncryptedTokensUntilCleared() {
        val auth = AuthManager(context)
        assertFalse(auth.isAuthenticated())
        auth.saveTokens("tok-a", "tok-r")
        auth.saveUserEmail("e@x")
        // A second instance reads the same file, so saved values outlive the first object.
        val again = AuthManager(context)
        assertEquals(listOf("tok-a", "tok-r", "e@x"), listOf(again.getAccessToken(), again.getRefreshToken(), again.getUserEmail()))
        assertTrue(again.isAuthenticated())
        val raw = context.getSharedPreferences("myvpn_secure_prefs", Context.MODE_PRIVATE).all
        // No raw key may contain "token" and no raw value may contain the plain token text.
        assertFalse(raw.keys.any { "token" in it } || raw.values.any { "tok-" in it.toString() })
        again.clearAuth()
        // Clearing through one instance is seen by the other, since both read the same file.
        assertEquals(listOf(null, null, null), listOf(auth.getAccessToken(), auth.getRefreshToken(), auth.getUserEmail()))
    }

    @Test fun unreadableEncryptedFileIsCreatedAgainEncrypted() {
        // Overwrites the keyset entry that the encrypted preferences store with junk; AuthManager
        // must still save, and the tokens stay unreadable in the raw file.
        context.getSharedPreferences("myvpn_secure_prefs", Context.MODE_PRIVATE).edit()
            .putString("__androidx_security_crypto_encrypted_prefs_key_keyset__", "not a keyset").commit()
        AuthManager(context).saveTokens("tok-a", "tok-r")
        val raw = context.getSharedPreferences("myvpn_secure_prefs", Context.MODE_PRIVATE).all
        assertFalse(raw.keys.any { "token" in it } || raw.values.any { "tok-" in it.toString() })
        assertEquals("tok-a", AuthManager(context).getAccessToken())
    }

    @Test fun settingsDefaultTrueAndReadBack() {
        val settings = SettingsManager(context)
        // Defaults: all three toggles on and no last server.
        assertEquals(listOf(true, true, true, null), settings.run { listOf(isAutoReconnectEnabled, isKillSwitchEnabled, isSmartConnectEnabled, lastSelectedServerId) })
        settings.isAutoReconnectEnabled = false
        settings.isSmartConnectEnabled = false
        settings.lastSelectedServerId = "de-1"
        val again = SettingsManager(context)
        assertEquals(listOf(false, true, false, "de-1"), again.run { listOf(isAutoReconnectEnabled, isKillSwitchEnabled, isSmartConnectEnabled, lastSelectedServerId) })
        // Setting null removes the stored id, so a new instance reads null.
        again.lastSelectedServerId = null
        assertNull(SettingsManager(context).lastSelectedServerId)
    }

    /**
     * Builds a three-part token from a fixed first segment, an unpadded base64url payload and a
     * dummy signature.
     */
    private fun jwt(payload: String) = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".sig"

    @Test fun tokenStoreBearerRefreshAndExpiry() {
        val store = TokenStore(context)
        assertNull(store.getBearerToken())
        // With no token stored, the store does not report it as expired.
        assertFalse(store.isAccessTokenExpired())
        store.saveTokens(jwt("""{"sub":"u","exp":1}"""), "r")
        // An exp of 1 second is long past, so the token counts as expired.
        assertTrue(store.isAccessTokenExpired())
        store.updateAccessToken(jwt("""{"exp":${System.currentTimeMillis() / 1000 + 60}}"""))
        assertFalse(store.isAccessTokenExpired())
        assertEquals("r", store.getRefreshToken())
        // A payload without exp, or a token that is not a JWT at all, is treated as not expired.
        store.updateAccessToken(jwt("""{"sub":"u"}"""))
        assertFalse(store.isAccessTokenExpired())
        store.updateAccessToken("plain")
        assertFalse(store.isAccessTokenExpired())
        assertEquals("Bearer plain", store.getBearerToken())
        store.clearTokens()
        assertFalse(store.hasToken())
        assertNull(TokenStore(context).getRefreshToken())
    }
}
