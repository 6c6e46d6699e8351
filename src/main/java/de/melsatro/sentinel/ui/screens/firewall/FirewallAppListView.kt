/*
 * Draws the firewall's app list: a search field, a row of filter chips with counts, an optional
 * warning banner, then either an empty-state panel or a lazy list of app cards ending in a credit
 * row. Filtering happens outside this view: the caller passes the already filtered, issue and
 * helper lists, and this view only reports new queries and filter indices through its callbacks.
 * Chip counts come from appModes and installedApps. Each row's mode, plaintext flag and ignored
 * flag are read per package, and the info-banner dismissal lives in local state that is seeded
 * from and written back to ruleStore.
 */
package de.melsatro.sentinel.ui.screens.firewall

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.logging.AppIntelligenceSyncManager
import de.melsatro.sentinel.ui.components.BannerType
import de.melsatro.sentinel.ui.components.SentinelFilterChip
import de.melsatro.sentinel.ui.components.SentinelInfoBanner
import de.melsatro.sentinel.ui.theme.sentinelErrorColor
import de.melsatro.sentinel.ui.theme.sentinelSuccessColor
import de.melsatro.sentinel.ui.theme.sentinelWarningColor

/**
 * appFilterIndex is a fixed id, not a chip position: 0 all, 1 issues, 2 block, 3 foreground only,
 * 4 allow, 5 user, 6 system, 7 ignored, 8 helpers. The list shown is whatever filteredApps holds,
 * so the caller must keep it in step with the index it receives.
 */
