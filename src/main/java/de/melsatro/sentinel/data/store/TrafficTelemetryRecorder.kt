package de.melsatro.sentinel.data.store

import de.melsatro.sentinel.vpn.PacketParser
import org.json.JSONArray

/**
 * Records per-app traffic, blocked events and destinations.
 */
interface TrafficTelemetryRecorder {
    /**
     * Accepts null, so a caller can store the absence of a known foreground package.
     */
    fun saveLastKnownForegroundPackage(packageName: String?)
    fun getLastKnownForegroundPackage(): String?
    fun recordBlockedEvent(packageName: String?, appName: String?, reason: String? = null, requestingPackage: String? = null, header: PacketParser.PacketHeader? = null)
    fun recordAppConnectionAttempt(packageName: String?, isForeground: Boolean, isPlaintextHttp: Boolean, domain: String?, header: PacketParser.PacketHeader? = null)
    fun hasAppPlaintextHttp(packageName: String?): Boolean
    fun hasAppSensitiveCleartextParam(packageName: String?): Boolean
    fun hasAppCleartextTracking(packageName: String?): Boolean
    fun flushBufferedEvents()
    fun clearBlockedEvents()
    /**
     * Only the first four arguments are required. eventType defaults to "firewall" and dstPort to
     * 0, the other strings to null, and both flags to false.
     */
    fun recordLiveConnectionEvent(packageName: String?, appName: String?, reason: String?, isBlocked: Boolean, eventType: String = "firewall", dstIp: String? = null, dstPort: Int = 0, protocol: String? = null, domain: String? = null, httpMethod: String? = null, httpPath: String? = null, httpHost: String? = null, httpUserAgent: String? = null, httpPayloadPreview: String? = null, hasSensitiveCleartextParam: Boolean = false, hasCleartextTracking: Boolean = false)
    fun getRecentBlockedEventsJson(): String
    fun recordAppDestination(packageName: String, domain: String)
    fun getAppDestinationsMap(packageName: String?): Map<String, Int>
    fun getAppRecentDestinations(packageName: String?): JSONArray
    fun clearPlaintextHttpMarker(packageName: String?)
    fun getAppBackgroundDrainRatio(packageName: String?): Float
}
