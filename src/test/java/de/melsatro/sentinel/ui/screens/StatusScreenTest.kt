package de.melsatro.sentinel.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.sync.ServerConfig
import de.melsatro.sentinel.ui.MainActivity
import de.melsatro.sentinel.ui.theme.SentinelTheme
import de.melsatro.sentinel.vpn.SentinelVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class StatusScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val ctx get() = rule.activity
    private val store by lazy { FirewallRuleStore(ctx) }
    private fun str(id: Int, vararg args: Any) = ctx.getString(id, *args)

    @Before
    fun noServer() {
        ServerConfig.setServerUrl(ctx, "http://127.0.0.1:9")
    }

    @Test
    fun shieldShowsStateAndCounters_startButtonReachesTheService() {
        store.recordBlockedDomain("ads.example.com", "ads", null, null)
        rule.setContent { SentinelTheme { StatusScreen() } }
        rule.onNodeWithText(str(R.string.status_hero_title_inactive)).assertExists()
        rule.onNodeWithText(str(R.string.status_stat_blocked, "1")).assertExists()

        store.recordBlockedDomain("ads.example.com", "ads", null, null)
        MainActivity.liveLogUpdateTrigger.intValue++
        rule.onNodeWithText(str(R.string.status_stat_blocked, "2")).assertExists()

        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        rule.onNodeWithText(str(R.string.status_btn_start)).performClick()
        assertEquals(SentinelVpnService.ACTION_START_VPN, shadowOf(main).nextStartedService.action)
        assertTrue(store.isVpnEnabled())
    }
}