@Composable
fun FirewallAppListView(
    installedApps: List<AppListManager.AppEntry>,
    filteredApps: List<AppListManager.AppEntry>,
    issueApps: List<AppListManager.AppEntry>,
    helperAppsList: List<AppListManager.AppEntry>,
    appModes: Map<String, String>,
    reputations: Map<String, AppIntelligenceSyncManager.AppReputation>,
    searchQuery: String,
    onSearchQueryChanged: (String) -> Unit,
    appFilterIndex: Int,
    onAppFilterIndexChanged: (Int) -> Unit,
    ignoredCount: Int,
    ruleStore: FirewallRuleStore,
    feedbackUpdateCounter: Int,
    onCardClick: (AppListManager.AppEntry) -> Unit,
    onModeSelected: (AppListManager.AppEntry, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // These counts are recomputed only when appModes changes, and they cover every entry in the
    // map, not just installedApps. For example, {a: block, b: allow, c: block} gives block 2,
    // foreground 0 and allow 1. A mode string other than these three is counted by no chip.
    val blockCount = remember(appModes) { appModes.values.count { it == "block" } }
    val foregroundCount = remember(appModes) { appModes.values.count { it == "foreground_only" } }
    val allowCount = remember(appModes) { appModes.values.count { it == "allow" } }
    // Every app is either system or user, so systemCount plus userCount always equals
    // installedApps.size, which is the All chip's count.
    val systemCount = remember(installedApps) { installedApps.count { it.isSystemApp } }
    val userCount = remember(installedApps) { installedApps.count { !it.isSystemApp } }
    // These are plain size reads with no remember, taken fresh on each recomposition.
    val issueCount = issueApps.size
    val helperCount = helperAppsList.size

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The field is controlled: it shows searchQuery and forwards each edit, so typed text only
        // appears once the caller passes the new query back in.
        OutlinedTextField(
            value = searchQuery,
            onValueChange = onSearchQueryChanged,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            placeholder = {
                Text(stringResource(R.string.search_apps), style = MaterialTheme.typography.bodyMedium)
            },
            leadingIcon = {
                Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
            },
            trailingIcon = {
                if (searchQuery.isNotEmpty()) {
                    // The clear button exists only while the query is non-empty. It sends an empty
                    // string through the same callback as typing.
                    IconButton(onClick = { onSearchQueryChanged("") }) {
                        Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp))
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
            ),
        )

        // Each chip is selected when appFilterIndex equals its fixed id, and clicking a chip
        // reports that id. The chip never changes the selection itself.
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item {
                SentinelFilterChip(
                    text = stringResource(R.string.firewall_filter_all_label),
                    selected = appFilterIndex == 0,
                    onClick = { onAppFilterIndexChanged(0) },
                    count = installedApps.size,
                )
            }
            // The Issues chip disappears when issueCount is 0. If index 1 is still selected at
            // that point, no chip shows as selected, and the list still follows filteredApps.
            if (issueCount > 0) {
                item {
                    SentinelFilterChip(
                        text = stringResource(R.string.app_intel_filter_issues_label),
                        selected = appFilterIndex == 1,
                        onClick = { onAppFilterIndexChanged(1) },
                        count = issueCount,
                        color = sentinelWarningColor(),
                    )
                }
            }
            // The three mode chips are always shown, even when their count is zero, so they stay
            // clickable.
            item {
                SentinelFilterChip(
                    text = stringResource(R.string.btn_mode_block),
                    selected = appFilterIndex == 2,
                    onClick = { onAppFilterIndexChanged(2) },
                    count = blockCount,
                    color = sentinelErrorColor(),
                )
            }
            item {
                SentinelFilterChip(
                    text = stringResource(R.string.btn_mode_foreground),
                    selected = appFilterIndex == 3,
                    onClick = { onAppFilterIndexChanged(3) },
                    count = foregroundCount,
                    color = sentinelWarningColor(),
                )
            }
            item {
                SentinelFilterChip(
                    text = stringResource(R.string.btn_mode_allow),
                    selected = appFilterIndex == 4,
                    onClick = { onAppFilterIndexChanged(4) },
                    count = allowCount,
                    color = sentinelSuccessColor(),
                )
            }
            item {
                SentinelFilterChip(
                    text = stringResource(R.string.firewall_filter_user_label),
                    selected = appFilterIndex == 5,
                    onClick = { onAppFilterIndexChanged(5) },
                    count = userCount,
                )
            }
            item {
                SentinelFilterChip(
                    text = stringResource(R.string.firewall_filter_system_label),
                    selected = appFilterIndex == 6,
                    onClick = { onAppFilterIndexChanged(6) },
                    count = systemCount,
                )
            }
            // The Helpers chip uses id 8 but is placed before Ignored (id 7). Both are hidden when
            // their counts are zero.
            if (helperCount > 0) {
                item {
                    SentinelFilterChip(
                        text = stringResource(R.string.firewall_filter_helpers_label),
                        selected = appFilterIndex == 8,
                        onClick = { onAppFilterIndexChanged(8) },
                        count = helperCount,
                    )
                }
            }
            if (ignoredCount > 0) {
                item {
                    SentinelFilterChip(
                        text = stringResource(R.string.app_intel_filter_ignored_label),
                        selected = appFilterIndex == 7,
                        onClick = { onAppFilterIndexChanged(7) },
                        count = ignoredCount,
                    )
                }
            }
        }

        Spacer(Modifier.height(4.dp))

        // System apps filter: warn about touching system components
        if (appFilterIndex == 6) {
            // The banner appears only for the system filter (id 6). Its bottom padding adds to the
            // column's 10.dp spacing.
            SentinelInfoBanner(
                text = stringResource(R.string.firewall_system_component_warning),
                bannerType = BannerType.WARNING,
                modifier = Modifier.padding(bottom = 6.dp),
            )
        }

        // The empty state covers two cases: no installed apps at all, and a search or filter that
        // matches nothing.
        if (filteredApps.isEmpty()) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Surface(
                        modifier = Modifier.size(52.dp),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)),
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                Icons.Default.Search,
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    Text(
                        stringResource(R.string.firewall_empty_filtered_apps),
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    // The hint and reset button appear only when a query or a non-All filter is
                    // active. With index 0 and an empty query, only the title is shown, because
                    // there is nothing to clear.
                    if (searchQuery.isNotEmpty() || appFilterIndex != 0) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            stringResource(R.string.firewall_no_matching_apps),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            fontSize = 11.5.sp,
                        )
                        Spacer(Modifier.height(16.dp))
                        // One click clears both the query and the filter. It reports the empty
                        // query first, then id 0.
                        OutlinedButton(
                            onClick = {
                                onSearchQueryChanged("")
                                onAppFilterIndexChanged(0)
                            },
                            shape = RoundedCornerShape(10.dp),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)),
                        ) {
                            Text(
                                stringResource(R.string.firewall_clear_filters),
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                }
            }
        } else {
            // Info banner dismissal state
            var isDismissed by remember { mutableStateOf(ruleStore.isFirewallInfoDismissed()) }

            // This branch is reached only when filteredApps is non-empty.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Rows are keyed by packageName so each row keeps its identity when the list
                // reorders. Lazy lists reject duplicate keys, so filteredApps must not contain the
                // same package twice.
                itemsIndexed(filteredApps, key = { _, app -> app.packageName }) { index, app ->
                    val reputation = reputations[app.packageName]
                    // A mode in appModes wins. Otherwise the mode is read from ruleStore for this
                    // package.
                    val mode = appModes[app.packageName] ?: ruleStore.getAppMode(app.packageName)
                    // The plaintext-HTTP flag is looked up in ruleStore each time the row is
                    // composed.
                    val hasPlaintextHttp = ruleStore.hasAppPlaintextHttp(app.packageName)
                    // Only index 0 gets true here. It is passed to the card together with the
                    // dismissal state and callback.
                    val isFirstItem = index == 0
                    // The dismissal callback sets the local flag first, so every visible row
                    // recomposes right away, and then persists the flag to ruleStore. The local
                    // flag is read from ruleStore once, when this branch first enters composition.
                    FirewallAppRowCard(
                        app = app,
                        mode = mode,
                        reputation = reputation,
                        hasPlaintextHttp = hasPlaintextHttp,
                        onCardClick = { onCardClick(app) },
                        onModeSelected = { newMode -> onModeSelected(app, newMode) },
                        feedbackUpdateCounter = feedbackUpdateCounter,
                        isFirstItem = isFirstItem,
                        isInfoDismissed = isDismissed,
                        onInfoDismissed = { isDismissed = true; ruleStore.setFirewallInfoDismissed(true) },
                        isIgnored = ruleStore.isRecommendationIgnored(app.packageName),
                    )
                }
                // The credit row is added after all app rows, and only in the non-empty branch, so
                // the empty state never shows it.
                item { FirewallPlayStoreCreditRow() }
            }
        }
    }
}
