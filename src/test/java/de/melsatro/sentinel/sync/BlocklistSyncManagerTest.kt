package de.melsatro.sentinel.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.stubs.server.SentinelStubServer
import de.melsatro.sentinel.stubs.server.StubServerForTests
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlocklistSyncManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: SentinelStubServer

    @Before fun start() { server = StubServerForTests.start(context) }
    @After fun stop() = server.stop()

    private fun syncAndWait(store: FirewallRuleStore) {
        store.lastBlocklistSyncTime = 0L
        BlocklistSyncManager.checkAndSyncIfNeeded(context)
        val end = System.currentTimeMillis() + 10_000
        while (store.lastBlocklistSyncTime == 0L && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(200) // lets the worker clear its busy flag
    }

    @Test
    fun downloadsTheUnifiedListThenRevalidatesWithItsEtag() {
        val store = FirewallRuleStore(context)
        val file = File(context.filesDir, "blocklists/unified_hosts.txt")
        syncAndWait(store)
        assertTrue(file.readText().contains("# category: trackers\n0.0.0.0 google-analytics.com"))
        assertTrue(store.blocklistEtag!!.isNotEmpty())

        // Same list on the server: it answers 304 and the local file stays as it is.
        file.writeText("kept")
        syncAndWait(store)
        assertEquals("kept", file.readText())
    }
}
