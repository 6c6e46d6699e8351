package de.melsatro.sentinel.ui.components

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.melsatro.sentinel.R
import de.melsatro.sentinel.sync.MiniCortexStore
import de.melsatro.sentinel.ui.theme.SentinelTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SentinelBottomNavTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun switchesTabsAndSubTabs() {
        fun s(id: Int) = rule.activity.getString(id)
        // The globe in the shield button turns in a frame loop without end; with the animation
        // setting off it stands still and Compose can become idle.
        MiniCortexStore.getInstance(rule.activity)!!.setAnimationEnabled(false)
        val events = mutableListOf<Any>()
        rule.setContent {
            SentinelTheme {
                var tab by remember { mutableIntStateOf(2) }
                // initialTab 3 opens the Protection bubble, the only way in while long press is off.
                SentinelBottomNav(selectedIndex = tab, onTabSelected = { events += it; tab = it },
                    initialTab = 3, onSubTabSelected = { events += it })
            }
        }
        rule.onNodeWithText(s(R.string.sub_firewall)).performClick()
        rule.onNodeWithText(s(R.string.nav_tools)).performClick()
        rule.onNodeWithText(s(R.string.nav_protection)).performClick()
        assertEquals(listOf("Firewall", 1, "Tools", 2, "Protection", 1), events)
    }
}
