package de.melsatro.sentinel.data.store

interface AppIntelligenceCacheProvider {
    var appIntelligenceCache: String
    var appIntelligenceEtag: String
    var isTelemetrySharingEnabled: Boolean
    var lastTelemetrySyncTimestamp: Long
    var nextTelemetryDueTimestamp: Long
    var lastAppIntelligenceFetchTimestamp: Long
    /**
     * This takes a nullable json, while the appIntelligenceCache setter requires a non-null
     * String.
     */
    fun saveAppIntelligenceCache(json: String?)
}
