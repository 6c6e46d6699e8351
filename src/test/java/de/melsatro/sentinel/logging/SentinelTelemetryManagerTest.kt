package de.melsatro.sentinel.logging

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.stubs.server.SentinelStubServer
import de.melsatro.sentinel.stubs.server.StubServerForTests
import de.melsatro.sentinel.sync.MiniCortexStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SentinelTelemetryManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: SentinelStubServer

    @Before fun start() { server = StubServerForTests.start(context) }
    @After fun stop() = server.stop()

    @Test
    fun telemetryUploadIngestsAdaptiveDomainsAndTheCortexSnapshot() {
        var ok: Boolean? = null
        SentinelTelemetryManager.sendTelemetryAsync(context, object : SentinelTelemetryManager.TelemetryCallback {
            override fun onResult(success: Boolean, message: String?, batchId: String?) { ok = success }
        })
        val end = System.currentTimeMillis() + 10_000
        while (ok == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

        assertEquals(true, ok)
        assertEquals(SentinelTelemetryManager.getOrCreateDeviceId(context), server.content.telemetryLog.single()["device_id"])
        assertTrue("beacon.swarm-flagged.example" in FirewallRuleStore(context).getAdaptiveBlockedDomains())
        assertTrue(MiniCortexStore.getInstance(context)!!.getSnapshot().nodes.isNotEmpty())
    }
}
