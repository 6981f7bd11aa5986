/*
 * Walks the profile screen for a yearly subscriber. The user's tokens are saved in both token
 * stores before launch, and the profile is opened from the menu. The test checks the loaded fields
 * and the dashboard link, then logs out and checks that the stores and subscription are cleared.
 * Finally it goes back to the guest main screen. The backend starts when the test instance is
 * created and stops in @After, after the launched activities are closed.
 */
package com.example.myvpn.ui

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.myvpn.data.AuthManager
import com.example.myvpn.data.local.TokenStore
import com.example.myvpn.stubs.BackendStandIn
import com.example.myvpn.ui.screens.SubscriptionManager
import com.example.myvpn.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit creates a new instance per test, so each test starts its own backend.
     */
    private val backend = BackendStandIn.start()

    @After fun stop() {
        closeLaunched()
        backend.stop()
    }

    @Test
    fun profileShowsLoadedProfileLogsOutAndGoesBack() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val user = backend.addUser("ann@mail.example", "Ann", null)
        backend.giveSubscription(user, "yearly", 30)
        val (access, refresh) = backend.issueTokens(user)
        // Both stores are filled before launch, so the app starts already logged in.
        TokenStore(app).saveTokens(access, refresh)
        AuthManager(app).saveTokens(access, refresh)
        launchMain()
        // The subscription must be active before the menu is opened, because only a subscriber's
        // menu offers "Управление подпиской".
        waitUntil { SubscriptionManager.isSubscribed.value }
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Управление подпиской").performClick()
        // The profile loads asynchronously, so the test waits until the account e-mail is shown.
        waitUntil { rule.onAllNodesWithText("ann@mail.example").fetchSemanticsNodes().isNotEmpty() }
        // The expected fields are the status, the yearly plan, an expiry 30 days from today in ISO
        // form from LocalDate.toString, the 30 days left, and "Включено".
        for (text in listOf("Активна", "Годовой", "${java.time.LocalDate.now().plusDays(30)}", "30", "Включено")) rule.onNodeWithText(text).assertExists()
        rule.onNodeWithText("Управление подпиской на сайте").performClick()
        assertEquals("https://myvpn.example.com/dashboard", shadowOf(app).nextStartedActivity.dataString)

        // Logging out shows the guest login choice again.
        rule.onNodeWithText("Выйти").performClick()
        rule.onNodeWithText("Войти через сайт").performClick()
        assertEquals("https://myvpn.example.com/login?from=app", shadowOf(app).nextStartedActivity.dataString)
        // After logout the token stores must be empty and the subscription inactive.
        assertFalse(TokenStore(app).hasToken() || AuthManager(app).getRefreshToken() != null || SubscriptionManager.isSubscribed.value)

        rule.mainClock.autoAdvance = false // the pop's transition does not settle on its own here
        rule.onNodeWithContentDescription("Назад").performClick()
        // The clock is advanced by hand, which lets the pop's transition finish.
        rule.mainClock.advanceTimeBy(1000)
        // Back on the main screen, the guest sees the subscribe button.
        rule.onNodeWithText("ПОДПИСАТЬСЯ").assertExists()
    }
}
