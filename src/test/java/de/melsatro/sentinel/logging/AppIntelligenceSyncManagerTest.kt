package de.melsatro.sentinel.logging

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.logging.AppIntelligenceSyncManager.AppReputation
import de.melsatro.sentinel.stubs.server.SentinelStubServer
import de.melsatro.sentinel.stubs.server.StubServerForTests
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppIntelligenceSyncManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: SentinelStubServer

    @Before fun start() { server = StubServerForTests.start(context) }
    @After fun stop() = server.stop()

    private fun fetch(): Map<String, AppReputation>? {
        var result: Map<String, AppReputation>? = null
        var done = false
        AppIntelligenceSyncManager.fetchReputationsAsync(context) { ok, reps -> done = true; if (ok) result = reps }
        val end = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        return result
    }

    @Test
    fun reputationsFromTheServerLandInTheCacheAndTheFlow() {
        val reps = fetch()!!
        val flashlight = reps.getValue("com.example.flashlight")
        assertEquals("BLOCK", flashlight.recommendedMode)
        assertEquals(22, flashlight.securityScore)
        assertTrue(flashlight.plaintextHttpDetected)
        val store = FirewallRuleStore(context)
        assertEquals(reps, AppIntelligenceSyncManager.loadCachedReputations(store))
        assertEquals(reps, AppIntelligenceSyncManager.getReputationsFlow().value)
        assertTrue(store.appIntelligenceEtag.isNotEmpty())
    }

    @Test
    fun unchangedServerDataAnswers304AndTheCacheIsKept() {
        fetch()!!
        val store = FirewallRuleStore(context)
        // Keep the ETag but shrink the cache: a 304 must serve what the cache holds.
        store.appIntelligenceCache = """{"com.example.notes":{"recommended_mode":"ALLOW"}}"""
        assertEquals(setOf("com.example.notes"), fetch()!!.keys)
    }
}
