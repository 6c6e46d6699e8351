/*
 * Builds the status screen's risk list from installed apps. It filters out ignored apps, keeps
 * those whose firewall mode differs from the reputation's recommendation, sorts and cuts the
 * result, and maps each app to a StatusRiskAppItem. Reputations are read through a Compose State,
 * so each call uses the map's current value. Any exception gives an empty list.
 */
package de.melsatro.sentinel.ui.screens

import android.content.Context
import androidx.compose.runtime.State
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.logging.AppIntelligenceSyncManager
import de.melsatro.sentinel.ui.screens.status.StatusRiskAppItem
import java.util.Locale

/**
 * Returns at most five non-system apps whose current mode is below or above the recommended one,
 * highest risk first (RiskScoreComparator). Ignored recommendations are skipped.
 */
internal suspend fun realRiskApps(
    context: Context,
    ruleStore: FirewallRuleStore,
    reputations: State<Map<String, AppIntelligenceSyncManager.AppReputation>>,
    isAdvancedMode: Boolean
): List<StatusRiskAppItem> = try {
    // Apps without a reputation score no risk and so end up last.
    AppListManager.getInstalledApps(context, false)
        .filter { app -> !ruleStore.isRecommendationIgnored(app.packageName) }
        .filter { app ->
            val reputation = reputations.value[app.packageName]
            val currentMode = ruleStore.getAppMode(app.packageName)
            // With no reputation entry, null is passed in. The later recommended != null check
            // shows that the resolved mode can itself be null.
            val recommended = FirewallRuleStore.resolveRecommendedMode(reputation?.recommendedMode)
            // System apps are excluded, whatever their modes.
            !app.isSystemApp && (
                FirewallRuleStore.isUnderProtected(currentMode, recommended) ||
                    FirewallRuleStore.isOverProtected(currentMode, recommended)
                )
        }
        .sortedWith(RiskScoreComparator(reputations))
        .take(5)
        .map { app ->
            val repEntry = reputations.value[app.packageName]
            // Mode and recommendation are looked up again for the kept apps rather than carried
            // over from the filter step.
            val currentMode = ruleStore.getAppMode(app.packageName)
            val recommended = FirewallRuleStore.resolveRecommendedMode(repEntry?.recommendedMode)
            // isSwarmDivergent is true only when both the community's most popular mode and the
            // recommendation exist and differ ignoring case. For example, BLOCK against allow
            // gives true, while a missing popular mode gives false.
            StatusRiskAppItem(
                packageName = app.packageName,
                appName = app.appName,
                securityScore = repEntry?.securityScore,
                privacyScore = repEntry?.privacyScore,
                infoText = if (isAdvancedMode) {
                    "v${app.targetSdkVersion} • ${app.packageName}"
                } else {
                    // Advanced mode shows the target SDK and the package, for example "v34 •
                    // com.example.app". Otherwise the app name is shown a second time.
                    app.appName
                },
                recommendedMode = recommended,
                currentMode = currentMode,
                appDesc = repEntry?.appDesc,
                acceptanceRate = repEntry?.acceptanceRate,
                communityConsensus = when (repEntry?.mostPopularMode?.uppercase(Locale.ROOT)) {
                    "ALLOW" -> context.getString(R.string.btn_mode_allow)
                    "BLOCK" -> context.getString(R.string.btn_mode_block)
                    "FOREGROUND_ONLY" -> context.getString(R.string.btn_mode_foreground)
                    else -> null
                },
                isSwarmDivergent = repEntry?.mostPopularMode?.uppercase(Locale.ROOT)
                    ?.let { recommended != null && it != recommended.uppercase(Locale.ROOT) } == true
            )
        }
} catch (_: Exception) {
    // Any failure while listing, looking up or sorting yields an empty list instead of
    // propagating.
    emptyList()
}
