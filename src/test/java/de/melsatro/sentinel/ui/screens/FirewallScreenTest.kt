/*
 * Exercises FirewallScreen on a large screen with three packages installed in the shadow
 * PackageManager: two user apps and one system app, each requesting INTERNET. The tests cover
 * search and the filter chips with their counts, and setting an app's mode from its card together
 * with the rule reload sent to SentinelVpnService. They also cover the per-app switches in the
 * detail sheet and the usage-access prompt, opening a focused package's sheet exactly once, and
 * the paused banner with the ad-block quick card. Results are read back through a
 * FirewallRuleStore on the activity. SentinelVpnService's static running flag is reset after every
 * test because one test sets it.
 */
package de.melsatro.sentinel.ui.screens

import android.Manifest
import android.app.AppOpsManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.sync.ServerConfig

import de.melsatro.sentinel.ui.DialogManager
import de.melsatro.sentinel.ui.theme.SentinelTheme
import de.melsatro.sentinel.vpn.SentinelVpnService
import org.junit.After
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
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp")
class FirewallScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * A getter, so every use reads the rule's current activity.
     */
    private val ctx get() = rule.activity
    /**
     * Lazy, because the activity exists only once the rule has started, not when the class is
     * constructed.
     */
    private val store by lazy { FirewallRuleStore(ctx) }
    private fun str(id: Int) = ctx.getString(id)

    /**
     * Registers a package requesting INTERNET with a fixed label; system sets FLAG_SYSTEM so the
     * package counts as a system app.
     */
    private fun install(pkg: String, label: String, system: Boolean = false) {
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        })
    }

    @Before
    fun setUp() {
        ServerConfig.setServerUrl(ctx, "http://127.0.0.1:9")
        install("com.alpha.chat", "Alpha Chat")
        install("com.beta.maps", "Beta Maps")
        install("android.core", "System Core", system = true)
        // The cached app list is dropped after installing, so the screen reads these three
        // packages rather than an earlier list.
        AppListManager.invalidateCache()
    }

    @After
    fun tearDown() = ReflectionHelpers.setStaticField(SentinelVpnService::class.java, "sIsRunning", false)

    private fun show(focus: String? = null, onConsumed: () -> Unit = {}, onPause: () -> Unit = {}) {
        // Cleared on consumption as MainActivity clears its pending package: a reputation reload may re-run the effect.
        var pending by mutableStateOf(focus)
        // Installs the screen with the focus package held in state, then waits up to 5 seconds for
        // Alpha Chat, because the app list appears after the first composition.
        rule.setContent {
            SentinelTheme { FirewallScreen(initialFocusPackage = pending, onFocusPackageConsumed = { pending = null; onConsumed() }, onPauseClick = onPause) }
        }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Alpha Chat").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Matches a chip label only inside the card whose subtree shows the app name, since the same
     * chip label appears on more than one card.
     */
    private fun cardChip(app: String, label: Int) =
        rule.onNode(hasText(str(label)) and hasAnyAncestor(hasText(app)))

    @Test
    fun listsApps_searchFiltersAndClearFilters() {
        show()
        rule.onNodeWithText("System Core").assertExists()
        // The All chip carries the count 3: the two user apps plus the system one.
        rule.onNode(hasText(str(R.string.firewall_filter_all_label)) and hasText("3")).assertExists()

        // The search field is the only text input on the screen, so it is found without a label.
        rule.onNode(hasSetTextAction()).performTextInput("beta")
        rule.onNodeWithText("Alpha Chat").assertDoesNotExist()
        rule.onNodeWithText("Beta Maps").assertExists()

        // The system filter warns, and with the search leaves nothing: clear both.
        rule.onNodeWithText(str(R.string.firewall_filter_system_label)).performClick()
        rule.onNodeWithText(str(R.string.firewall_system_component_warning)).assertExists()
        rule.onNodeWithText(str(R.string.firewall_clear_filters)).performClick()
        rule.onNodeWithText("Alpha Chat").assertExists()
        rule.onNodeWithText("System Core").assertExists()
    }

    @Test
    fun modeFromCard_isStoredReloadedAndShown() {
        // With the service marked running, a mode change is expected to start the service with
        // ACTION_RELOAD_RULES.
        ReflectionHelpers.setStaticField(SentinelVpnService::class.java, "sIsRunning", true)
        show()
        cardChip("Alpha Chat", R.string.btn_mode_block).performClick()

        // The card chip writes block straight to the store.
        assertEquals("block", store.getAppMode("com.alpha.chat"))
        assertEquals(SentinelVpnService.ACTION_RELOAD_RULES, shadowOf(ctx.application).nextStartedService.action)
        // The block filter now holds the card.
        rule.onNode(hasText(str(R.string.btn_mode_block)) and hasText("1")).performClick()
        rule.onNodeWithText("Alpha Chat").assertExists()
        rule.onNodeWithText("Beta Maps").assertDoesNotExist()
    }

    @Test
    fun detailSheet_changesAreStored_usageAccessPrompted() {
        store.setAppMode("com.alpha.chat", "foreground_only")
        // Foreground-only mode combined with usage access set to ignored through AppOpsManager is
        // what makes the sheet offer the grant button at the end.
        ctx.getSystemService(AppOpsManager::class.java)!!
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName, AppOpsManager.MODE_IGNORED)
        show()
        rule.onNodeWithText("Alpha Chat").performClick()

        rule.onNodeWithText(str(R.string.app_detail_adblock_label)).performClick()
        // A single click turns the per-app ad block to false, so it starts enabled.
        assertFalse(store.isAppAdBlockEnabled("com.alpha.chat"))
        rule.onNodeWithText(str(R.string.app_detail_notify_disabled)).performClick()
        assertEquals("disabled", store.getAppNotificationMode("com.alpha.chat"))
        rule.onNodeWithText(str(R.string.app_detail_mute_label)).performClick()
        assertTrue(store.isAdBlockNotificationMuted("com.alpha.chat"))
        rule.onNodeWithText(str(R.string.feedback_trusted_btn)).performClick()
        assertEquals("trusted", store.getAppUserFeedback("com.alpha.chat"))
        rule.onNodeWithText(str(R.string.app_intel_ignore_recommendation)).performClick()
        assertTrue(store.isRecommendationIgnored("com.alpha.chat"))

        // Foreground-only without usage access asks for it.
        rule.onNodeWithText(str(R.string.app_detail_usage_access_grant)).performClick()
        // The grant button's effect is read from the shared DialogManager.activeDialog.
        assertEquals(DialogManager.ActiveDialogState.UsageAccessPermission, DialogManager.activeDialog)
    }

    @Test
    fun focusPackage_opensItsSheetOnce() {
        // Counts onFocusPackageConsumed calls; the focus must be consumed once even though
        // consuming it changes state and recomposes the screen.
        var consumed = 0
        show(focus = "com.beta.maps", onConsumed = { consumed++ })
        // waitForIdle lets the focus effect run and open the sheet.
        rule.waitForIdle()
        assertEquals(1, consumed)
        rule.onNodeWithText(str(R.string.app_detail_feedback_title), substring = true).assertExists()
        // Name on the card and in the sheet's header.
        assertEquals(2, rule.onAllNodesWithText("Beta Maps").fetchSemanticsNodes().size)
    }

    @Test
    fun pausedBannerAndSinkholeQuickCard() {
        // VPN off brings up the paused banner, and ad blocking on brings up the sinkhole quick
        // card with its pause button.
        store.setVpnEnabled(false)
        store.setAdBlockEnabled(true)
        var pauseClicks = 0
        show(onPause = { pauseClicks++ })
        rule.onNodeWithText(str(R.string.firewall_paused_banner_action)).performClick()
        assertEquals(1, pauseClicks)

        rule.onNodeWithText(str(R.string.sinkhole_quick_pause)).performClick()
        assertTrue(store.isAdBlockPaused())
        rule.onNodeWithText(str(R.string.sinkhole_quick_resume)).performClick()
        assertFalse(store.isAdBlockPaused())
        // The quick card's switch is the only toggleable node on screen, and clicking it turns ad
        // blocking off.
        rule.onNode(isToggleable()).performClick()
        assertFalse(store.isAdBlockEnabled())
    }
}
