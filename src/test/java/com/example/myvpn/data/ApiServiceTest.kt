/*
 * Drives ApiService against BackendStandIn through an AuthManager. It checks the parsed responses,
 * the effects the backend records (connected server, heartbeats) and the handling of expired
 * access tokens. Each test starts a fresh backend and stops it afterwards. signIn adds a user with
 * a 30-day subscription and saves that user's issued token pair into AuthManager, so a later
 * signIn replaces the current session.
 */
package com.example.myvpn.data

import androidx.test.core.app.ApplicationProvider
import com.example.myvpn.stubs.BackendStandIn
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
class ApiServiceTest {
    private lateinit var backend: BackendStandIn
    private lateinit var auth: AuthManager
    private lateinit var api: ApiService

    @Before fun setUp() {
        backend = BackendStandIn.start()
        auth = AuthManager(ApplicationProvider.getApplicationContext())
        api = ApiService(auth)
    }

    @After fun tearDown() = backend.stop()

    /**
     * Returns the user id and the pair [access, refresh]; the plan also forms the email prefix.
     */
    private fun signIn(plan: String = "monthly"): Pair<String, Array<String>> {
        val id = backend.addUser("$plan@x", plan, null)
        backend.giveSubscription(id, plan, 30)
        val tokens = backend.issueTokens(id)
        auth.saveTokens(tokens[0], tokens[1])
        return id to tokens
    }

    @Test fun callsAnswerFromBackendWithLoadText() = runBlocking {
        val (anna) = signIn()
        val servers = api.getServers()
        assertEquals(listOf("de-1", "nl-trial"), servers.servers.map { it.id })
        // The second server has an empty path, which comes back as "" rather than null.
        assertEquals(listOf("monthly", "tcp", ""), listOf(servers.userPlan, servers.servers[1].network, servers.servers[1].path))
        val sub = api.getSubscription().subscription!!
        assertEquals(listOf("monthly", "active", true), listOf(sub.planType, sub.status, sub.autoRenew))
        assertTrue(api.registerConnection("de-1") && api.sendHeartbeat())
        assertEquals("de-1", backend.connectedServer(anna))
        assertEquals(1, backend.heartbeats(anna))
        // Signing in as the trial user replaces anna's tokens, so the calls that follow act for
        // the new user.
        val (bob) = signIn("trial")
        assertTrue(api.registerConnection("nl-trial"))
        val best = api.getBestServer()
        assertEquals("de-1", best.server!!.id)
        assertEquals("Загрузка: 1% (1/100)", best.loadInfo)
        assertTrue(api.unregisterConnection())
        assertNull(backend.connectedServer(bob))
        // After unregistering, a heartbeat fails and an unknown server id is refused.
        assertFalse(api.sendHeartbeat() || api.registerConnection("xx"))
    }

    @Test fun unauthorizedRefreshesOnceAndRetriesElseClearsAuth() = runBlocking {
        val (_, tokens) = signIn()
        // An expired access token leads to one refresh and a retry: the call succeeds, the access
        // token changes and the refresh token is kept.
        backend.expireAccessToken(tokens[0])
        assertEquals(2, api.getServers().servers.size)
        val renewed = auth.getAccessToken()!!
        assertNotEquals(tokens[0], renewed)
        assertEquals(tokens[1], auth.getRefreshToken())
        // Expiring the renewed token shows that the refresh-and-retry path works again on a later
        // call.
        backend.expireAccessToken(renewed)
        assertTrue(api.registerConnection("de-1"))

        // With a refresh token the backend does not know, the retry cannot happen: the call fails
        // with Authentication expired, and access, refresh and email are all cleared.
        auth.saveTokens(renewed, "unknown-refresh")
        auth.saveUserEmail("a@x")
        val failed = api.getSubscription()
        assertEquals(false to "Authentication expired", failed.success to failed.error)
        assertEquals(listOf(null, null, null), listOf(auth.getAccessToken(), auth.getRefreshToken(), auth.getUserEmail()))
        auth.saveTokens(renewed, "unknown-refresh")
        // Boolean-returning calls also return false and clear the stored auth when the refresh
        // fails.
        assertFalse(api.sendHeartbeat())
        assertNull(auth.getRefreshToken())
    }
}
