/*
 * Renders the add-server dialog and the manual token login directly as MainActivity's content,
 * then types into fields and taps buttons by their visible text. The server tests read the
 * VlessServer that reaches the save callback. The token test reads the state holders that
 * SubmitTokenAction changes and the view model's server list. Each test replaces the activity's
 * content with setContent. The token test starts a BackendStandIn and stops it in finally, even
 * when an assertion fails.
 */
package com.example.myvpn.ui

import androidx.activity.compose.setContent
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.myvpn.MainActivity
import com.example.myvpn.data.model.VlessServer
import com.example.myvpn.stubs.BackendStandIn
import com.example.myvpn.ui.screens.AddServerDialogContent
import com.example.myvpn.ui.screens.ManualTokenLoginContent
import com.example.myvpn.ui.screens.SubmitTokenAction
import com.example.myvpn.ui.viewmodel.VpnViewModel
import com.example.myvpn.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Filled only by the dialog's save callback, so it stays null unless a confirm produced a
     * server.
     */
    private var saved: VlessServer? = null

    private fun addServerDialog() = rule.activity.setContent {
        // The lambda that takes a VlessServer is the save path and records it in saved. The other
        // lambda does nothing here. The composable is invoked with the current composer, so it
        // forms the whole screen.
        AddServerDialogContent({}, { s: VlessServer -> saved = s }, 0, 0).invoke(currentComposer, 0)
    }

    @Test
    fun addServerBuildsServerFromTypedFieldsWithPortFallback() {
        addServerDialog()
        rule.onNodeWithText("Имя сервера").performTextInput("Мой")
        rule.onNodeWithText("Адрес").performTextInput("host.example")
        // "80a" does not parse as a number, so the expected port of 443 in the assertion below
        // shows the fallback in use.
        rule.onNodeWithText("Порт").performTextReplacement("80a")
        rule.onNodeWithText("UUID").performTextInput("u-1")
        // The chip may lie below the visible part of the dialog, so it is scrolled into view
        // before the click.
        rule.onNodeWithText("TCP").performScrollTo().performClick()
        rule.confirmUnlabelledDialog()
        // Fields that are never typed, such as security and sni, must match VlessServer's
        // constructor defaults for the comparison to pass.
        assertEquals(VlessServer(name = "Мой", address = "host.example", port = 443, uuid = "u-1", network = "tcp"), saved)
    }

    @Test
    fun importFillsFormFromLinkAndRejectsBadOne() {
        addServerDialog()
        rule.onNodeWithText("Импорт из vless:// ссылки").performClick()
        // A link without the id@host:port part must be refused, and the error text is expected to
        // appear.
        rule.onNodeWithText("Ссылка").performTextInput("vless://broken")
        rule.onNodeWithText("Импортировать").performClick()
        rule.onNodeWithText("Неверный формат vless:// ссылки").assertExists()
        // The parts of the link map onto fields: id-7 becomes the uuid, nl.example:8443 the
        // address and port, and the query gives network, security and sni. The fragment "Мой%20NL"
        // is URL-decoded into the name "Мой NL".
        rule.onNodeWithText("Ссылка").performTextReplacement(
            "vless://id-7@nl.example:8443?type=grpc&security=reality&sni=nl.example#Мой%20NL"
        )
        rule.onNodeWithText("Импортировать").performClick()
        rule.confirmUnlabelledDialog()
        val expected = VlessServer(name = "Мой NL", address = "nl.example", port = 8443, uuid = "id-7",
            network = "grpc", security = "reality", sni = "nl.example")
        assertEquals(expected, saved)
    }

    @Test
    fun manualTokenDialogRefusesShortTokenAndLogsInWithGoodOne() {
        val backend = BackendStandIn.start()
        try {
            // A real login token from the backend, which passes the 64-character check and
            // verifies.
            val loginToken = backend.issueLoginToken(backend.addUser("bob@mail.example", null, "bob"))
            // These four states are shared between the composable below and SubmitTokenAction, so
            // the test can read what the action did after the UI settles.
            val token = mutableStateOf("")
            val loading = mutableStateOf(false)
            val open = mutableStateOf(true)
            val error = mutableStateOf<String?>(null)
            val vm = VpnViewModel(rule.activity.application)
            val submit = SubmitTokenAction(vm, token, loading, open, error)
            rule.activity.setContent {
                // The dialog is composed only while open is true, and its dismiss callback sets
                // open to false.
                if (open.value) ManualTokenLoginContent(token.value, { t: String -> token.value = t }, error.value,
                    loading.value, submit, { open.value = false }, 0).invoke(currentComposer, 0)
            }
            rule.onNodeWithText("Токен").performTextInput("abc")
            rule.onNodeWithText("Войти").performClick()
            // The three-character token is refused locally with the length message.
            rule.onNodeWithText("Введите полный токен (64 символа)").assertExists()

            rule.onNodeWithText("Токен").performTextReplacement(loginToken)
            rule.onNodeWithText("Войти").performClick()
            // Success closes the dialog by setting open to false, so the wait ends only after the
            // login completes.
            waitUntil { !open.value }
            // After a successful login the token field is cleared and loading is reset.
            assertEquals("" to false, token.value to loading.value)
            // The login also loads the server list, and this backend is expected to serve two
            // entries.
            assertEquals(2, vm.availableConfigs.value.size)
        } finally {
            backend.stop()
        }
    }
}
