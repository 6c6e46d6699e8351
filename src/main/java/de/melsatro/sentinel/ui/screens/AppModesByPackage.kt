package de.melsatro.sentinel.ui.screens

import androidx.compose.runtime.State
import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.data.FirewallRuleStore

private fun appModesByPackage(
    installedApps: State<List<AppListManager.AppEntry>>,
    ruleStore: FirewallRuleStore,
): Map<String, String> {
    // Duplicate package names collapse to one key, and the last entry's mode wins.
    return installedApps.value.associate { it.packageName to ruleStore.getAppMode(it.packageName) }
}
