package de.melsatro.sentinel.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import de.melsatro.sentinel.data.store.AppTelemetryMetricsStore
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirewallRuleStoreTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun settingsWrittenThroughOneStoreReadBackFromANewOne() {
        FirewallRuleStore(app).apply {
            setAppMode("com.example.chat", FirewallRuleStore.MODE_FOREGROUND_ONLY)
            setDefaultAppMode(FirewallRuleStore.MODE_BLOCK)
            setAdBlockEnabled(false)
            setLastActiveTab(3)
        }
        FirewallRuleStore(app).apply {
            assertEquals("foreground_only", getAppMode("com.example.chat"))
            assertEquals("block", getAppMode("com.example.unlisted"))
            assertEquals(1, getForegroundOnlyCount())
            assertFalse(isAdBlockEnabled())
            assertEquals(3, getLastActiveTab())
        }
    }

    @Test fun aFirstSinkholeHitIsMirroredIntoTheLiveTimeline() {
        val store = FirewallRuleStore(app)
        store.clearBlockedEvents()
        store.recordBlockedDomain("ads.example.com", "ads", null, null)
        store.recordBlockedDomain("ads.example.com", "ads", null, null)
        val events = JSONArray(store.getRecentBlockedEventsJson())
        assertEquals(1, events.length())
        val event = events.getJSONObject(0)
        assertEquals("Sinkhole: ads", event.optString("reason"))
        assertEquals("DNS (UDP/53)", event.optString("protocol"))
        assertEquals(53, event.optInt("dst_port"))
        assertEquals(2, store.getBlockedAdsCount())
    }

    @Test fun clearingTheCachesKeepsTheStoredTimeline() {
        val store = FirewallRuleStore(app)
        val telemetry = AppTelemetryMetricsStore(app)
        store.clearBlockedEvents()
        store.recordBlockedDomain("ads.example.com", "ads", null, null)
        telemetry.flushBufferedEvents()
        telemetry.clearAllCaches()
        store.recordBlockedDomain("track.example.net", "trackers", null, null)
        telemetry.flushBufferedEvents()
        telemetry.clearAllCaches()
        assertEquals(2, JSONArray(store.getRecentBlockedEventsJson()).length())
    }
}
