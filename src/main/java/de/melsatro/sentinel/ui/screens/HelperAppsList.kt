/*
 * Selects the installed apps that take part in helper delegation. These are apps that have
 * delegated helpers, plus apps that any installed app names as a helper.
 */
package de.melsatro.sentinel.ui.screens

import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.data.FirewallRuleStore

internal fun loadHelperApps(
    installedApps: List<AppListManager.AppEntry>,
    ruleStore: FirewallRuleStore,
): List<AppListManager.AppEntry> {
    // Each app's helpers are looked up once. The map feeds both the helper set and the per-app
    // check below.
    val appDelegations = installedApps.associate { entry ->
        entry.packageName to ruleStore.getDelegatedHelpersForApp(entry.packageName)
    }
    // The set merges helpers shared by several apps and gives fast membership tests.
    val helperPackages = appDelegations.values.flatten().toSet()

    return installedApps.filter { entry ->
        val hasPins = appDelegations[entry.packageName]?.isNotEmpty() == true
        hasPins || entry.packageName in helperPackages
    }
}
