/*
 * Picks the installed non-system apps whose current firewall mode is weaker or stronger than the
 * recommended mode. Packages in the ignored-recommendations set are skipped.
 */
package de.melsatro.sentinel.ui.screens

import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.logging.AppIntelligenceSyncManager

internal fun loadIssueApps(
    installedApps: List<AppListManager.AppEntry>,
    ruleStore: FirewallRuleStore,
    reputations: Map<String, AppIntelligenceSyncManager.AppReputation>,
): List<AppListManager.AppEntry> {
    // The ignored set is read once, before filtering, not once per app.
    val ignored = ruleStore.getIgnoredRecommendations()
    return installedApps.filter { app ->
        if (app.packageName in ignored) return@filter false
        // Apps with no reputation entry pass null on to resolveRecommendedMode.
        val reputation = reputations[app.packageName]
        val currentMode = ruleStore.getAppMode(app.packageName)
        val hasHttp = ruleStore.hasAppPlaintextHttp(app.packageName) || reputation?.plaintextHttpDetected == true
        val recommendedMode = FirewallRuleStore.resolveRecommendedMode(reputation?.recommendedMode)
        // System apps are dropped here, after the lookups above.
        if (app.isSystemApp) return@filter false
        // An app is kept when either check holds against the resolved recommendation.
        FirewallRuleStore.isUnderProtected(currentMode, recommendedMode) || FirewallRuleStore.isOverProtected(currentMode, recommendedMode)
    }
}
