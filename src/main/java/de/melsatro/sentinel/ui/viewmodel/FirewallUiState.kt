/*
 * Holds one immutable snapshot of the firewall screen: app and helper lists, reputations and modes
 * keyed by string, connection logs, search and filter indices, the app chosen for detail, and a
 * loading flag.
 */
package de.melsatro.sentinel.ui.viewmodel

import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.logging.AppIntelligenceSyncManager
import de.melsatro.sentinel.ui.screens.firewall.ConnectionLogItem

/**
 * Data class equality compares every field, so raising feedbackUpdateCounter makes a copied state
 * unequal to the previous one even when nothing else changed.
 */
data class FirewallUiState(
    val installedApps: List<AppListManager.AppEntry> = emptyList(),
    val reputations: Map<String, AppIntelligenceSyncManager.AppReputation> = emptyMap(),
    val appModes: Map<String, String> = emptyMap(),
    val issueApps: List<AppListManager.AppEntry> = emptyList(),
    val helperAppsList: List<AppListManager.AppEntry> = emptyList(),
    val connectionLogs: List<ConnectionLogItem> = emptyList(),
    
    val searchQuery: String = "",
    val appFilterIndex: Int = 0,
    val logFilterIndex: Int = 0,
    
    val selectedAppForDetail: AppListManager.AppEntry? = null,
    
    val isLoading: Boolean = false,
    val feedbackUpdateCounter: Int = 0
)
