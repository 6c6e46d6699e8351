// The app's start in its host (not a test of the suite: its name has no Test suffix). Robolectric
// launches ui.MainActivity as Android does, with ServerConfig's URL setting pointed at the server
// stand-in, which it starts on 127.0.0.1, and with the billing stand-in handed to the app. Given
// -Dsentinel.token it signs in with that token and passes onboarding; then it writes what the screen
// shows to target/sentinel-run.png and prints the texts on it. README: `mvn -B -o test -Dtest=SentinelRun -Dsurefire.failIfNoSpecifiedTests=false`.
package de.melsatro.sentinel.stubs.run

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.melsatro.sentinel.stubs.BillingStandIn
import de.melsatro.sentinel.stubs.server.StubServerForTests
import de.melsatro.sentinel.sync.MiniCortexStore
import de.melsatro.sentinel.ui.MainActivity
import de.melsatro.sentinel.ui.screens.CoffeeBilling
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SentinelRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val server = StubServerForTests.start(context)
        // The globe's endless rotation would keep Compose from ever idling for the screenshot.
        MiniCortexStore.getInstance(context)?.setAnimationEnabled(false)
        CoffeeBilling.host = BillingStandIn()
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                System.getProperty("sentinel.token")?.takeIf { it.isNotBlank() }?.let { signIn(it) }
                compose.waitForIdle()
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File("target/sentinel-run.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Screen written to target/sentinel-run.png. Texts on it:")
                // The shell and any dialog over it are separate roots.
                compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
                    .flatMap { texts(it) }.forEach { println("  $it") }
            }
        } finally {
            server.stop()
        }
    }

    private fun signIn(token: String) {
        compose.onNode(hasSetTextAction()).performTextInput(token)
        compose.onNode(hasText("Log in")).performClick()
        // Onboarding on the first launch: "Next" until its last page.
        compose.waitUntil(10_000) { exists("Next") || exists("Get started") || !exists("Log in") }
        while (exists("Next")) { compose.onNode(hasText("Next")).performClick(); compose.waitForIdle() }
        if (exists("Get started")) compose.onNode(hasText("Get started")).performClick()
    }

    private fun exists(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { texts(it) }
}
