/*
 * Tests SettingsScreen against a stub server started before each test. The screen sits inside a
 * CompositionLocalProvider whose activity result registry answers every launch at once with
 * pickedUri. The tests cover section switching with the unread badge, the account section and
 * revoking a second device, advanced mode, the notification sheet and quiet hours, backup export,
 * import, paste and refusal, telemetry on and off, the legal links and update check, and reset,
 * logout and erase. Logout and firewall navigation are counted through the screen's callbacks.
 */
package de.melsatro.sentinel.ui.screens

import android.app.TimePickerDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import de.melsatro.sentinel.R
import de.melsatro.sentinel.auth.SessionManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.logging.SentinelTelemetryManager
import de.melsatro.sentinel.stubs.server.SentinelStubServer
import de.melsatro.sentinel.stubs.server.StubRequest
import de.melsatro.sentinel.stubs.server.StubServerForTests
import de.melsatro.sentinel.sync.SupportTicketManager
import de.melsatro.sentinel.ui.DialogManager.ActiveDialogState
import de.melsatro.sentinel.ui.DialogManager
import de.melsatro.sentinel.ui.MainActivity
import de.melsatro.sentinel.ui.theme.SentinelTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val ctx get() = rule.activity
    private val store by lazy { FirewallRuleStore(ctx) }
    /**
     * A new server per test, started in setUp and stopped in tearDown; tests read its accounts,
     * content and baseUrl.
     */
    private lateinit var server: SentinelStubServer
    /**
     * Counts onLogout calls; erasing all data calls it as well, so the reset test ends at 2.
     */
    private var logouts = 0
    private var openedFirewall = 0

    /** The Uri the next document picker answers with. */
    private var pickedUri: Uri? = null
    /**
     * Any launch through this registry, whatever its contract, answers at once with pickedUri, so
     * the export and import pickers never open a chooser.
     */
    private val registryOwner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // dispatchResult delivers the Uri to the callback registered under requestCode.
                dispatchResult(requestCode, pickedUri)
            }
        }
    }

    private fun str(id: Int) = ctx.getString(id)
    /**
     * onNodeWithText needs exactly one match, so a label shown twice fails here rather than
     * clicking the wrong node.
     */
    private fun click(text: String) {
        val node = rule.onNodeWithText(text)
        // Rows of the screen scroll into view first; dialog and sheet buttons have nothing to scroll.
        try { node.performScrollTo() } catch (e: AssertionError) {}
        node.performClick()
    }
    /**
     * Finds the toggle that sits beside the node showing the title, so a switch is addressed by
     * its row's title.
     */
    private fun switchBeside(title: String) = rule.onNode(isToggleable() and hasAnySibling(hasText(title)))
    private fun lastToast() = ShadowToast.getTextOfLatestToast()

    /** Waits for answers posted to the main looper while no content is shown yet. */
    private fun waitMain(condition: () -> Boolean) = rule.waitUntil(10000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Before
    fun setUp() {
        server = StubServerForTests.start(ctx)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * setContent may run only once per test, so each test calls show once and changes state
     * through the store afterwards.
     */
    private fun show() = rule.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides registryOwner) {
            SentinelTheme { SettingsScreen(onOpenFirewall = { openedFirewall++ }, onLogout = { logouts++ }) }
        }
    }

    /** Signs in against the stand-in with the first token of its accounts, as the login gate would. */
    private fun signIn(otherDevice: String? = null) {
        // With otherDevice set, it first calls permissions on the server's accounts under another
        // x-device-id, so the server knows that device for the token before this one refreshes.
        val token = "stub-user-token"
        if (otherDevice != null) {
            server.accounts.permissions(StubRequest("GET", "/", emptyMap(), mapOf("authorization" to "Bearer $token", "x-device-id" to otherDevice), ""))
        }
        // The session is saved with the given tenant and role, then refreshed from the server;
        // waitMain spins the main looper until the callback sets done.
        SessionManager.saveSession(ctx, token, "Tenant", "", "user", "{}")
        var done = false
        SessionManager.refreshSessionFromServer(ctx) { done = true }
        waitMain { done }
    }

    @Test
    fun sectionsSwitchAndSupportShowsUnreadBadge() {
        // Two unread replies must show as the badge text 2 before any section is opened.
        SupportTicketManager.setUnreadRepliesCount(ctx, 2)
        show()
        rule.onNodeWithText("2").assertExists()
        click("Telemetrie")
        rule.onNodeWithText("Anonyme Telemetrie teilen").assertExists()
        click("Support")
        rule.onNodeWithText("Antworten").assertExists()
        click("Hilfe")
        rule.onNodeWithText(str(R.string.login_consent_imprint)).assertExists()
        click("Allgemein")
        rule.onNodeWithText("Expertenmodus").assertExists()
    }

    @Test
    fun accountShowsSessionAndDisconnectsADeviceThroughTheServer() {
        signIn(otherDevice = "old-phone")
        show()
        // Name and role are read back from SessionManager, so they match whatever the refresh
        // stored.
        rule.onNodeWithText(SessionManager.getSavedClientName(ctx)).assertExists()
        rule.onNodeWithText(SessionManager.getUserRole(ctx)).assertExists()
        rule.onNodeWithText("old-phone").assertExists()

        // The first listed device is the one registered first: old-phone.
        rule.onAllNodesWithContentDescription("Gerät trennen")[0].performClick()
        // After the revoke the session is refreshed from the stand-in, which no longer lists it.
        rule.waitUntil(5000) { SessionManager.getActiveDevicesList(ctx).none { it.optString("device_id") == "old-phone" } }
        rule.onNodeWithText("old-phone").assertDoesNotExist()
    }

    @Test
    fun advancedModeIsStoredAndOpenFirewallNavigates() {
        show()
        switchBeside("Expertenmodus").performClick()
        assertTrue(store.isAdvancedModeEnabled())
        click("Firewall öffnen")
        assertEquals(1, openedFirewall)
    }

    @Test
    fun notificationSheetStoresItsChoices() {
        show()
        click(str(R.string.settings_section_notifications))
        // Inside the sheet the controls are pressed through their click actions.
        fun press(node: SemanticsNodeInteraction) = node.performSemanticsAction(SemanticsActions.OnClick)
        // Switch 0 is the screen's advanced mode; the sheet's master switch comes next.
        press(rule.onAllNodes(isToggleable())[1])
        assertFalse(store.isGlobalBlockNotificationsEnabled())
        // Pressed again to switch the master setting back on before the mode choices are tested.
        press(rule.onAllNodes(isToggleable())[1])

        // The substring match can hit more than one node, so the first is pressed.
        press(rule.onAllNodesWithText("Still", substring = true)[0])
        assertEquals("silent", store.getFirewallNotifyMode())

        press(rule.onNodeWithText(str(R.string.settings_quiet_hours_start)))
        // The start row opens a platform TimePickerDialog outside Compose, reached through
        // ShadowDialog.
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(7, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Stored zero-padded as hours and minutes: 7 and 5 become 07:05.
        assertEquals("07:05", store.getQuietHoursStart())
    }

    @Test
    fun backupExportsToAFileAndImportsItAfterConfirming() {
        val uri = Uri.parse("content://test/backup.json")
        val written = ByteArrayOutputStream()
        // Anything written to uri lands in written, so the export can be read back as text.
        shadowOf(ctx.contentResolver).registerOutputStream(uri, written)
        // Advanced mode is on when exporting and off before importing, so true after import shows
        // the backup restored it.
        store.setAdvancedModeEnabled(true)
        show()
        // Set after show but before the click, since the registry reads pickedUri only when the
        // picker launches.
        pickedUri = uri
        click(str(R.string.settings_backup_section_title))
        click(str(R.string.settings_backup_export_title))
        // The marker string shows that a backup, not empty output, was written.
        assertTrue(written.toString(Charsets.UTF_8.name()).contains("aia_sentinel_backup"))

        store.setAdvancedModeEnabled(false)
        // The exported bytes are served back for reading at the same uri.
        shadowOf(ctx.contentResolver).registerInputStream(uri, ByteArrayInputStream(written.toByteArray()))
        click(str(R.string.settings_backup_section_title))
        click(str(R.string.settings_backup_import_title))
        click(str(R.string.settings_backup_import_confirm_btn))
        assertTrue(store.isAdvancedModeEnabled())
    }

    @Test
    fun backupThatIsNotOneIsRefused_clipboardCopyPastesBack() {
        val uri = Uri.parse("content://test/notes.txt")
        // Plain text without the backup marker must be refused with an error toast.
        shadowOf(ctx.contentResolver).registerInputStream(uri, ByteArrayInputStream("just some notes".toByteArray()))
        show()
        pickedUri = uri
        click(str(R.string.settings_backup_section_title))
        click(str(R.string.settings_backup_import_title))
        click(str(R.string.settings_backup_import_confirm_btn))
        assertTrue(lastToast().startsWith("Fehler beim Importieren"))

        store.setAdvancedModeEnabled(true)
        click(str(R.string.settings_backup_section_title))
        click("Kopieren")
        // The first clip item's text is the backup that the copy action produced.
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("aia_sentinel_backup"))

        // Turned off again so that pasting the copy, taken while it was on, has to switch it back
        // on.
        store.setAdvancedModeEnabled(false)
        click(str(R.string.settings_backup_paste_dialog_title))
        rule.onNodeWithText(str(R.string.settings_backup_paste_dialog_hint)).performTextInput(clip)
        click(str(R.string.settings_backup_paste_dialog_btn))
        assertTrue(store.isAdvancedModeEnabled())
    }

    @Test
    fun telemetrySwitchGovernsWhatIsSent() {
        show()
        click("Telemetrie")
        // The preview appears only once the screen has gathered its data, hence the wait.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Vorschau der Übertragung").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Apps, davon", substring = true).assertExists()

        click("Jetzt senden")
        // Exactly one batch must reach the server's telemetry log.
        rule.waitUntil(10000) { server.content.telemetryLog.size == 1 }
        // The never-sent line disappears once a transmission time is recorded.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Letzte Übertragung: noch nie").fetchSemanticsNodes().isEmpty() }

        // Switching sharing off must update both SentinelTelemetryManager and the store, disable
        // the send button and hide the preview.
        switchBeside("Anonyme Telemetrie teilen").performClick()
        assertFalse(SentinelTelemetryManager.isTelemetryEnabled(ctx))
        assertFalse(store.isTelemetrySharingEnabled)
        rule.onNodeWithText("Jetzt senden").assertIsNotEnabled()
        rule.waitUntil(5000) { rule.onAllNodesWithText("Vorschau der Übertragung").fetchSemanticsNodes().isEmpty() }
        var answer: String? = null
        // A direct send while disabled answers with the disabled message, and the server log stays
        // at one batch.
        SentinelTelemetryManager.sendTelemetryAsync(ctx, object : SentinelTelemetryManager.TelemetryCallback {
            // Only the message is captured; success and batchId are ignored.
            override fun onResult(success: Boolean, message: String?, batchId: String?) { answer = message }
        })
        assertEquals(str(R.string.telemetry_disabled_msg), answer)
        assertEquals(1, server.content.telemetryLog.size)
    }

    @Test
    fun helpOpensTheLegalPagesAndChecksForUpdates() {
        // The version footer asks the running MainActivity to check; its own check at start comes first.
        Robolectric.buildActivity(MainActivity::class.java).create()
        waitMain { DialogManager.activeDialog is ActiveDialogState.UpdateAvailable }
        // Cleared so that the wait after the footer click can only be satisfied by a new check.
        DialogManager.activeDialog = null
        show()
        click("Hilfe")
        click(str(R.string.login_consent_privacy))
        // Legal pages open under the server's baseUrl.
        assertEquals("${server.baseUrl}/privacy", shadowOf(ctx).nextStartedActivity.dataString)
        click(str(R.string.login_consent_imprint))
        assertEquals("${server.baseUrl}/imprint", shadowOf(ctx).nextStartedActivity.dataString)
        click(str(R.string.settings_version_footer_title))
        waitMain { DialogManager.activeDialog is ActiveDialogState.UpdateAvailable }
    }

    @Test
    fun resetAlwaysOnLogoutAndEraseAll() {
        store.setHubCoachmarkDismissed(true)
        signIn()
        show()
        click(str(R.string.settings_reset_coachmarks_title))
        assertFalse(store.isHubCoachmarkDismissed())

        click("Dauerhaftes VPN")
        click(str(R.string.settings_always_on_dialog_confirm))
        // Confirming the always-on dialog opens the system VPN settings.
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(ctx).nextStartedActivity.action)

        click(str(R.string.btn_logout))
        assertEquals(1, logouts)

        store.setAdvancedModeEnabled(true)
        // Built before the erase so the services it starts can be read from this activity's
        // application.
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        click(str(R.string.settings_btn_clear_all_data))
        click(str(R.string.btn_clear_all))
        // Erasing clears the session and the store and calls onLogout a second time.
        assertFalse(SessionManager.hasSavedSession(ctx))
        assertFalse(store.isAdvancedModeEnabled())
        assertEquals(2, logouts)
        // generateSequence pulls started services until nextStartedService returns null, so a
        // STOP_VPN anywhere in the queue counts.
        val services = generateSequence { shadowOf(main.application).nextStartedService }
        assertTrue(services.any { it.action == "de.melsatro.sentinel.STOP_VPN" })
    }
}
