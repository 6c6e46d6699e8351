/*
 * Reads the rule store's recent blocked events as JSON and parses them into log items, dropping
 * entries whose is_blocked flag is false.
 */
package de.melsatro.sentinel.ui.screens.protection

import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.ui.screens.firewall.ConnectionLogItem

internal suspend fun loadLiveLogs(ruleStore: FirewallRuleStore): List<ConnectionLogItem> {
    val rawLogs = ruleStore.getRecentBlockedEventsJson()
    return ConnectionLogItem.parseListFromJson(rawLogs, 150, filterPredicate = { it.optBoolean("is_blocked", true) })
}
