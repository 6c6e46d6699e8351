/*
 * Tests StatusScreen at phone width. One test covers the shield's inactive title and the blocked
 * counter, which updates when MainActivity.liveLogUpdateTrigger is bumped. It also covers the
 * start button going through VPN consent to start SentinelVpnService. The other test starts the
 * stub server and checks the risky-app recommendations for two installed packages: applying one
 * sets its mode, and ignoring one hides the app with a toast. The server is started only by the
 * test that needs it and stopped in tearDown when present.
 */
package de.melsatro.sentinel.ui.screens

import android.Manifest
import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.stubs.server.SentinelStubServer
import de.melsatro.sentinel.stubs.server.StubServerForTests
import de.melsatro.sentinel.sync.ServerConfig
import de.melsatro.sentinel.ui.MainActivity
import de.melsatro.sentinel.ui.theme.SentinelTheme
import de.melsatro.sentinel.vpn.SentinelVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class StatusScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val ctx get() = rule.activity
    private val store by lazy { FirewallRuleStore(ctx) }
    /**
     * Formats the resource with args, since the counters and the toast take a number or an app
     * name.
     */
    private fun str(id: Int, vararg args: Any) = ctx.getString(id, *args)

    /**
     * Null unless a test starts it, so tearDown stops only a server that exists.
     */
    private var server: SentinelStubServer? = null

    @Before
    fun setUp() {
        ServerConfig.setServerUrl(ctx, "http://127.0.0.1:9")
        // The cached app list is dropped so packages installed within a test are seen.
        AppListManager.invalidateCache()
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    private fun install(pkg: String, label: String) {
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
    }

    @Test
    fun shieldShowsStateAndCounters_startButtonReachesTheService() {
        store.recordBlockedDomain("ads.example.com", "ads", null, null)
        rule.setContent { SentinelTheme { StatusScreen() } }
        rule.onNodeWithText(str(R.string.status_hero_title_inactive)).assertExists()
        // One recorded block shows as the formatted count 1.
        rule.onNodeWithText(str(R.string.status_stat_blocked, "1")).assertExists()

        store.recordBlockedDomain("ads.example.com", "ads", null, null)
        // Recording alone does not redraw; bumping the shared trigger makes the screen read the
        // count again, now 2.
        MainActivity.liveLogUpdateTrigger.intValue++
        rule.onNodeWithText(str(R.string.status_stat_blocked, "2")).assertExists()

        // The consent request and the service start are read from this MainActivity's shadow, not
        // from the rule's activity.
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        rule.onNodeWithText(str(R.string.status_btn_start)).performClick()
        // the user grants the VPN consent the button asked for
        val consent = shadowOf(main).nextStartedActivityForResult
        // Answering RESULT_OK to the consent intent completes the start: the service gets
        // ACTION_START_VPN and the store records the VPN as enabled.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(SentinelVpnService.ACTION_START_VPN, shadowOf(main).nextStartedService.action)
        assertTrue(store.isVpnEnabled())
    }

    @Test
    fun riskyAppsFromServerReputations_applySetsTheMode_ignoreHidesTheApp() {
        install("com.example.flashlight", "Flashlight")
        install("com.example.freegame", "Free Game")
        // Recommendations are built from the reputations this server returns for the packages
        // installed just before.
        server = StubServerForTests.start(ctx)
        rule.setContent { SentinelTheme { StatusScreen() } }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Flashlight").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Free Game").assertExists()

        // The apply button's label is the prefix and the display label of block, joined by one
        // space.
        val apply = "${str(R.string.status_recommendation_prefix)} ${FirewallRuleStore.getModeDisplayLabel(ctx, "block")}"
        rule.onNodeWithText(apply).performClick()
        assertEquals("block", store.getAppMode("com.example.flashlight"))
        // Once block is applied, Flashlight leaves the list.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Flashlight").fetchSemanticsNodes().isEmpty() }

        // With Flashlight gone only one ignore button remains, the one for Free Game.
        rule.onNodeWithContentDescription(str(R.string.app_intel_ignore_btn)).performClick()
        assertTrue(store.isRecommendationIgnored("com.example.freegame"))
        assertEquals(str(R.string.app_intel_recommendation_ignored_toast, "Free Game"), ShadowToast.getTextOfLatestToast())
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Free Game").fetchSemanticsNodes().isEmpty() }
    }
}
