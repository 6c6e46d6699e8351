/*
 * Maps each installed app's package name to the firewall mode the rule store holds for it.
 */
package de.melsatro.sentinel.ui.screens

import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.data.FirewallRuleStore

internal fun loadAppModes(
    installedApps: List<AppListManager.AppEntry>,
    ruleStore: FirewallRuleStore,
): Map<String, String> {
    // If two entries share a package name, the later entry wins.
    return installedApps.associate { it.packageName to ruleStore.getAppMode(it.packageName) }
}
