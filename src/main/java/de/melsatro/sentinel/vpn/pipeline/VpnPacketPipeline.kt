/*
 * Passes each packet through registered interceptors in insertion order, skipping disabled ones,
 * until one returns true to consume it. The copy-on-write list lets interceptors be added or
 * cleared while packets are being processed.
 */
package de.melsatro.sentinel.vpn.pipeline

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Ordered chain of packet interceptors.
 */
class VpnPacketPipeline {
    private val registered = CopyOnWriteArrayList<VpnPacketInterceptor>()

    fun addInterceptor(interceptor: VpnPacketInterceptor) {
        registered.add(interceptor)
    }

    fun clearInterceptors() {
        registered.clear()
    }

    /**
     * Returns a snapshot copy, so callers cannot change the chain through it.
     */
    fun getInterceptors(): List<VpnPacketInterceptor> = registered.toList()

    /**
     * Pass raw packet data through all enabled interceptors.
     * Stops at the first interceptor that returns true.
     */
    fun processPacket(packet: ByteArray, length: Int, sendBackToTun: (ByteArray) -> Unit): Boolean {
        // Empty or negative lengths reach no interceptor and count as not consumed.
        if (length <= 0) return false

        for (interceptor in registered) {
            if (!interceptor.isEnabled) continue
            try {
                val shouldStop = interceptor.intercept(packet, length, sendBackToTun)
                if (shouldStop) return true
            } catch (e: Exception) {
                Log.e("VpnPipeline", "Error in interceptor ${interceptor.name}: ${e.message}")
            }
        }
        return false
    }
}
