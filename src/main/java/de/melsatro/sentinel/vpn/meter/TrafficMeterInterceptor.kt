package de.melsatro.sentinel.vpn.meter

import de.melsatro.sentinel.vpn.config.VpnFeatureConfig
import de.melsatro.sentinel.vpn.pipeline.VpnPacketInterceptor
import java.util.concurrent.atomic.AtomicLong

class TrafficMeterInterceptor : VpnPacketInterceptor {
    override val name: String = "TrafficMeter"
    override val isEnabled: Boolean get() = VpnFeatureConfig.isTrafficMeterEnabled

    // Rates are resampled at most once per second
    // Reading a rate also resamples, so the rates drop to zero once traffic stops.
    @Volatile
    var currentRxRate: Long = 0 // bytes per sec
        get() { sampleRatesIfNeeded(); return field }
        private set

    @Volatile
    var currentTxRate: Long = 0 // bytes per sec
        get() { sampleRatesIfNeeded(); return field }
        private set

    private val txByteCounter = AtomicLong(0)
    private val rxByteCounter = AtomicLong(0)

    private var lastSampleTime = System.currentTimeMillis()
    private var lastTxCount = 0L
    private var lastRxCount = 0L

    override fun intercept(packet: ByteArray, length: Int, sendBackToTun: (ByteArray) -> Unit): Boolean {
        // Packets entering the pipeline count as transmitted. Zero or negative lengths are
        // ignored.
        if (length > 0) {
            txByteCounter.addAndGet(length.toLong())
            sampleRatesIfNeeded()
        }
        // Always false, so metering never stops the chain.
        return false // Non-blocking, pass packet along the pipeline
    }

    /**
     * Received bytes are reported here directly rather than through the pipeline.
     */
    fun recordRxBytes(bytes: Int) {
        if (bytes > 0) {
            rxByteCounter.addAndGet(bytes.toLong())
            sampleRatesIfNeeded()
        }
    }

    private fun sampleRatesIfNeeded() {
        val now = System.currentTimeMillis()
        val elapsed = now - lastSampleTime
        // Cheap unlocked check keeps the per-packet path lock-free. The re-check under the lock
        // stops a second thread from resampling the same interval.
        if (elapsed >= 1000) {
            synchronized(this) {
                if (now - lastSampleTime >= 1000) {
                    val txCount = txByteCounter.get()
                    val rxCount = rxByteCounter.get()
                    
                    // Measured from the baseline read under the lock, not the unlocked check's value.
                    val elapsedSec = (now - lastSampleTime) / 1000.0
                    // Delta bytes over the actual elapsed time, e.g. 3000 bytes over 1500 ms gives
                    // 2000 bytes/sec.
                    currentTxRate = ((txCount - lastTxCount) / elapsedSec).toLong().coerceAtLeast(0)
                    currentRxRate = ((rxCount - lastRxCount) / elapsedSec).toLong().coerceAtLeast(0)
                    
                    // These become the baseline for the next interval.
                    lastTxCount = txCount
                    lastRxCount = rxCount
                    lastSampleTime = now
                }
            }
        }
    }

    /**
     * Running totals since construction, never reset by sampling.
     */
    val totalTxBytes: Long get() = txByteCounter.get()
    val totalRxBytes: Long get() = rxByteCounter.get()
}
