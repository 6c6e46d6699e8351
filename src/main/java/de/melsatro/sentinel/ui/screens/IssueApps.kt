package de.melsatro.sentinel.ui.screens

import androidx.compose.runtime.State
import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.logging.AppIntelligenceSyncManager

private fun issueApps(
    ruleStore: FirewallRuleStore,
    installedApps: State<List<AppListManager.AppEntry>>,
    reputations: State<Map<String, AppIntelligenceSyncManager.AppReputation>>,
): List<AppListManager.AppEntry> {
    val ignored = ruleStore.getIgnoredRecommendations()
    return installedApps.value.filter { app ->
        if (app.packageName in ignored) return@filter false
        val reputation = reputations.value[app.packageName]
        val currentMode = ruleStore.getAppMode(app.packageName)
        val hasHttp = ruleStore.hasAppPlaintextHttp(app.packageName) || reputation?.plaintextHttpDetected == true
        // With no reputation for the app, the resolver gets null.
        val recommendedMode = FirewallRuleStore.resolveRecommendedMode(reputation?.recommendedMode)
        // System apps are never reported.
        if (app.isSystemApp) return@filter false
        // An app counts as an issue if its mode is below or above the recommended one.
        FirewallRuleStore.isUnderProtected(currentMode, recommendedMode) || FirewallRuleStore.isOverProtected(currentMode, recommendedMode)
    }
}
