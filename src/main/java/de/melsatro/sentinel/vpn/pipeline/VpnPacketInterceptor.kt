package de.melsatro.sentinel.vpn.pipeline

/**
 * Pluggable interceptor interface to process raw packets passing through the pipeline.
 */
interface VpnPacketInterceptor {
    /**
     * Identifies this interceptor in the pipeline's error log when intercept throws.
     */
    val name: String
    
    /**
     * Returns true if this interceptor should process packets.
     * Checked before [intercept] is called.
     */
    val isEnabled: Boolean

    /**
     * Intercept and perform processing on the packet raw bytes.
     * @return true if the packet processing should stop here,
     * false to pass the packet to the next interceptor in the chain.
     */
    fun intercept(packet: ByteArray, length: Int, sendBackToTun: (ByteArray) -> Unit): Boolean
}
