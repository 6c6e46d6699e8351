/*
 * Shows a modal bottom sheet with one app's firewall details, reading that app's saved settings
 * from FirewallRuleStore and writing the user's changes back to it. Reputation data (threat level,
 * recommended mode, swarm figures) is turned into colors and text, then handed to the detail cards
 * along with local state. Per-app state is keyed on the package name, so it is read again when the
 * sheet shows a different app. Each callback first updates local Compose state, then saves to the
 * store; changes that affect rules also reload the VPN rules and clear the app list cache before
 * calling onUpdated.
 */
package de.melsatro.sentinel.ui.screens.firewall

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.logging.AppIntelligenceSyncManager
import de.melsatro.sentinel.ui.DialogManager
import de.melsatro.sentinel.ui.components.rememberHasUsageStatsPermission
import de.melsatro.sentinel.ui.screens.firewall.detail.AppDetailHeader
import de.melsatro.sentinel.ui.screens.firewall.detail.AppDetailNetworkFootprintCard
import de.melsatro.sentinel.ui.screens.firewall.detail.AppDetailProtectionCard
import de.melsatro.sentinel.ui.screens.firewall.detail.AppDetailRecommendationCard
import de.melsatro.sentinel.ui.screens.firewall.detail.AppDetailSpecialStateBanner
import de.melsatro.sentinel.ui.screens.firewall.detail.AppDetailUserFeedbackCard
import de.melsatro.sentinel.ui.theme.darkError
import de.melsatro.sentinel.ui.theme.darkSuccess
import de.melsatro.sentinel.ui.theme.darkWarning
import de.melsatro.sentinel.ui.theme.lightError
import de.melsatro.sentinel.ui.theme.lightSuccess
import de.melsatro.sentinel.ui.theme.lightWarning

