/*
 * Runs the whole app under Robolectric as a tool, not a check: it asserts nothing. Its output is
 * lines tagged LAUNCH, TOAST, SERVERS, SCREEN and PNG, plus image files. Native graphics mode
 * makes views draw real pixels. ActivityScenario starts the activity, and the compose rule then
 * finds and taps the main button. The backend is stopped in finally, whatever fails.
 */
package com.example.myvpn

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.myvpn.stubs.BackendStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app in its host (README): the backend stand-in with a demo user, MyVpnApplication and
 * MainActivity, optionally with -Dlink=<deep link> ({token}, {refresh} and {login} are replaced by
 * the demo user's tokens and a one-time Telegram token), prints what the screen shows and writes
 * PNG screenshots to target/launcher/ (the main screen, then after a tap on the main button).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    /**
     * An empty compose rule, because ActivityScenario starts the activity; the rule is only used
     * to find nodes and wait for idle.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Resolved against the working directory and created when the test class is instantiated.
     */
    private val dir = File("target/launcher").apply { mkdirs() }

    @Test
    fun launch() {
        val backend = BackendStandIn.start()
        try {
            val user = backend.addUser("demo@myvpn.example", "Demo", "demo")
            val (access, refresh) = backend.issueTokens(user)
            // The safe-call chain stops at null, so issueLoginToken is called only when a link is
            // given.
            val link = System.getProperty("link")?.replace("{token}", access)?.replace("{refresh}", refresh)
                ?.replace("{login}", backend.issueLoginToken(user))
            val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            link?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
            println("LAUNCH: ${link ?: "no link"}")
            ActivityScenario.launch<MainActivity>(intent).onActivity { activity ->
                settle(activity)
                // Prints only the latest toast, even if several were shown.
                ShadowToast.shownToastCount().let { if (it > 0) println("TOAST: ${ShadowToast.getTextOfLatestToast()}") }
                println("SERVERS: ${activity.vpnViewModel.availableConfigs.value.map { it.name }}")
                printScreen()
                activity.window.decorView.savePng("main")
            }
            // -Dtap chooses another button text; the default is the subscribe button's label.
            val mainButton = rule.onNodeWithText(System.getProperty("tap", "ПОДПИСАТЬСЯ"))
            mainButton.performClick()
            rule.waitForIdle()
            printScreen()
            // Writes the latest dialog's window if any dialog exists; otherwise nothing is
            // written.
            ShadowDialog.getLatestDialog()?.window?.decorView?.savePng("after-tap-dialog")
        } finally {
            backend.stop()
        }
    }

    private fun settle(activity: MainActivity) {
        // Waits up to 5 s, idling the main looper between short sleeps so results from other
        // threads are delivered, and stops early once any server is listed. The final idle runs
        // whatever the last delivery queued.
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.vpnViewModel.availableConfigs.value.isNotEmpty()) break
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun printScreen() {
        fun texts(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + node.children.flatMap(::texts)
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { println("SCREEN: ${texts(it)}") }
    }

    private fun View.savePng(name: String) {
        // Draws the view at its current size into an ARGB bitmap; a zero width or height makes
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        val file = File(dir, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: $file")
    }
}
