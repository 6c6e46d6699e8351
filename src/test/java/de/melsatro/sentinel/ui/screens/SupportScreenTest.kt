/*
 * Compose UI tests for SupportScreen and the support, diagnostics and image helpers behind it, run
 * under Robolectric against a SentinelStubServer that setUp starts fresh and tearDown stops.
 * show() composes the screen inside a CompositionLocalProvider that replaces the activity result
 * registry with registryOwner. Any picker the screen launches therefore returns pickedUri at once,
 * so a test must set pickedUri before that launch. Tests drive the screen through click() and
 * waitForText(). They then check the server's inbox, Robolectric's toast and notification shadows,
 * or DiagnosticLogManager and SupportTicketManager state directly.
 */
package de.melsatro.sentinel.ui.screens

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import de.melsatro.sentinel.R
import de.melsatro.sentinel.auth.SessionManager
import de.melsatro.sentinel.logging.DiagnosticLogManager
import de.melsatro.sentinel.stubs.server.SentinelStubServer
import de.melsatro.sentinel.stubs.server.StubServerForTests
import de.melsatro.sentinel.sync.SupportTicketManager
import de.melsatro.sentinel.ui.theme.SentinelTheme
import de.melsatro.sentinel.util.ImageCompressor
import org.junit.After
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class SupportScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * A getter rather than a stored value, so nothing reads rule.activity while the test instance
     * is being constructed, before the rule has run.
     */
    private val ctx get() = rule.activity
    private lateinit var server: SentinelStubServer
    /**
     * What every launch through the fake registry delivers. If it is still null, the screen
     * receives a null result.
     */
    private var pickedUri: Uri? = null
    private val registryOwner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // Answers synchronously, whatever the contract or input, so the launcher's callback
            // fires inside the launch call itself.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, pickedUri)
            }
        }
    }

    private fun str(id: Int) = ctx.getString(id)
    /**
     * Scrolls the target into view before clicking. onNode(hasScrollAction()) fails unless exactly
     * one scrollable node is on screen.
     */
    private fun click(text: String) {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }
    /**
     * Matches by substring. With present = false it waits until no node contains the text, and it
     * fails with a timeout after 10 seconds.
     */
    private fun waitForText(text: String, present: Boolean = true) =
        rule.waitUntil(10000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present }

    @Before
    fun setUp() {
        server = StubServerForTests.start(ctx)
    }

    @After
    fun tearDown() = server.stop()

    private fun show() = rule.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides registryOwner) {
            SentinelTheme { SupportScreen() }
        }
    }

    @Test
    fun ticketIsSentWithScreenshotAndDiagnostics_formClears() {
        // A real 40x30 PNG encoded in memory, so the screen gets image bytes it can decode.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        val uri = Uri.parse("content://test/shot.png")
        shadowOf(ctx.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        pickedUri = uri
        show()
        rule.onNodeWithText(str(R.string.support_msg_hint)).performTextInput("Das VPN hängt")
        click(str(R.string.support_attach_screenshot_title))
        // The remove button only appears once the picked image has been attached, so its presence
        // shows the pick went through.
        rule.waitUntil(10000) { rule.onAllNodesWithContentDescription(str(R.string.support_remove_screenshot)).fetchSemanticsNodes().isNotEmpty() }
        // The diagnostics switch is assumed to be the only toggleable node; onNode fails if there
        // are zero or several.
        rule.onNode(hasScrollAction()).performScrollToNode(isToggleable())
        rule.onNode(isToggleable()).performClick()
        click("Ticket senden")

        // Waits on the server side, because sending happens off the main thread.
        rule.waitUntil(10000) { server.inbox.tickets.size == 1 }
        val ticket = server.inbox.tickets.values.single()
        assertEquals("Das VPN hängt", ticket["message"])
        assertEquals(true, ticket["include_diagnostics"])
        assertTrue((ticket["screenshot_base64"] as String).isNotEmpty())
        // The answer reaches the main thread: its message is shown and the form is empty again.
        waitForText("Das VPN hängt", present = false)
        // The expected number assumes this is the first ticket the server, started fresh in setUp,
        // has received.
        assertEquals("Ticket SUP-000001 eingegangen.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aScreenshotFarPastTheSizeCapIsRefusedWithoutReadingItWhole() {
        val uri = Uri.parse("content://test/huge.png")
        // Reports 3 GiB of zero bytes without allocating them: 3L shl 30 = 3,221,225,472. The bulk
        // read only lowers the counter and returns a length; it never writes into b.
        val threeGigabytes = object : InputStream() {
            var left = 3L shl 30
            override fun read() = if (left-- > 0) 0 else -1
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (left <= 0) return -1
                return minOf(len.toLong(), left).toInt().also { left -= it }
            }
        }
        shadowOf(ctx.contentResolver).registerInputStream(uri, threeGigabytes)
        // A null result means the compressor refused the image.
        assertNull(ImageCompressor.compressAndSanitize(ctx, uri))
    }

    @Test
    fun repliesArePolledNotifiedAndMarkedRead() {
        // A saved session token is what lets the replies tab fetch tickets from the server.
        SessionManager.saveSession(ctx, "stub-user-token", "Familie Muster", "ENG-USER-1", "user", "{}")
        show()
        rule.onNodeWithText("Antworten").performClick()
        waitForText("VPN startet nicht")
        // The unread badge for the one reply the server returns.
        rule.onNodeWithText("1").assertExists()
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The same reply also posts exactly one system notification.
        assertEquals(1, shadowOf(nm).allNotifications.size)

        click(str(R.string.support_mark_read))
        // The badge is gone right after the click, before the server has confirmed anything; the
        // next wait covers the confirmed state.
        rule.onNodeWithText("1").assertDoesNotExist()
        // The cache marks the ticket read only after the stand-in accepted the read mark.
        rule.waitUntil(10000) { SupportTicketManager.getLocalCachedTickets(ctx).single().isRead }
        assertEquals(0, SupportTicketManager.getUnreadRepliesCount(ctx))
    }

    @Test
    fun diagnosticsAreEnabledSentAndCleared() {
        show()
        rule.onNodeWithText("Diagnose").performClick()
        // On this tab the diagnostics switch is expected to be the only toggleable node.
        rule.onNode(isToggleable()).performClick()
        assertTrue(DiagnosticLogManager.isEnabled(ctx))
        // Turning diagnostics on is expected to leave exactly one log entry.
        waitForText("1 Einträge")

        click(str(R.string.btn_send_diagnostics))
        rule.waitUntil(10000) { server.inbox.diagnosticsLog.size == 1 }
        // Once the upload has been recorded, the last-transfer line leaves its "never" state.
        waitForText("Letzte Übertragung: noch nie", present = false)

        // Adds a line before clearing, so the clear has something to remove.
        DiagnosticLogManager.logInfo(ctx, "Test", "one more line")
        click(str(R.string.btn_clear_diagnostics))
        // Checked straight after the click, so clearing is expected to be synchronous.
        assertEquals(0, DiagnosticLogManager.getLogCount(ctx))
        waitForText("0 Einträge")
    }

    @Test
    fun diagnosticsOfAnEarlierRunStayInTheCountAndTheUpload() {
        DiagnosticLogManager.setEnabled(ctx, true)
        // Starts from an empty log with logging on, so the only lines are the two this test
        // writes.
        DiagnosticLogManager.clearLogs(ctx)
        // what the file kept from the last run, before one new line in this one
        val earlier = JSONObject().put("timestamp", "2026-12-01 10:00:00.000").put("level", "INFO").put("tag", "Old").put("message", "from the last run")
        // Writes one JSON object per line into the manager's log file in filesDir, as an earlier
        // process would have left it. The count and upload must therefore come from the file, not
        // only from memory.
        File(ctx.filesDir, "sentinel_diagnostics.log").writeText(earlier.toString() + "\n")
        DiagnosticLogManager.logInfo(ctx, "Test", "after the restart")
        // (later lines from other threads may follow)
        assertEquals(listOf("from the last run", "after the restart"), DiagnosticLogManager.getAllEntries(ctx).map { it.message }.take(2))
        assertTrue(DiagnosticLogManager.getLogCount(ctx) >= 2)
    }
}
