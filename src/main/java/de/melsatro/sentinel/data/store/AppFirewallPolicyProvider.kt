package de.melsatro.sentinel.data.store

/**
 * Per-package firewall policy. Packages, modes and helpers are all plain strings, and no allowed
 * mode values are declared here.
 */
interface AppFirewallPolicyProvider {
    fun isPackageBlocked(packageName: String?): Boolean
    fun setPackageBlocked(packageName: String?, isBlocked: Boolean)
    fun getDelegatedHelpersForApp(packageName: String?): Set<String>
    fun recordRecommendationApplied(packageName: String?, targetMode: String?)
    fun getPendingApplyCount(packageName: String?): Int
    fun getPendingDismissCount(packageName: String?): Int
    fun ignoreRecommendation(packageName: String?)
    fun unignoreRecommendation(packageName: String?)
    fun isRecommendationIgnored(packageName: String?): Boolean
    fun getIgnoredRecommendations(): Set<String>
    fun clearIgnoredRecommendations()
    fun clearPendingRecommendationInteractions(packageName: String?)

    fun getAppMode(packageName: String?): String
    fun getDefaultAppMode(): String
    fun setDefaultAppMode(mode: String)
    fun setAppMode(packageName: String?, mode: String?)
    /**
     * Sets several package modes in a single call instead of one setAppMode call per package.
     */
    fun setAppModesBatch(appModes: Map<String, String>)
    fun hasUserConfiguredApp(packageName: String?): Boolean
    fun clearAllRules()
    /**
     * The overload without hasUsageStats leaves that choice to the implementation.
     */
    fun resolveActiveSinkPackages(activeForegroundPackage: String?): Set<String>
    fun resolveActiveSinkPackages(activeForegroundPackage: String?, hasUsageStats: Boolean): Set<String>
    /**
     * The set overload accepts a null set and null elements, so a caller with no foreground
     * information can still resolve.
     */
    fun resolveActiveSinkPackages(activeForegroundPackages: Set<String?>?, hasUsageStats: Boolean): Set<String>
    fun resolveAllowedPackages(activeForegroundPackage: String?): Set<String>
    fun resolveAllowedPackages(activeForegroundPackage: String?, hasUsageStats: Boolean): Set<String>
    /**
     * Mirrors the three resolveActiveSinkPackages overloads with the same parameter shapes.
     */
    fun resolveAllowedPackages(activeForegroundPackages: Set<String?>?, hasUsageStats: Boolean): Set<String>
    fun recordDelegatedHelper(requestingPackage: String?, helperPackage: String?)
    fun invalidateHelperCache()
    fun clearHelperCache()
    fun recordDelegationEvent(requestingPackage: String?, helperPackage: String?, destination: String?, isBlocked: Boolean)
    fun getDelegationEventsJson(): String
    fun clearDelegationEvents()
    fun isGenuineHelperPackage(helperPackage: String?): Boolean
}
