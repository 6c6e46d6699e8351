package de.melsatro.sentinel.data.store

import org.json.JSONArray

/**
 * Domain-specific store for Blocking/Domain Policy logic.
 */
interface AdBlockPolicyProvider {
    // --- Ad Block & Tracker Rules ---
    fun isAdBlockEnabled(): Boolean
    fun setAdBlockEnabled(enabled: Boolean)
    fun isAppAdBlockEnabled(packageName: String?): Boolean
    fun setAppAdBlockEnabled(packageName: String?, enabled: Boolean)
    fun isTrackerDomainMuted(domain: String?): Boolean
    fun muteTrackerDomain(domain: String?)
    fun unmuteTrackerDomain(domain: String?)
    fun toggleTrackerDomainMute(domain: String?): Boolean
    
    fun getMutedTrackerDomains(): Set<String>
    fun getCustomBlockedDomains(): Set<String>
    fun getCustomWhitelistedDomains(): Set<String>
    
    fun addCustomBlockedDomain(rawDomain: String?)
    fun removeCustomBlockedDomain(rawDomain: String?)
    fun addCustomWhitelistedDomain(rawDomain: String?)
    fun removeCustomWhitelistedDomain(rawDomain: String?)
    fun clearMutedTrackerDomains()
    
    /**
     * Package and app name default to null, so a block can be recorded without app attribution.
     */
    fun recordBlockedDomain(domain: String, category: String, packageName: String? = null, appName: String? = null)
    
    /**
     * The default is 15 * 60 * 1000 = 900,000 ms, which is 15 minutes.
     */
    fun pauseAdBlock(durationMs: Long = 15 * 60 * 1000L)

    fun resumeAdBlock()

    fun getAdBlockPausedUntilTimestamp(): Long

    /**
     * The pause state and its end timestamp are exposed separately from isAdBlockEnabled.
     */
    fun isAdBlockPaused(): Boolean

    fun getBlockedDomainsForApp(packageName: String): List<String>
    /**
     * The total and each per-category count are separate properties. Callers should not assume the
     * total is their sum.
     */
    fun getBlockedAdsCount(): Int
    fun getBlockedAdsOnlyCount(): Int
    fun getBlockedTrackersOnlyCount(): Int
    fun getBlockedMalwareOnlyCount(): Int
    fun getBlockedAdaptiveOnlyCount(): Int

    fun incrementBlockedAdsCount(): Int
    
    // --- Category Configurations ---
    fun isAdBlockCategoryEnabled(category: String?): Boolean
    fun setAdBlockCategoryEnabled(category: String?, enabled: Boolean)
    fun clearRecentBlockedDomains()
    fun clearAdaptiveBlockedDomains()
    fun addAdaptiveBlockedDomains(domains: Collection<String>?)
    fun getAppTrackerMetrics(packageName: String): Pair<Int, Int>
    
    fun muteAdBlockNotification(packageName: String?)
    fun unmuteAdBlockNotification(packageName: String?)
    fun getMutedAdBlockNotifications(): Set<String>
    fun isAdBlockNotificationMuted(packageName: String?): Boolean
    fun clearMutedAdBlockNotifications()
    
    // --- Active/Recent Lists ---
    fun getRecentBlockedDomains(): JSONArray
    fun getRecentBlockedDomainsJson(): String
    fun getAdaptiveBlockedDomains(): Set<String>
}