/**
 * Bottom sheet showing the details of a single app together with its
 * header, recommendation, protection controls or special state, user feedback
 * and, in advanced mode, its network footprint.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppDetailBottomSheet(
    app: AppListManager.AppEntry,
    reputation: AppIntelligenceSyncManager.AppReputation?,
    isRisky: Boolean,
    onDismiss: () -> Unit,
    onUpdated: () -> Unit = {},
    onSelected: (String) -> Unit = {}
) {
    val isDark = isSystemInDarkTheme()
    // If there is no reputation or no threat level, the value is "RISKY" when isRisky is true and
    // "CLEAN" otherwise.
    val threatLevel = reputation?.threatLevel ?: if (isRisky) "RISKY" else "CLEAN"
    val statusColor = when {
        // Branch order matters: isRisky picks the error color before the warning check runs. For
        // example, a "SUSPICIOUS" reputation with isRisky true still shows the error color.
        threatLevel == "MALICIOUS" || isRisky -> if (isDark) darkError else lightError
        threatLevel == "SUSPICIOUS" || threatLevel == "RISKY" -> if (isDark) darkWarning else lightWarning
        else -> if (isDark) darkSuccess else lightSuccess
    }

    // skipPartiallyExpanded opens the sheet fully expanded instead of stopping at a half-height
    // state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scrollState = rememberScrollState()
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // The store is recreated only when the context changes, not on every recomposition.
    val ruleStore = remember(context) { FirewallRuleStore(context) }
    val hasUsageStatsPermission = rememberHasUsageStatsPermission()
    // This is not wrapped in remember, so it is read from the store again on every recomposition.
    val advancedMode = ruleStore.isAdvancedModeEnabled()

    val delegatedHelpers = remember(app.packageName) {
        ruleStore.getDelegatedHelpersForApp(app.packageName)
    }

    // Parses the stored JSON array into (domain, count, lastSeen) triples. Cached per package, so
    // destinations recorded while the sheet is open do not appear until another package is shown.
    val recentDestinations = remember(app.packageName) {
        val recentDestinationsRaw = ruleStore.getAppRecentDestinations(app.packageName)
        val list = mutableListOf<Triple<String, Int, Long>>()
        for (i in 0 until recentDestinationsRaw.length()) {
            // Entries that are not JSON objects are skipped instead of failing the whole list. A
            // missing count becomes 1 and a missing last_seen becomes 0.
            val obj = recentDestinationsRaw.optJSONObject(i) ?: continue
            list.add(
                Triple(
                    obj.optString("domain"),
                    obj.optInt("count", 1),
                    obj.optLong("last_seen", 0L)
                )
            )
        }
        list
    }

    // Seeded from the store and keyed on the package, so switching apps reloads the mode instead
    // of keeping the previous app's choice.
    var currentMode by remember(app.packageName) { mutableStateOf(ruleStore.getAppMode(app.packageName)) }
    val rawRecommendedMode = reputation?.recommendedMode
    // Computed again only when the raw reputation value changes. A null result hides the
    // recommendation card further down.
    val recommendedMode = remember(rawRecommendedMode) {
        FirewallRuleStore.resolveRecommendedMode(rawRecommendedMode)
    }
    // The value is lowercased before matching, so casing does not matter. Any other value gives an
    // empty label.
    val recommendedModeLabel = when (recommendedMode?.lowercase()) {
        "block" -> context.getString(R.string.btn_mode_block)
        "allow" -> context.getString(R.string.btn_mode_allow)
        "foreground_only" -> context.getString(R.string.btn_mode_foreground)
        else -> ""
    }
    // Unknown or null modes use the success color, like "allow".
    val recommendedModeColor = when (recommendedMode?.lowercase()) {
        "block" -> if (isDark) darkError else lightError
        "allow" -> if (isDark) darkSuccess else lightSuccess
        "foreground_only" -> if (isDark) darkWarning else lightWarning
        else -> if (isDark) darkSuccess else lightSuccess
    }

    val mostPopularModeRaw = reputation?.mostPopularMode
    // Matched in uppercase. Unknown values become null, which moves the swarm text to one of its
    // fallback wordings.
    val mostPopularModeLabel = when (mostPopularModeRaw?.uppercase()) {
        "BLOCK" -> context.getString(R.string.btn_mode_block)
        "ALLOW" -> context.getString(R.string.btn_mode_allow)
        "FOREGROUND_ONLY" -> context.getString(R.string.btn_mode_foreground)
        else -> null
    }

    val acceptancePct = reputation?.acceptanceRate
    // Chooses one of four texts depending on which swarm figures exist. An acceptance rate of zero
    // or less counts as missing. Example: label Block with a rate of 72.9 gives "72%", because
    // toInt truncates instead of rounding.
    val swarmInsightText = if (mostPopularModeLabel != null && acceptancePct != null && acceptancePct > 0.0) {
        "Schwarm: ${acceptancePct.toInt()}% der Sentinel-Nodes wählen $mostPopularModeLabel"
    } else if (mostPopularModeLabel != null) {
        "Schwarm: Meistgenutzter Modus im Netzwerk ist $mostPopularModeLabel"
    } else if (acceptancePct != null && acceptancePct > 0.0) {
        "Schwarm: ${acceptancePct.toInt()}% Akzeptanzrate im Sentinel-Netzwerk"
    } else {
        "Schwarm: Standard-Sicherheitsprofil aktiv"
    }

    // Whether the package is a WebAPK decides below between the protection controls and the
    // special-state banner.
    val webApkInfo = remember(app.packageName) { AppListManager.getWebApkInfo(context, app.packageName) }
    var adBlockEnabled by remember(app.packageName) { mutableStateOf(ruleStore.isAppAdBlockEnabled(app.packageName)) }
    var notificationMode by remember(app.packageName) { mutableStateOf(ruleStore.getAppNotificationMode(app.packageName)) }
    var adBlockMuted by remember(app.packageName) { mutableStateOf(ruleStore.isAdBlockNotificationMuted(app.packageName)) }
    // Keyed on adBlockMuted as well, so toggling the mute reads the blocked-domain list from the
    // store again.
    val blockedDomains = remember(app.packageName, adBlockMuted) { ruleStore.getBlockedDomainsForApp(app.packageName) }

    var userFeedback by remember(app.packageName) { mutableStateOf(ruleStore.getAppUserFeedback(app.packageName)) }
    var isIgnored by remember(app.packageName) { mutableStateOf(ruleStore.isRecommendationIgnored(app.packageName)) }

    // Not keyed on the package, so the expanded state stays as it was if the sheet switches to
    // another app.
    var domainsExpanded by remember { mutableStateOf(false) }

    // Only the top corners are rounded, because the sheet sits on the bottom edge.
    val sheetContainerShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = sheetContainerShape,
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Uses the reputation description if there is one, otherwise the description from the
            // app entry.
            AppDetailHeader(
                entry = app,
                securityScore = reputation?.securityScore,
                privacyScore = reputation?.privacyScore,
                statusColor = statusColor,
                advancedMode = advancedMode,
                appDesc = reputation?.appDesc ?: app.appDesc,
                onDismiss = onDismiss
            )

            // The recommendation card appears only when a recommended mode was resolved. Labels
            // and colors for unknown modes never reach it.
            if (recommendedMode != null) {
                AppDetailRecommendationCard(
                    recommendedModeLabel = recommendedModeLabel,
                    recommendedModeColor = recommendedModeColor,
                    swarmInsightText = swarmInsightText
                )
            }

            // Protection controls appear only for apps with internet access that are not WebAPKs.
            // Every other case gets the banner instead.
            if (!webApkInfo.isWebApk && app.hasInternet) {
                // A mode change also writes to app.mode on the entry that was passed in, reloads
                // the VPN rules and clears the app list cache. The ad-block toggle reloads the
                // rules but keeps the cache. Changes to notification mode, ad-block mute and
                // tracker mute are only saved before onUpdated runs.
                AppDetailProtectionCard(
                    currentMode = currentMode,
                    hasUsageStatsPermission = hasUsageStatsPermission,
                    advancedMode = advancedMode,
                    adBlockEnabled = adBlockEnabled,
                    notificationMode = notificationMode,
                    adBlockMuted = adBlockMuted,
                    blockedDomains = blockedDomains,
                    onModeChanged = { newMode ->
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        currentMode = newMode
                        ruleStore.setAppMode(app.packageName, newMode)
                        app.mode = newMode
                        reloadVpnRules(context)
                        AppListManager.invalidateCache()
                        onUpdated()
                    },
                    onOpenUsageSettings = {
                        DialogManager.checkAndPromptUsageStatsPermission(context)
                    },
                    onAdBlockToggled = { enabled ->
                        adBlockEnabled = enabled
                        ruleStore.setAppAdBlockEnabled(app.packageName, enabled)
                        reloadVpnRules(context)
                        onUpdated()
                    },
                    onNotificationModeChanged = { newNotifyMode ->
                        notificationMode = newNotifyMode
                        ruleStore.setAppNotificationMode(app.packageName, newNotifyMode)
                        onUpdated()
                    },
                    onAdBlockMutedToggled = { muted ->
                        adBlockMuted = muted
                        if (muted) ruleStore.muteAdBlockNotification(app.packageName) else ruleStore.unmuteAdBlockNotification(app.packageName)
                        onUpdated()
                    },
                    isTrackerMuted = { domain -> ruleStore.isTrackerDomainMuted(domain) },
                    onToggleTrackerMuted = { domain -> ruleStore.toggleTrackerDomainMute(domain).also { onUpdated() } }
                )
            } else {
                // The banner receives the internet flag so it can tell a WebAPK apart from an app
                // without internet access.
                AppDetailSpecialStateBanner(
                    webApkInfo = webApkInfo,
                    hasInternet = app.hasInternet,
                    advancedMode = advancedMode
                )
            }

            // Saving feedback clears the app list cache and shows a short confirmation toast.
            // Toggling ignore only saves the flag and notifies the caller.
            AppDetailUserFeedbackCard(
                userFeedback = userFeedback,
                ignored = isIgnored,
                onFeedbackSelected = { feedback ->
                    userFeedback = feedback
                    ruleStore.setAppUserFeedback(app.packageName, feedback)
                    AppListManager.invalidateCache()
                    onUpdated()
                    android.widget.Toast.makeText(
                        context,
                        context.getString(R.string.feedback_saved_toast),
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                },
                onToggleIgnore = { ignored ->
                    isIgnored = ignored
                    if (ignored) ruleStore.ignoreRecommendation(app.packageName) else ruleStore.unignoreRecommendation(app.packageName)
                    onUpdated()
                }
            )

            if (advancedMode) {
                // Helper mode changes are saved under the helper's own package, followed by a
                // cache clear and a VPN rule reload. Shown helper modes come from the getAppMode
                // lambda, which reads the store at call time. Selecting a helper passes its
                // package to onSelected.
                AppDetailNetworkFootprintCard(
                    delegatedHelpers = delegatedHelpers,
                    recentDestinations = recentDestinations,
                    hasUsageStatsPermission = hasUsageStatsPermission,
                    domainsExpanded = domainsExpanded,
                    onDomainsExpandedChanged = { domainsExpanded = !domainsExpanded },
                    getAppMode = { pkg -> ruleStore.getAppMode(pkg) },
                    onChangeHelperMode = { helperPkg, nextMode ->
                        ruleStore.setAppMode(helperPkg, nextMode)
                        AppListManager.invalidateCache()
                        reloadVpnRules(context)
                        onUpdated()
                    },
                    onHelperSelected = onSelected,
                    onOpenUsageSettings = {
                        DialogManager.checkAndPromptUsageStatsPermission(context)
                    }
                )
            }

            // Adds space below the last card so it does not touch the bottom of the scrolling
            // area.
            Spacer(Modifier.height(8.dp))
        }
    }
}
