/*
 * Launches MainActivity through ActivityScenario and drives MainScreen by its menu, dialogs and
 * connect button. It checks the URIs of the activities it opens, the intents it sends to
 * VpnService and the tokens and subscription state it leaves. A test gets its user either by
 * pushing a profile into SubscriptionManager (subscribe) or from a BackendStandIn whose tokens are
 * saved in both AuthManager and TokenStore (loggedInSubscriber). Every scenario is recorded in a
 * list at file level and closed in @After. The file-level helpers launchMain, closeLaunched and
 * confirmUnlabelledDialog are shared with the other UI test classes in this package.
 */
package com.example.myvpn.ui

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.myvpn.MainActivity
import com.example.myvpn.core.XrayConfigGenerator
import com.example.myvpn.data.AuthManager
import com.example.myvpn.data.SettingsManager
import com.example.myvpn.data.VpnServer
import com.example.myvpn.data.local.TokenStore
import com.example.myvpn.data.model.SubscriptionPlan
import com.example.myvpn.data.model.SubscriptionStatus
import com.example.myvpn.data.model.UserProfile
import com.example.myvpn.service.VpnService
import com.example.myvpn.stubs.BackendStandIn
import com.example.myvpn.ui.screens.ServiceState
import com.example.myvpn.ui.screens.SubscriptionManager
import com.example.myvpn.ui.screens.VpnState
import com.example.myvpn.waitUntil
import com.google.gson.Gson
import libv2ray.Libv2ray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * An empty rule starts no activity. It finds the compose content of whatever launchMain
     * opened.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Null in tests that never start a backend, hence the safe call when stopping.
     */
    private var backend: BackendStandIn? = null

    @After fun stop() {
        // The activities are closed first, and only then is the backend stopped.
        closeLaunched()
        backend?.stop()
    }

    private fun menu(item: String) {
        // The menu is found by its content description, and then the item is tapped by its exact
        // text. The item's text must be unique on screen.
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText(item).performClick()
    }
    /**
     * Pops the next activity that was started on the application and returns its data URI. Each
     * call consumes one start, so each call pairs with the one tap before it. If nothing was
     * started, it throws.
     */
    private fun opened() = shadowOf(app).nextStartedActivity.data.toString()
    /**
     * Sets the subscription directly, with no backend involved. days is the remaining-day count,
     * so subscribe(21) is expected to show "Осталось: 21 день".
     */
    private fun subscribe(days: Int) =
        SubscriptionManager.update(UserProfile("a", SubscriptionStatus.ACTIVE, SubscriptionPlan.MONTHLY, null, days, true))

    /** A subscriber of the stand-in with both token stores filled, as a login leaves them. */
    private fun loggedInSubscriber() {
        val b = BackendStandIn.start().also { backend = it }
        val user = b.addUser("ann@mail.example", "Ann", null)
        b.giveSubscription(user, "monthly", 30)
        val (access, refresh) = b.issueTokens(user)
        AuthManager(app).saveTokens(access, refresh)
        TokenStore(app).saveTokens(access, refresh)
        // Makes VpnService.prepare report that consent already exists, so connecting starts the
        // service without a consent activity.
        ShadowVpnService.setPrepareResult(null)
    }

    @Test
    fun guestMenuOpensLoginWallHelpAndSupport() {
        launchMain()
        menu("Старт сессии / Вход")
        rule.onNodeWithText("Войти через сайт").performClick()
        // The login wall's site button opens the login page. The chooser "Способ входа" must be
        // gone after the tap.
        assertEquals("https://myvpn.example.com/login?from=app", opened())
        rule.onNodeWithText("Способ входа").assertDoesNotExist()
        menu("Справка")
        assertEquals("https://myvpn.example.com/help", opened())
        menu("Техподдержка")
        assertEquals("mailto:support@myvpn.example.com", opened())
        menu("Подписка")
        // A guest who picks the subscription item gets the subscription wall instead of a plan.
        rule.onNodeWithText("Нужна подписка").assertExists()
    }

    @Test
    fun subscriberMenuShowsPlanDaysDeviceAndOpensProfile() {
        // Setting ANDROID_ID makes the menu's device line predictable.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-42")
        subscribe(21)
        launchMain()
        // For a subscriber, the menu item carries the plan's label instead of the login entry.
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
        // The menu is opened once and stays open. Each subscribe(n) in the loop updates
        // SubscriptionManager, and the open menu recomposes with the new count.
        rule.onNodeWithContentDescription("Menu").performClick()
        // Russian plural rule: numbers ending in 1, except 11, take "день". Numbers ending in 2–4,
        // except 12–14, take "дня". All others take "дней". So 21 gives "день", 22 gives "дня",
        // and 11 and 112 give "дней".
        for ((n, word) in listOf(1 to "день", 2 to "дня", 5 to "дней", 11 to "дней", 21 to "день", 22 to "дня", 112 to "дней")) {
            subscribe(n)
            rule.onNodeWithText("Осталось: $n $word").assertExists()
        }
        // With zero days left, the remaining-days line disappears entirely.
        subscribe(0)
        rule.onNodeWithText("Осталось", substring = true).assertDoesNotExist()
    }

    @Test
    fun guestConnectButtonOpensWall() {
        launchMain()
        // A guest's main button reads "ПОДПИСАТЬСЯ" instead of a connect label, and it leads to
        // the same wall.
        rule.onNodeWithText("ПОДПИСАТЬСЯ").performClick()
        rule.onNodeWithText("Нужна подписка").assertExists()
    }

    @Test
    fun guestLogsInWithTokenFromTheMenu() {
        val b = BackendStandIn.start().also { backend = it }
        val user = b.addUser("bob@mail.example", null, "bob")
        b.giveSubscription(user, "yearly", 30)
        lateinit var activity: MainActivity
        // onActivity captures the activity so the test can reach its view model and AuthManager
        // later.
        launchMain().onActivity { activity = it }
        menu("Старт сессии / Вход")
        rule.onNodeWithText("Ввести токен").performClick()
        rule.onNodeWithText("Способ входа").assertDoesNotExist()
        // Ten characters fail the local 64-character check, so no request is made.
        rule.onNodeWithText("Токен").performTextInput("0123456789")
        rule.onNodeWithText("Войти").performClick()
        rule.onNodeWithText("Введите полный токен (64 символа)").assertExists()
        // Sixty-four zeros pass the length check but fail verification at the backend. The error
        // text appears and no token is stored.
        rule.onNodeWithText("Токен").performTextReplacement("0".repeat(64))
        rule.onNodeWithText("Войти").performClick()
        waitUntil { rule.onAllNodesWithText("Token verification failed").fetchSemanticsNodes().isNotEmpty() }
        assertNull(TokenStore(app).getAccessToken())

        rule.onNodeWithText("Токен").performTextReplacement(b.issueLoginToken(user))
        rule.onNodeWithText("Войти").performClick()
        // A successful login loads the backend's two servers, which marks completion.
        waitUntil { activity.vpnViewModel.availableConfigs.value.size == 2 }
        rule.onNodeWithText("Вход по токену").assertDoesNotExist()
        assertNotNull(TokenStore(app).getAccessToken())
        // The login fills both token stores with the same access token.
        assertEquals(TokenStore(app).getAccessToken(), activity.authManager.getAccessToken())
        // menu() fails if the item is missing, so this checks that the login picked up the yearly
        // subscription.
        menu("Yearly (Годовая)")
    }

    // a phone's height: on Robolectric's default 470 dp the column squeezes the toggle to nothing
    @Test @Config(qualifiers = "w411dp-h891dp")
    fun subscriberTurnsSmartConnectOffPicksServerAndGetsPickerAgain() {
        loggedInSubscriber()
        lateinit var activity: MainActivity
        launchMain().onActivity { activity = it }
        // MainScreen loads the servers with the profile
        waitUntil { SubscriptionManager.isSubscribed.value && activity.vpnViewModel.availableConfigs.value.size == 2 }
        // With smart connect on, an explanatory text starting with "Умное подключение само" is
        // shown. Switching smart connect off removes it.
        rule.onNodeWithText("Умное подключение само", substring = true).assertExists()
        rule.onNodeWithText("Умное подключение").performClick()
        rule.onNodeWithText("Умное подключение само", substring = true).assertDoesNotExist()
        // With smart connect off, connecting opens the picker. The picker lists the plan and the
        // configurations, and picking "Германия" closes it and starts connecting.
        rule.onNodeWithText("ПОДКЛЮЧИТЬ").performClick()
        rule.onNodeWithText("Trial (30 дней)").assertExists()
        rule.onNodeWithText("Конфигурация").assertExists()
        rule.onNodeWithText("Германия").performClick()
        rule.onNodeWithText("Выберите конфигурацию").assertDoesNotExist()
        rule.onNodeWithText("Подключение...").assertExists()
        // The smart-connect toggle is disabled while a connection is in progress.
        rule.onNodeWithText("Умное подключение").assertIsNotEnabled()
        // Tapping the button while it shows "ПОДКЛЮЧЕНИЕ…" asks the service to disconnect.
        rule.onNodeWithText("ПОДКЛЮЧЕНИЕ…").performClick()
        // Drains every started service intent in order. generateSequence stops at the first null.
        val actions = generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()
        assertEquals(listOf(VpnService.ACTION_CONNECT, VpnService.ACTION_DISCONNECT), actions)

        ServiceState.STATE.value = VpnState.DISCONNECTED // as the stopped service reports
        // Switching smart connect on and then off again must clear the earlier choice, so the
        // picker appears again.
        rule.onNodeWithText("Умное подключение").performClick() // on: the choice is forgotten
        rule.onNodeWithText("Умное подключение").performClick()
        rule.onNodeWithText("ПОДКЛЮЧИТЬ").performClick()
        rule.onNodeWithText("Выберите конфигурацию").assertExists()
    }

    @Test
    fun serversAddedFromTheMenuArePickedAndKeptAcrossRestart() {
        loggedInSubscriber()
        // Saved before launch, so the connect button opens the picker instead of choosing a server
        // by itself.
        SettingsManager(app).isSmartConnectEnabled = false
        lateinit var activity: MainActivity
        val first = launchMain().onActivity { activity = it }
        menu("Добавить сервер")
        rule.onNodeWithText("Имя сервера").performTextInput("Мой")
        rule.onNodeWithText("Адрес").performTextInput("my1.example")
        rule.onNodeWithText("Порт").performTextReplacement("8443")
        rule.onNodeWithText("UUID").performTextInput("u-1")
        rule.confirmUnlabelledDialog()
        menu("Добавить сервер")
        rule.onNodeWithText("Импорт из vless:// ссылки").performClick()
        rule.onNodeWithText("Ссылка").performTextInput("vless://id-7@nl1.example:8444?type=tcp&security=none#Мой%20NL")
        rule.onNodeWithText("Импортировать").performClick()
        rule.confirmUnlabelledDialog()
        // The two servers from the backend come first, followed by the user's servers in the order
        // they were added.
        val names = listOf("Германия", "Trial Нидерланды", "Мой", "Мой NL")
        waitUntil { activity.vpnViewModel.availableConfigs.value.map { it.name } == names }
        rule.onNodeWithText("ПОДКЛЮЧИТЬ").performClick()
        rule.onNodeWithText("Мой").performClick()

        // The first started intent is the connect for "Мой". Its JSON extra is decoded back into
        // the VpnServer that was sent.
        val intent = shadowOf(app).nextStartedService
        val server = Gson().fromJson(intent.getStringExtra(VpnService.EXTRA_SERVER), VpnServer::class.java)
        assertEquals(listOf("my1.example", 8443, "u-1"), listOf(server.address, server.port, server.uuid))
        // Runs the real service with that intent under Robolectric, so the connection goes through
        // to the core controller.
        val service = Robolectric.buildService(VpnService::class.java, intent).create().startCommand(0, 1)
        waitUntil { ServiceState.STATE.value is VpnState.CONNECTED }
        assertEquals(XrayConfigGenerator.generateConfig(server, "127.0.0.1"), Libv2ray.lastController.lastConfig)
        service.destroy()

        // Closing the first scenario and launching again checks that the added servers persist, in
        // the same order.
        first.close()
        launchMain().onActivity { activity = it }
        waitUntil { activity.vpnViewModel.availableConfigs.value.map { it.name } == names }
        rule.onNodeWithText("ПОДКЛЮЧИТЬ").performClick()
        for (name in names) rule.onNodeWithText(name).assertExists()
    }

    @Test
    fun smartConnectWithoutBestServerShowsErrorSnackbar() {
        // The backend runs but holds no tokens, while the subscription is set directly. Smart
        // connect therefore fails its authenticated request, and the error appears in a snackbar.
        backend = BackendStandIn.start()
        subscribe(5)
        launchMain()
        rule.onNodeWithText("ПОДКЛЮЧИТЬ").performClick()
        waitUntil { rule.onAllNodesWithText("Ошибка VPN: Authentication expired").fetchSemanticsNodes().isNotEmpty() }
    }
}

/**
 * Every scenario opened by launchMain stays here until closeLaunched closes it.
 */
private val launched = mutableListOf<ActivityScenario<MainActivity>>()

internal fun launchMain(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

/** A live recomposer would keep later compose tests from getting idle. */
internal fun closeLaunched() {
    // Closes every scenario, then empties the list so the next test starts with nothing recorded.
    launched.forEach { it.close() }
    launched.clear()
}

/** Taps the confirm button, the last of a dialog's two unlabelled buttons. */
internal fun ComposeTestRule.confirmUnlabelledDialog() =
    onAllNodes(hasClickAction() and hasText("") and !hasSetTextAction()).onLast().performClick()

