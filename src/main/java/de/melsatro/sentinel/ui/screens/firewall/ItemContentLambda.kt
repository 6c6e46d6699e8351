package de.melsatro.sentinel.ui.screens.firewall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.logging.AppIntelligenceSyncManager

class ItemContentLambda(
    val items: List<AppListManager.AppEntry>,
    val reputations: Map<String, AppIntelligenceSyncManager.AppReputation>,
    val appModes: Map<String, String>,
    val ruleStore: FirewallRuleStore,
    val onCardClick: (AppListManager.AppEntry) -> Unit,
    val onModeSelected: (AppListManager.AppEntry, String) -> Unit,
    val feedbackUpdateCounter: Int,
    val isFirewallInfoDismissedState: MutableState<Boolean>,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val app = items[index]
        val reputation = reputations[app.packageName]
        // An entry in appModes overrides the stored mode; the rule store is consulted only when
        // the package is absent.
        val mode = appModes[app.packageName] ?: ruleStore.getAppMode(app.packageName)
        val hasPlaintextHttp = ruleStore.hasAppPlaintextHttp(app.packageName)
        val isFirstItem = index == 0
        // Reading the state value here makes every row recompose once the info is dismissed.
        val isInfoDismissed = isFirewallInfoDismissedState.value
        // Dismissal sets the in-memory state first, then persists it, so the shown state never
        // waits on the store.
        FirewallAppRowCard(
            app = app,
            mode = mode,
            reputation = reputation,
            hasPlaintextHttp = hasPlaintextHttp,
            onCardClick = { onCardClick(app) },
            onModeSelected = { newMode -> onModeSelected(app, newMode) },
            feedbackUpdateCounter = feedbackUpdateCounter,
            isFirstItem = isFirstItem,
            isInfoDismissed = isInfoDismissed,
            onInfoDismissed = { isFirewallInfoDismissedState.value = true; ruleStore.setFirewallInfoDismissed(true) }
        )
    }
}
