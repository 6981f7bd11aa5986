/*
 * Renders screen composables through their Content lambdas inside MainActivity and checks both the
 * text they show and the callbacks they fire on click. Each lambda receives its state and
 * callbacks as constructor arguments, and show invokes each one with the current composer and 0,
 * stacking them in one Column. Every click appends a label to calls, so the final list shows which
 * controls fired and in what order. Controls that are disabled, or whose callback must never run,
 * are left out of the expected list.
 */
package com.example.myvpn.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.activity.compose.setContent
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.myvpn.MainActivity
import com.example.myvpn.data.VpnServer
import com.example.myvpn.ui.screens.AuthDialogContent
import com.example.myvpn.ui.screens.ConnectButtonContent
import com.example.myvpn.ui.screens.ConnectionStatusContent
import com.example.myvpn.ui.screens.EmptyStateContent
import com.example.myvpn.ui.screens.ServerCardContent
import com.example.myvpn.ui.screens.ServersListContent
import com.example.myvpn.ui.screens.SmartConnectInfoContent
import com.example.myvpn.ui.screens.SmartConnectToggleContent
import com.example.myvpn.ui.screens.ToggleContent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The composables named by the Java restart lambdas, called through those lambdas. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ComposablesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Labels are appended here in the order the clicks happen, and each test compares this list at
     * the end.
     */
    private val calls = mutableListOf<String>()

    @Composable
    private fun show(vararg parts: (Any?, Any?) -> Any?) = Column { parts.forEach { it(currentComposer, 0) } }

    @Test
    fun buttonsCardsListsAndEmptyStatesShowStateAndCallBack() {
        // Only de has a load set, which the list shows as Загрузка: 42%.
        val de = VpnServer("de-1", "Германия", "DE", "Frankfurt", "de1.example", 443, "u", loadPercentage = 42f)
        val nl = VpnServer("nl", "Нидерланды", "NL", "", "nl1.example", 443, "u")
        val pl = VpnServer("pl", "Польша", "PL", "", "pl1.example", 443, "u")
        rule.activity.setContent {
            // The server list gets de-1 as the selected id and separate select and delete
            // callbacks. The second connect button is in its connecting state, and its callback
            // must never appear in calls.
            show(
                ServersListContent(listOf(de, nl), "de-1", { s: VpnServer -> calls += s.id }, { s: VpnServer -> calls += "del " + s.id }, 0, 0),
                ServerCardContent(pl, false, { calls += "card" }, null, 0, 0),
                ConnectButtonContent(true, false, true, { calls += "stop" }, 0),
                ConnectButtonContent(false, true, false, { calls += "never" }, 0),
                ConnectionStatusContent(true, de, true, null, 0, 0),
                ConnectionStatusContent(false, null, false, "Проверка", 0, 0),
                EmptyStateContent(0, 0, { calls += "login" }),
                EmptyStateContent(0, 1, { calls += "refresh" }),
                SmartConnectInfoContent(0),
            )
        }
        rule.onNodeWithText("DE, Frankfurt").assertExists()
        rule.onNodeWithText("Загрузка: 42%").assertExists()
        // The selected mark is shown for de-1.
        rule.onNodeWithContentDescription("Выбран").assertExists()
        rule.onNodeWithText("Нидерланды").performClick()
        rule.onAllNodesWithContentDescription("Удалить")[0].performClick()
        // Delete only reports through its callback; both rows remain, because the list comes from
        // the arguments.
        assertEquals(2, rule.onAllNodesWithContentDescription("Удалить").fetchSemanticsNodes().size)
        rule.onNodeWithText("Польша").performClick()
        rule.onNodeWithText("Отключить").performClick()
        // The button in its connecting state is disabled, so no never entry is expected.
        rule.onNodeWithText("Подключение...").assertIsNotEnabled()
        for (text in listOf("Подключено", "Сервер: Германия", "Автопереподключение включено", "Проверка", "Сервер не выбран"))
            rule.onNodeWithText(text).assertExists()
        rule.onNodeWithText("Войти").performClick()
        rule.onNodeWithText("Обновить").performClick()
        rule.onNodeWithText("Умное подключение само выбирает наименее загруженный сервер").assertExists()
        assertEquals(listOf("nl", "del de-1", "card", "stop", "login", "refresh"), calls)
    }

    @Test
    fun togglesAndAuthMethodDialogShowStateAndCallBack() {
        rule.activity.setContent {
            show(
                SmartConnectToggleContent(true, false, { b: Boolean -> calls += "smart $b" }, 0),
                ToggleContent(false, { b: Boolean -> calls += "auto $b" }, 0, 0),
                ToggleContent(true, { b: Boolean -> calls += "kill $b" }, 0, 1),
                AuthDialogContent(0, 0, { calls += "site" }, { calls += "token" }),
            )
        }
        // The smart connect toggle is on but disabled, so clicking it adds nothing to calls.
        rule.onNodeWithText("Умное подключение").assertIsOn().assertIsNotEnabled().performClick()
        rule.onNodeWithText("Автопереподключение").assertIsOff().performClick()
        rule.onNodeWithText("Kill Switch").assertIsOn().performClick()
        rule.onNodeWithText("Войти через сайт").performClick()
        rule.onNodeWithText("Ввести токен").performClick()
        // Each toggle reports the opposite of the state it was given, followed by the two dialog
        // choices.
        assertEquals(listOf("auto true", "kill false", "site", "token"), calls)
    }
}
