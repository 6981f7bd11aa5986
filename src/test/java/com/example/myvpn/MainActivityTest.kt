package com.example.myvpn

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.example.myvpn.data.local.TokenStore
import com.example.myvpn.stubs.BackendStandIn
import com.example.myvpn.ui.screens.SubscriptionManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var backend: BackendStandIn

    @Before fun start() {
        backend = BackendStandIn.start()
    }
    @After fun stop() {
        // a live recomposer would keep later compose tests from getting idle
        opened.forEach { it.pause().stop().destroy() }
        // Idling after destroy lets the queued teardown run before the backend stops.
        shadowOf(Looper.getMainLooper()).idle()
        backend.stop()
    }

    private val opened = mutableListOf<ActivityController<MainActivity>>()
    private fun link(s: String) = Intent(Intent.ACTION_VIEW, Uri.parse(s))
    /**
     * setup drives the activity through create, start and resume, so the link has been handled
     * when this returns.
     */
    private fun open(s: String) = Robolectric.buildActivity(MainActivity::class.java, link(s)).setup().also { opened += it }
    /**
     * Polls the latest toast, because login answers arrive off the main thread.
     */
    private fun toastIs(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun openLinkShowsMainScreenAndOtherHostsOnlyLog() {
        val controller = open("myvpn://open")
        rule.onNodeWithText("MyVPN").assertExists()
        rule.onNodeWithText("ПОДПИСАТЬСЯ").assertExists()
        rule.onNodeWithText("Не подключено").assertExists()

        // newIntent delivers the link to the running activity. An unknown host is only logged, so
        // no toast or token appears, even though token and refresh are present.
        controller.newIntent(link("myvpn://elsewhere?token=a&refresh=b"))
        rule.waitForIdle()
        assertTrue(FirebaseCrashlytics.getInstance().logs.last().endsWith("Unknown deep link host: elsewhere"))
        assertEquals(0, ShadowToast.shownToastCount())
        assertNull(TokenStore(controller.get()).getAccessToken())
    }

    @Test
    fun authLinkStoresTokensLoadsServersAndProfileGivesSubscription() {
        val user = backend.addUser("ann@example.com", "Ann", "ann")
        val (access, refresh) = backend.issueTokens(user)
        val activity = open("myvpn://auth?token=$access&refresh=$refresh").get()
        // Checked without waiting: this toast is already shown once setup returns.
        assertEquals("Вход выполнен успешно! Загрузка серверов...", ShadowToast.getTextOfLatestToast())
        val store = TokenStore(activity)
        assertEquals(listOf(access, refresh), listOf(store.getAccessToken(), store.getRefreshToken()))
        // Both stores must hold the same pair, the one the link carried.
        assertEquals(listOf(access, refresh), listOf(activity.authManager.getAccessToken(), activity.authManager.getRefreshToken()))
        waitUntil { activity.vpnViewModel.availableConfigs.value.size == 2 }
        // The backend's servers come first in the merged list.
        assertEquals("de-1", activity.vpnViewModel.availableConfigs.value[0].id)
        // MainScreen loads the profile when it shows: no subscription yet
        waitUntil { activity.profileViewModel.profile.value != null }
        assertFalse(SubscriptionManager.isSubscribed.value)

        // The new subscription reaches SubscriptionManager only through the explicit loadProfile
        // call.
        backend.giveSubscription(user, "monthly", 21)
        activity.profileViewModel.loadProfile()
        waitUntil { SubscriptionManager.isSubscribed.value }
        assertEquals("monthly", SubscriptionManager.currentPlan.value)
        assertEquals(21, SubscriptionManager.currentDaysLeft.value)
    }

    @Test
    fun telegramLinkByNewIntentLogsIn() {
        val user = backend.addUser("bob@example.com", null, "bob")
        val controller = open("myvpn://open")
        controller.newIntent(link("myvpn://auth-telegram?token=" + backend.issueLoginToken(user)))
        val activity = controller.get()
        // Telegram login needs a backend round trip, so the toast is awaited.
        toastIs("Вход выполнен успешно! Загрузка серверов...")
        waitUntil { activity.vpnViewModel.availableConfigs.value.size == 2 }
        val access = activity.authManager.getAccessToken()
        assertNotNull(access)
        assertEquals(TokenStore(activity).getAccessToken(), access)
    }

    @Test
    fun badLinksShowTheirToastsAndStoreNothing() {
        val controller = open("myvpn://auth?token=abc")
        assertEquals("Ошибка авторизации: отсутствуют токены", ShadowToast.getTextOfLatestToast())
        // A 64-character token the backend does not accept; the toast carries the backend's
        // failure message.
        controller.newIntent(link("myvpn://auth-telegram?token=" + "0".repeat(64)))
        toastIs("Ошибка: Token verification failed")
        controller.newIntent(link("myvpn://auth-telegram"))
        // A link with no token fails before any request, so the toast is checked at once.
        assertEquals("Ошибка авторизации: отсутствует токен", ShadowToast.getTextOfLatestToast())
        val activity = controller.get()
        // None of the three links stored a token in either store.
        assertNull(TokenStore(activity).getAccessToken())
        assertNull(activity.authManager.getAccessToken())
    }
}
