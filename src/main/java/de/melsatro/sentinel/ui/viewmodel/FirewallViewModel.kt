/*
 * Builds the firewall screen's state from installed apps, their stored modes and cached
 * reputations, and derives which apps need attention and which take part in helper delegation.
 * Every change replaces the whole FirewallUiState through copy on one flow, so collectors see
 * either the old or the new snapshot. loadData runs once at construction and may be called again.
 * It publishes cached reputations first, then app data, and later swaps in fetched reputations.
 * setAppMode persists a mode, reloads VPN rules and bumps a counter.
 */
package de.melsatro.sentinel.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.logging.AppIntelligenceSyncManager
import de.melsatro.sentinel.ui.screens.firewall.ConnectionLogItem
import de.melsatro.sentinel.ui.screens.firewall.reloadVpnRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for the firewall screen.
 * Orchestrates data loading and business logic, providing a single source of truth for the UI.
 */
class FirewallViewModel(application: Application) : AndroidViewModel(application) {

    private val ruleStore = FirewallRuleStore(application)
    
    /**
     * Only this class writes the state; the UI reads the read-only view below.
     */
    private val _uiState = MutableStateFlow(FirewallUiState())
    val uiState: StateFlow<FirewallUiState> = _uiState.asStateFlow()

    init {
        loadData()
    }

    fun loadData() {
        viewModelScope.launch {
            // isLoading is cleared only at the final app-data update below, so the screen shows
            // loading through the whole cache and app scan.
            _uiState.value = _uiState.value.copy(isLoading = true)

            // 1. Load Reputations Cache
            val cachedReps = AppIntelligenceSyncManager.loadCachedReputations(ruleStore)
            _uiState.value = _uiState.value.copy(reputations = cachedReps)

            // 2. Load Installed Apps & their current modes
            val installedApps = withContext(Dispatchers.IO) {
                // Any failure listing apps yields an empty list. The state is still published,
                // with empty modes, issue and helper lists, instead of the coroutine failing.
                try {
                    AppListManager.getInstalledApps(getApplication(), false)
                } catch (e: Exception) { emptyList() }
            }
            
            val appModes = installedApps.associate { app ->
                app.packageName to ruleStore.getAppMode(app.packageName)
            }
            
            // 3. Calculate Recommendations & Helpers
            val ignoredRecs = ruleStore.getIgnoredRecommendations()
            
            // An app is an issue when it is not a system app, not ignored, and its current mode is
            // under or over the mode its reputation recommends.
            val recommendedApps = installedApps.filter { app ->
                if (app.packageName in ignoredRecs) return@filter false
                
                // The reputation is null when the cache has no entry for the package;
                // resolveRecommendedMode then receives null.
                val rep = cachedReps[app.packageName]
                val currentMode = ruleStore.getAppMode(app.packageName)
                val hasReportedHttp = ruleStore.hasAppPlaintextHttp(app.packageName)
                val effectiveReportedHttp = hasReportedHttp || (rep?.plaintextHttpDetected == true)
                val effectiveRecommendedMode = FirewallRuleStore.resolveRecommendedMode(rep?.recommendedMode)
                
                !app.isSystemApp && (
                    FirewallRuleStore.isUnderProtected(currentMode, effectiveRecommendedMode) ||
                    FirewallRuleStore.isOverProtected(currentMode, effectiveRecommendedMode)
                )
            }

            // An app counts as a helper case if it delegates to helpers or is named as a helper by
            // any app. For example, if A delegates to B, both A and B are listed and an unrelated
            // C is not.
            val delegatedMap = installedApps.associate { app ->
                app.packageName to ruleStore.getDelegatedHelpersForApp(app.packageName)
            }
            val allDelegatedHelpers = delegatedMap.values.flatten().toSet()
            
            val helperApps = installedApps.filter { app ->
                delegatedMap[app.packageName]?.isNotEmpty() == true || allDelegatedHelpers.contains(app.packageName)
            }

            // 4. Update state with core app data
            _uiState.value = _uiState.value.copy(
                installedApps = installedApps,
                appModes = appModes,
                issueApps = recommendedApps,
                helperAppsList = helperApps,
                isLoading = false
            )

            // 5. Trigger Async tasks (Reputations fetch and App Intel telemetry submission)
            AppIntelligenceSyncManager.fetchReputationsAsync(getApplication()) { success, reps ->
                if (success && reps != null && reps.isNotEmpty()) {
                    // Only a successful, non-empty result replaces the cached reputations, so a
                    // failed or empty fetch keeps the cache. issueApps are not recalculated here
                    // and keep the values derived from the cache until loadData runs again.
                    _uiState.value = _uiState.value.copy(reputations = reps)
                }
            }
            AppIntelligenceSyncManager.submitAppTelemetryAsync(getApplication())
        }
    }

    // UI State updates
    fun setSearchQuery(query: String) {
        // Each setter replaces a single field and keeps the rest of the current snapshot.
        _uiState.value = _uiState.value.copy(searchQuery = query)
    }

    fun setAppFilterIndex(index: Int) {
        _uiState.value = _uiState.value.copy(appFilterIndex = index)
    }

    fun setLogFilterIndex(index: Int) {
        _uiState.value = _uiState.value.copy(logFilterIndex = index)
    }

    fun setSelectedAppForDetail(app: AppListManager.AppEntry?) {
        _uiState.value = _uiState.value.copy(selectedAppForDetail = app)
    }

    fun setAppMode(context: Context, app: AppListManager.AppEntry, mode: String) {
        // Persist first so the VPN rule reload below reads the new mode.
        ruleStore.setAppMode(app.packageName, mode)
        // The entry is changed in place, so any list holding this same object shows the new mode
        // too.
        app.mode = mode
        reloadVpnRules(context)
        
        // Copied into a new map so the published state gets a new instance rather than the map the
        // previous snapshot still holds.
        val updatedModes = _uiState.value.appModes.toMutableMap()
        updatedModes[app.packageName] = mode
        // The counter rises on every call, even if the mode did not change.
        _uiState.value = _uiState.value.copy(
            appModes = updatedModes,
            feedbackUpdateCounter = _uiState.value.feedbackUpdateCounter + 1
        )
    }

    fun refreshLogs() {
        // Parsing runs off the main thread. The state is written on the main thread, like every
        // other update, so no read-copy-write of another thread is lost.
        viewModelScope.launch(Dispatchers.IO) {
            val logs = ConnectionLogItem.parseListFromJson(
                ruleStore.getRecentBlockedEventsJson()
            )
            withContext(Dispatchers.Main) { _uiState.value = _uiState.value.copy(connectionLogs = logs) }
        }
    }
}
