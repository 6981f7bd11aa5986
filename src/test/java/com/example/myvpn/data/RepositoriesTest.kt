/*
 * Tests the repository layer against BackendStandIn. VpnRepository runs over AuthManager, while
 * AuthRepository and SubscriptionRepository run over RetrofitClient.apiService with a TokenStore.
 * setUp must initialize RetrofitClient with the context before apiService is read. Results come
 * back as Kotlin Result, so the tests check either getOrThrow values or exception messages, and
 * every test starts with a fresh backend that tearDown stops.
 */
package com.example.myvpn.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.myvpn.data.api.RetrofitClient
import com.example.myvpn.data.local.TokenStore
import com.example.myvpn.data.model.SubscriptionPlan
import com.example.myvpn.data.model.SubscriptionStatus
import com.example.myvpn.data.model.UserProfile
import com.example.myvpn.data.repository.AuthRepository
import com.example.myvpn.data.repository.SubscriptionRepository
import com.example.myvpn.stubs.BackendStandIn
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private lateinit var backend: BackendStandIn
    private lateinit var tokens: TokenStore
    private lateinit var authRepo: AuthRepository

    @Before fun setUp() {
        backend = BackendStandIn.start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // initialize has to run before RetrofitClient.apiService is read on the next lines.
        RetrofitClient.initialize(context)
        tokens = TokenStore(context)
        authRepo = AuthRepository(RetrofitClient.apiService, tokens)
    }

    @After fun tearDown() = backend.stop()

    @Test fun vpnRepositoryCallsEachEndpointWithAuthManagerToken() = runBlocking {
        val auth = AuthManager(ApplicationProvider.getApplicationContext())
        val repo = VpnRepository(auth)
        val calls = listOf(repo.getServers(), repo.getBestServer(), repo.registerConnection("de-1"),
            repo.unregisterConnection(), repo.sendHeartbeat(), repo.getSubscriptionStatus())
        // Before any token is saved, all six calls fail with the message No token.
        assertTrue(calls.all { it.exceptionOrNull()?.message == "No token" })
        val id = backend.addUser("a@x", "Анна", null)
        backend.giveSubscription(id, "monthly", 30)
        backend.issueTokens(id).let { auth.saveTokens(it[0], it[1]) }
        // Maps the second listed server, nl-trial; its missing path becomes an empty string, and
        // the Reality shortId and the required plan carry over.
        val nl = repo.serverDtoToVpnServer(repo.getServers().getOrThrow().servers[1])
        assertEquals(listOf("Trial Нидерланды", "reality", "", "abcd", "trial"), nl.run { listOf(name, security, path, shortId, requiredPlan) })
        assertEquals("de-1", repo.getBestServer().getOrThrow().server!!.id)
        assertEquals("active", repo.getSubscriptionStatus().getOrThrow().subscription!!.status)
        assertTrue(repo.registerConnection("de-1").getOrThrow() && repo.sendHeartbeat().getOrThrow())
        // The backend shows the user on de-1 with exactly one heartbeat.
        assertEquals("de-1" to 1, backend.connectedServer(id) to backend.heartbeats(id))
        assertTrue(repo.unregisterConnection().getOrThrow())
        assertNull(backend.connectedServer(id))
        // After unregistering, a heartbeat fails and the unknown server xx is refused, both as
        // failed Results.
        assertTrue(repo.sendHeartbeat().isFailure && repo.registerConnection("xx").isFailure)
    }

    @Test fun telegramLoginStoresTokensAndReturnsProfile() = runBlocking {
        val anna = backend.addUser("anna@x", "Анна", "anna")
        backend.giveSubscription(anna, "yearly", 21)
        val profile = authRepo.loginWithTelegramToken(backend.issueLoginToken(anna)).getOrThrow()
        // The expected end date is 21 days from today in ISO form, which matches the 21 days given
        // above.
        val end = LocalDate.now().plusDays(21).toString()
        assertEquals(UserProfile("Анна", SubscriptionStatus.ACTIVE, SubscriptionPlan.YEARLY, end, 21, true), profile)
        // The bearer form is "Bearer " followed by the stored access token, here a JWT starting
        // with ey, and a refresh token is stored too.
        assertTrue(tokens.getBearerToken()!!.startsWith("Bearer ey") && tokens.getRefreshToken() != null)
    }

    @Test fun telegramLoginNameFallbackAndBadToken() = runBlocking {
        // Each array holds email, name and telegram username. With the name null, a username alone
        // gives @bob, an email alone gives the email, and nothing at all gives Telegram User.
        val names = listOf(arrayOf(null, null, "bob"), arrayOf("c@x", null, null), arrayOf<String?>(null, null, null)).map {
            val id = backend.addUser(it[0], it[1], it[2])
            authRepo.loginWithTelegramToken(backend.issueLoginToken(id)).getOrThrow().userName
        }
        assertEquals(listOf("@bob", "c@x", "Telegram User"), names)
        tokens.clearTokens()
        // An unknown 64-character login token fails verification and leaves no token stored.
        assertEquals("Token verification failed", authRepo.loginWithTelegramToken("0".repeat(64)).exceptionOrNull()?.message)
        assertFalse(tokens.hasToken())
    }

    @Test fun profileRefreshesExpiredTokenFirstElseLogsOut() = runBlocking {
        val id = backend.addUser("eva@x", "Eva", null)
        // An offset of -60 issues tokens that have already expired, so getUserProfile has to
        // refresh before it fetches.
        val (access, refresh) = backend.issueTokens(id, -60)
        authRepo.saveToken(access, refresh)
        val profile = authRepo.getUserProfile().getOrThrow()
        // With no subscription the status is NONE, and userName is the email even though the user
        // has the name Eva.
        assertEquals("eva@x" to SubscriptionStatus.NONE, profile.userName to profile.subscriptionStatus)
        assertNotEquals(access, tokens.getAccessToken())
        assertEquals(refresh, tokens.getRefreshToken())

        // When the refresh fails, the user is logged out: both the access token and the refresh
        // token are cleared.
        authRepo.saveToken(access, "unknown-refresh")
        assertEquals("Token refresh failed, please login again", authRepo.getUserProfile().exceptionOrNull()?.message)
        assertFalse(authRepo.hasToken() || tokens.getRefreshToken() != null)
        authRepo.saveToken(access, refresh)
        authRepo.logout()
        // logout clears both the bearer token and the refresh token.
        assertNull(authRepo.getBearerToken() ?: tokens.getRefreshToken())
    }

    @Test fun subscriptionStatusActiveOnlyWithCurrentSubscription() = runBlocking {
        val repo = SubscriptionRepository(RetrofitClient.apiService, tokens)
        // Without a stored token the check fails before returning any status.
        assertEquals("No authentication token", repo.checkSubscriptionStatus().exceptionOrNull()?.message)
        val id = backend.addUser("s@x", "Sam", null)
        backend.issueTokens(id).let { tokens.saveTokens(it[0], it[1]) }
        assertEquals(SubscriptionStatus.NONE, repo.checkSubscriptionStatus().getOrThrow())
        assertFalse(repo.isSubscriptionActive())
        // An offset of -1 days gives a subscription that has already ended, which is EXPIRED; the
        // later 5-day one makes it ACTIVE.
        backend.giveSubscription(id, "monthly", -1)
        assertEquals(SubscriptionStatus.EXPIRED, repo.checkSubscriptionStatus().getOrThrow())
        backend.giveSubscription(id, "monthly", 5)
        assertEquals(SubscriptionStatus.ACTIVE, repo.checkSubscriptionStatus().getOrThrow())
        assertTrue(repo.isSubscriptionActive())
    }
}
