package de.melsatro.sentinel.ui

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import de.melsatro.sentinel.auth.SessionManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.stubs.server.SentinelStubServer
import de.melsatro.sentinel.stubs.server.StubServerForTests
import de.melsatro.sentinel.sync.MiniCortexStore
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** MainActivity against the server stand-in; one job per class, as the app's singletons outlive a test. */
abstract class AppUiTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val context: Context = ApplicationProvider.getApplicationContext()
    protected lateinit var server: SentinelStubServer

    @Before
    fun startServer() {
        server = StubServerForTests.start(context)
        // The globe's endless rotation would keep Compose from idling.
        MiniCortexStore.getInstance(context)?.setAnimationEnabled(false)
    }

    @After
    fun stopServer() {
        DialogManager.dismissDialog()
        server.stop()
    }

    protected fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    protected fun waitFor(text: String) = compose.waitUntil(20_000) { shows(text) }
    protected fun click(text: String) = compose.onNode(hasText(text)).performClick()

    protected fun submitToken(token: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(token)
        click("Log in")
    }

    protected fun savedSession(token: String, role: String) {
        SessionManager.saveSession(context, token, "Someone", "", role, "{}", null)
        FirewallRuleStore(context).setFirstLaunchDone(true)
    }
}
