package de.melsatro.sentinel.data.store

import org.json.JSONArray

/**
 * Domain-specific store for Blocking/Domain Policy logic.
 */
interface AdBlockPolicyProvider {
    // --- Ad Block & Tracker Rules ---
    var isAdBlockEnabled: Boolean
    fun isAppAdBlockEnabled(packageName: String): Boolean
    fun setAppAdBlockEnabled(packageName: String, enabled: Boolean)
    fun isTrackerDomainMuted(domain: String): Boolean
    fun muteTrackerDomain(domain: String)
    fun unmuteTrackerDomain(domain: String)
    fun toggleTrackerDomainMute(domain: String): Boolean
    
    val mutedTrackerDomains: Set<String>
    val customBlockedDomains: Set<String>
    val customWhitelistedDomains: Set<String>
    
    fun addCustomBlockedDomain(rawDomain: String)
    fun removeCustomBlockedDomain(rawDomain: String)
    fun addCustomWhitelistedDomain(rawDomain: String)
    fun removeCustomWhitelistedDomain(rawDomain: String)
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

    val adBlockPausedUntilTimestamp: Long

    /**
     * The pause state and its end timestamp are exposed separately from isAdBlockEnabled.
     */
    val isAdBlockPaused: Boolean

    fun getBlockedDomainsForApp(packageName: String): List<String>
    /**
     * The total and each per-category count are separate properties. Callers should not assume the
     * total is their sum.
     */
    val blockedAdsCount: Int
    val blockedAdsOnlyCount: Int
    val blockedTrackersOnlyCount: Int
    val blockedMalwareOnlyCount: Int
    val blockedAdaptiveOnlyCount: Int

    fun incrementBlockedAdsCount(): Int
    
    // --- Category Configurations ---
    fun isAdBlockCategoryEnabled(category: String): Boolean
    fun setAdBlockCategoryEnabled(category: String, enabled: Boolean)
    fun clearRecentBlockedDomains()
    fun clearAdaptiveBlockedDomains()
    fun addAdaptiveBlockedDomains(domains: Collection<String>)
    fun getAppTrackerMetrics(packageName: String): Pair<Int, Int>
    
    fun muteAdBlockNotification(packageName: String)
    fun unmuteAdBlockNotification(packageName: String)
    val mutedAdBlockNotifications: Set<String>
    fun isAdBlockNotificationMuted(packageName: String): Boolean
    fun clearMutedAdBlockNotifications()
    
    // --- Active/Recent Lists ---
    val recentBlockedDomains: JSONArray
    val recentBlockedDomainsJson: String
    val adaptiveBlockedDomains: Set<String>
}
