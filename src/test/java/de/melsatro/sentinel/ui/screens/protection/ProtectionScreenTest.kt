package de.melsatro.sentinel.ui.screens.protection

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.logging.AuditLogFileManager
import de.melsatro.sentinel.sync.ServerConfig
import de.melsatro.sentinel.ui.MainActivity
import de.melsatro.sentinel.ui.screens.firewall.ConnectionLogItem
import de.melsatro.sentinel.ui.theme.SentinelTheme
import de.melsatro.sentinel.util.SentinelFileProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProtectionScreenTest {
    // Effects resume on the test's main thread, as on a device; with the default unconfined dispatcher an
    // effect ending its Dispatchers.IO block ran a frame on the IO worker while the main thread measured.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    private val ctx get() = rule.activity
    /**
     * Lazy, so the store is not created until the rule's activity exists.
     */
    private val store by lazy { FirewallRuleStore(ctx) }
    private fun str(id: Int, vararg args: Any) = ctx.getString(id, *args)

    @Before
    fun setUp() {
        ServerConfig.setServerUrl(ctx, "http://127.0.0.1:9")
        store.clearBlockedEvents()
    }

    /**
     * A null sub-tab leaves the screen on its default tab.
     */
    private fun show(subTab: String?) = rule.setContent { SentinelTheme { ProtectionScreen(initialSubTab = subTab) } }

    @Test
    fun subTabAndPendingPackagePickTheTab_tabsSwitch() {
        // Held in Compose state, so changing these values later recomposes the screen with new
        // parameters.
        var subTab by mutableStateOf<String?>("Sinkhole")
        var pending by mutableStateOf<String?>(null)
        rule.setContent { SentinelTheme { ProtectionScreen(pendingPackageName = pending, initialSubTab = subTab) } }
        rule.onNodeWithText(str(R.string.sinkhole_tab_overview)).assertExists()

        rule.onNodeWithText(str(R.string.protection_tab_live_log)).performClick()
        rule.onNodeWithText(str(R.string.protection_empty_filter_title)).assertExists()

        pending = "com.example.focus"
        // Lets the recomposition triggered by the new pending package finish before the asserts.
        rule.waitForIdle()
        rule.onNodeWithText(str(R.string.sinkhole_tab_overview)).assertDoesNotExist()
        // A pending package moves the screen off both the Sinkhole overview and the live-log tab.
        rule.onNodeWithText(str(R.string.protection_empty_filter_title)).assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "w411dp-h2400dp") // the whole overview on screen
    fun sinkholeOverviewActionsAreStoredAndBroadcastRefreshes() {
        store.recordBlockedDomain("ads.example.com", "ads", "com.example.app", "Example")
        // One blocked domain from an app whose ad-block notifications are muted.
        store.muteAdBlockNotification("com.example.app")
        show("Sinkhole")
        rule.onNodeWithText("ads.example.com").assertExists()

        rule.onNodeWithText(str(R.string.sinkhole_btn_block_now)).performClick()
        assertTrue("ads.example.com" in store.getCustomBlockedDomains())
        rule.onNodeWithText(str(R.string.sinkhole_btn_default)).performClick()
        // "Default" removes the custom block the previous click added.
        assertFalse("ads.example.com" in store.getCustomBlockedDomains())

        // muted app: listed with "enable" in the domain row and in the muted-apps list
        rule.onAllNodesWithText(str(R.string.sinkhole_btn_enable))[0].performClick()
        // [0] is taken to be the button in the domain row. Unmuting the only muted app leaves the
        // muted list empty.
        assertFalse(store.isAdBlockNotificationMuted("com.example.app"))
        rule.onNodeWithText(str(R.string.sinkhole_empty_muted_apps)).assertExists()

        store.addCustomWhitelistedDomain("ads.example.com")
        // The screen reloads on this broadcast; once the domain is whitelisted, its allow button
        // is gone.
        ctx.sendBroadcast(Intent("de.melsatro.sentinel.ACTION_BLOCKLIST_UPDATED"))
        rule.waitForIdle()
        rule.onNodeWithText(str(R.string.sinkhole_btn_allow_whitelist)).assertDoesNotExist()

        store.muteTrackerDomain("ads.example.com")
        // The button's label equals the toast text; it clears the muted tracker domains and shows
        // that same text as a toast.
        rule.onNodeWithText(str(R.string.toast_all_exceptions_reset)).performClick()
        assertTrue(store.getMutedTrackerDomains().isEmpty())
        assertEquals(str(R.string.toast_all_exceptions_reset), ShadowToast.getTextOfLatestToast())
    }

    @Test // no size qualifier: a dialog with a text field then never idles (robolectric#8460)
    fun sinkholeRulesAddRefusesEmptyAndDeleteRemoves() {
        show("Sinkhole")
        rule.onNodeWithText(str(R.string.sinkhole_tab_rules)).performClick()
        rule.onAllNodesWithText(str(R.string.sinkhole_btn_add))[0].performClick()
        // Saving an empty field keeps the dialog open.
        rule.onNodeWithText(str(R.string.sinkhole_btn_save_rule)).performClick()
        rule.onNodeWithText(str(R.string.sinkhole_add_rule_title)).assertExists()

        // Padded, mixed-case input. The store keeps "bad.example.org", trimmed and lower-cased,
        // while the confirmation shows the trimmed text in its original case.
        rule.onNode(hasSetTextAction()).performTextInput(" Bad.Example.org ")
        rule.onNodeWithText(str(R.string.sinkhole_btn_save_rule)).performClick()
        assertEquals(setOf("bad.example.org"), store.getCustomBlockedDomains())
        rule.onNodeWithText(str(R.string.sinkhole_rule_saved, "Bad.Example.org")).assertExists()

        // Deletes the only rule, which leaves the empty-blacklist text.
        rule.onNodeWithContentDescription("Löschen").performClick()
        assertTrue(store.getCustomBlockedDomains().isEmpty())
        rule.onNodeWithText(str(R.string.sinkhole_empty_blacklist)).assertExists()
    }

    @Test
    fun liveLogShowsSinkholeEvents_exportSharesArchive_clearEmptiesBoth() {
        val archive = AuditLogFileManager.getInstance(ctx)
        show(null)
        rule.onNodeWithText(str(R.string.protection_tab_live_log)).performClick()
        rule.onNodeWithText(str(R.string.protection_empty_filter_title)).assertExists()

        // an older event that only the archive holds, then one the sinkhole records now
        archive.appendEventAsync(JSONObject().put("app_name", "Archived App").put("is_blocked", true))
        store.recordBlockedDomain("track.example.net", "trackers", "com.example.tracked", "Tracked App")
        // Bumping the shared counter makes the live log reload.
        MainActivity.liveLogUpdateTrigger.intValue++
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Tracked App").fetchSemanticsNodes().isNotEmpty() }
        // The sinkhole event is also expected to reach the archive file.
        rule.waitUntil(5_000) { archive.logFile.exists() && archive.logFile.readText().contains("track.example.net") }
        rule.onNodeWithText(str(R.string.protection_load_more_archived)).performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Archived App").fetchSemanticsNodes().isNotEmpty() }
        // The archive held less than a page, so the load-more button disappears after one load.
        rule.onNodeWithText(str(R.string.protection_load_more_archived)).assertDoesNotExist()

        rule.onNodeWithContentDescription("Log exportieren").performClick()
        val chooser = shadowOf(ctx).nextStartedActivity
        // The chooser wraps an ACTION_SEND intent whose EXTRA_STREAM is the archive file's
        // FileProvider URI.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(SentinelFileProvider.getUriForFile(archive.logFile), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        rule.onNodeWithContentDescription("Protokoll leeren").performClick()
        rule.onNodeWithText(str(R.string.btn_clear_all)).performClick()
        // The store is emptied synchronously; the archive file is deleted in the background, hence
        // the wait.
        assertEquals("[]", store.getRecentBlockedEventsJson())
        rule.waitUntil(5_000) { !archive.logFile.exists() }
        rule.waitUntil(5_000) { rule.onAllNodesWithText(str(R.string.protection_empty_filter_title)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun allowedTrafficNeitherHidesBlockedEventsNorEndsArchivePaging() {
        // one blocked event, then 150 allowed ones in front of it in the live timeline
        store.recordBlockedDomain("ads.example.com", "ads", "com.example.app", "Example")
        repeat(150) {
            store.recordLiveConnectionEvent("com.example.app", "Example", "Verbindung erlaubt", false, "traffic", null, 443, "TLS", "ok$it.example.com", null, null, null, null, null, false, false)
        }
        // Only blocked events are listed: the 150 allowed ones are skipped, leaving the single
        // "Example" entry.
        assertEquals(listOf("Example"), runBlocking { loadLiveLogs(store) }.map { it.appName })

        // a full archive page that holds one allowed entry is not the last page
        val archive = AuditLogFileManager.getInstance(ctx)
        archive.clearArchive()
        repeat(51) { archive.appendEventAsync(JSONObject().put("app_name", "Archived $it").put("is_blocked", it != 50)) }
        // Waits for all 51 asynchronous appends to reach the file.
        rule.waitUntil(5_000) { archive.logFile.exists() && archive.logFile.readLines().size == 51 }
        val archived = mutableStateOf(emptyList<ConnectionLogItem>())
        val hasMore = mutableStateOf(true)
        runBlocking { loadArchivedLogs(archive, mutableStateOf(false), mutableStateOf(emptyList()), archived, hasMore) }
        // The 49 fits a page of the 50 newest lines, indexes 1 to 50, with index 50 dropped as
        // allowed. Index 0 remains for a later page, so hasMore must stay true.
        assertEquals(49, archived.value.size)
        assertTrue(hasMore.value)
    }
}
