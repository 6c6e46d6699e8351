package de.melsatro.sentinel.ui.screens

import androidx.compose.runtime.State
import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.data.FirewallRuleStore

private fun helperAppsList(
    installedApps: State<List<AppListManager.AppEntry>>,
    ruleStore: FirewallRuleStore,
): List<AppListManager.AppEntry> {
    val appDelegations = installedApps.value.associate { entry ->
        entry.packageName to ruleStore.getDelegatedHelpersForApp(entry.packageName)
    }
    // Every package that any installed app delegates to, with duplicates removed.
    val helperPackages = appDelegations.values.flatten().toSet()

    // Keeps apps that delegate to helpers or are helpers; apps with neither are dropped.
    return installedApps.value.filter { entry ->
        val hasPins = appDelegations[entry.packageName]?.isNotEmpty() == true
        hasPins || entry.packageName in helperPackages
    }
}
