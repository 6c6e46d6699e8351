/*
 * Builds the status tab as one lazy list from a rule store, the VPN service's running flag, cached
 * and synced reputation data and the installed-app list. Cheap values are cached with remember,
 * keyed on a resume counter and the shared update trigger, so they are read again only on resume
 * or when the trigger changes. The risk list and the monitored-app count are computed on the IO
 * dispatcher through produceState. Each risk row gets a feedback counter that it can bump to force
 * the risk list to be rebuilt.
 */
package de.melsatro.sentinel.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.logging.AppIntelligenceSyncManager
import de.melsatro.sentinel.ui.MainActivity
import de.melsatro.sentinel.ui.screens.status.StatusHeroShieldCard
import de.melsatro.sentinel.ui.screens.status.StatusRiskAppItem
import de.melsatro.sentinel.vpn.SentinelVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Status tab: the shield card with its counters, then the installed apps whose mode differs from
 * the recommended one. The shield state is re-read on resume and whenever
 * MainActivity.liveLogUpdateTrigger changes.
 */
@Composable
fun StatusScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val store = remember(context) { FirewallRuleStore(context) }
    // This value is read on every recomposition rather than remembered, and it is also a key of
    // the risk-list producer, so a change rebuilds that list.
    val isAdvanced = store.isAdvancedModeEnabled()

    val lifecycleOwner = LocalLifecycleOwner.current
    // The counter is only used as a key. Each ON_RESUME event raises it, which makes the two
    // remembered values below read again.
    var resumeCount by remember { mutableIntStateOf(0) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeCount++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Reading intValue during composition subscribes this function to the trigger, so any write to
    // it recomposes the screen and changes the remember keys.
    val trigger = MainActivity.liveLogUpdateTrigger.intValue
    // With both keys, a trigger change from 3 to 4 or a new resume re-reads the value, while a
    // recomposition for any other reason keeps the cached one.
    val isActive = remember(trigger, resumeCount) { SentinelVpnService.isRunning() }
    val dropCount = remember(trigger, resumeCount) { store.getBlockedAdsCount() }

    val reputations = AppIntelligenceSyncManager.getReputationsFlow().collectAsState()
    // Keyed on Unit, this runs once each time the screen enters composition: the cached
    // reputations are loaded first, then a sync check is made.
    LaunchedEffect(Unit) {
        AppIntelligenceSyncManager.loadCachedReputations(store)
        AppIntelligenceSyncManager.checkAndSyncIfNeeded(context)
    }
    // Every row receives this state, and a change to its value re-keys the producer below.
    val feedbackCounter = remember { mutableStateOf(0) }
    // The list starts empty and stays empty until the first IO pass returns. A change in any key
    // cancels the running pass and starts a new one.
    val riskApps by produceState(emptyList<StatusRiskAppItem>(), feedbackCounter.value, reputations.value, isAdvanced) {
        value = withContext(Dispatchers.IO) { realRiskApps(context, store, reputations, isAdvanced) }
    }
    // This runs again only when the trigger changes, not on resume, and the card shows 0 until the
    // first count arrives.
    val monitoredApps by produceState(0, trigger) {
        value = withContext(Dispatchers.IO) {
            AppListManager.getInstalledApps(context, false).count { !it.isSystemApp }
        }
    }

    LazyColumn(modifier = modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item(content = statusSpacer)
        item {
            // MainActivity.instance may be null, and then the toggle does nothing. The isActive
            // value used is the one captured at the last composition.
            StatusHeroShieldCard(
                isActive = isActive,
                isAdvanced = isAdvanced,
                onToggleProtection = {
                    val activity = MainActivity.instance
                    if (isActive) activity?.stopVpnService() else activity?.requestVpnPermission()
                },
                modifier = Modifier.fillMaxWidth(),
                dropCount = dropCount,
                monitoredAppsText = stringResource(R.string.status_monitored_apps, monitoredApps),
                inboundRadar = store.isInboundThreatNotificationsEnabled(),
            )
        }
        item(content = statusSpacer)
        items(riskApps.size) { index ->
            StatusRiskAppItemContent(riskApps, index, isAdvanced, store, context, feedbackCounter)
        }
        item(content = statusSpacer)
    }
}

@Preview(showBackground = true)
@Composable
fun StatusScreenPreview() {
    statusHeroSurface()
}
