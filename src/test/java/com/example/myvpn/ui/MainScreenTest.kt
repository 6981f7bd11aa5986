package com.example.myvpn.ui

import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.myvpn.MainActivity
import com.example.myvpn.data.AuthManager
import com.example.myvpn.data.SettingsManager
import com.example.myvpn.data.local.TokenStore
import com.example.myvpn.data.model.SubscriptionPlan
import com.example.myvpn.data.model.SubscriptionStatus
import com.example.myvpn.data.model.UserProfile
import com.example.myvpn.service.VpnService
import com.example.myvpn.stubs.BackendStandIn
import com.example.myvpn.ui.screens.SubscriptionManager
import com.example.myvpn.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var backend: BackendStandIn? = null

    @After fun stop() { backend?.stop() }

    private fun menu(item: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText(item).performClick()
    }
    private fun opened() = shadowOf(app).nextStartedActivity.data.toString()
    private fun subscribe(days: Int) =
        SubscriptionManager.update(UserProfile("a", SubscriptionStatus.ACTIVE, SubscriptionPlan.MONTHLY, null, days, true))

    @Test
    fun guestMenuOpensLoginWallHelpAndSupport() {
        launchMain()
        menu("Старт сессии / Вход")
        assertEquals("https://myvpn.example.com/login?from=app", opened())
        menu("Справка")
        assertEquals("https://myvpn.example.com/help", opened())
        menu("Техподдержка")
        assertEquals("mailto:support@myvpn.example.com", opened())
        menu("Подписка")
        rule.onNodeWithText("Нужна подписка").assertExists()
    }

    @Test
    fun subscriberMenuShowsPlanDaysDeviceAndOpensProfile() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-42")
        subscribe(21)
        launchMain()
        menu("Monthly (Месячная)")
        rule.onNodeWithText("Осталось: 21 день").assertExists()
        rule.onNodeWithText("ID: dev-42").assertExists()
        rule.onNodeWithText("Управление подпиской").performClick()
        rule.onNodeWithText("Профиль").assertExists()
    }

    @Test
    fun daysLeftUsesRussianPlural() {
        subscribe(1)
        launchMain()
        rule.onNodeWithContentDescription("Menu").performClick()
        for ((n, word) in listOf(1 to "день", 2 to "дня", 5 to "дней", 11 to "дней", 21 to "день", 22 to "дня", 112 to "дней")) {
            subscribe(n)
            rule.onNodeWithText("Осталось: $n $word").assertExists()
        }
        subscribe(0)
        rule.onNodeWithText("Осталось", substring = true).assertDoesNotExist()
    }

    @Test
    fun guestConnectButtonOpensWall() {
        launchMain()
        rule.onNodeWithText("ПОДПИСАТЬСЯ").performClick()
        rule.onNodeWithText("Нужна подписка").assertExists()
    }

    @Test
    fun subscriberPicksLoadedServerAndSeesConnecting() {
        val b = BackendStandIn.start().also { backend = it }
        val user = b.addUser("ann@mail.example", "Ann", null)
        b.giveSubscription(user, "monthly", 30)
        val (access, refresh) = b.issueTokens(user)
        AuthManager(app).saveTokens(access, refresh)
        TokenStore(app).saveTokens(access, refresh)
        SettingsManager(app).isSmartConnectEnabled = false
        ShadowVpnService.setPrepareResult(null)
        lateinit var activity: MainActivity
        launchMain().onActivity { activity = it }
        runBlocking { activity.vpnViewModel.loadServers() }
        waitUntil { SubscriptionManager.isSubscribed.value }
        rule.onNodeWithText("ПОДКЛЮЧИТЬ").performClick()
        rule.onNodeWithText("Trial (30 дней)").assertExists()
        rule.onNodeWithText("Конфигурация").assertExists()
        rule.onNodeWithText("Германия").performClick()
        rule.onNodeWithText("Выберите конфигурацию").assertDoesNotExist()
        rule.onNodeWithText("Подключение...").assertExists()
        rule.onNodeWithText("ПОДКЛЮЧЕНИЕ…").performClick()
        val actions = generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()
        assertEquals(listOf(VpnService.ACTION_CONNECT, VpnService.ACTION_DISCONNECT), actions)
    }

    @Test
    fun smartConnectWithoutBestServerShowsErrorSnackbar() {
        subscribe(5)
        launchMain()
        rule.onNodeWithText("ПОДКЛЮЧИТЬ").performClick()
        rule.onNodeWithText("Ошибка VPN: No token").assertExists()
    }
}

internal fun launchMain(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

