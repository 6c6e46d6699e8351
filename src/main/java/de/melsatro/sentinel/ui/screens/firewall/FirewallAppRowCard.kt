/*
 * Stacks up to four parts in a column with 6 dp gaps: the info banner, the app card, a feedback
 * label and a risk banner. Feedback is read from FirewallRuleStore and cached by remember, so a
 * caller that stores new feedback must change feedbackUpdateCounter for the label to update. Both
 * the card tap and the chevron go to onCardClick.
 */
package de.melsatro.sentinel.ui.screens.firewall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.logging.AppIntelligenceSyncManager
import de.melsatro.sentinel.ui.components.BannerType
import de.melsatro.sentinel.ui.components.SentinelInfoBanner
import de.melsatro.sentinel.ui.theme.sentinelSuccessColor
import de.melsatro.sentinel.ui.theme.sentinelWarningColor

/**
 * One row of the firewall list: the first row carries the dismissable how-to banner, then the app
 * card with its mode rail, the user's own trust feedback and a risk hint when the app speaks
 * plaintext HTTP or its reputation is not clean. feedbackUpdateCounter re-reads the feedback.
 */
@Composable
fun FirewallAppRowCard(
    app: AppListManager.AppEntry,
    mode: String,
    reputation: AppIntelligenceSyncManager.AppReputation?,
    hasPlaintextHttp: Boolean,
    onCardClick: () -> Unit,
    onModeSelected: (String) -> Unit,
    feedbackUpdateCounter: Int,
    isFirstItem: Boolean,
    isInfoDismissed: Boolean,
    onInfoDismissed: () -> Unit,
    isIgnored: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on package and counter, so the store is read again only when one of them changes, not
    // on every recomposition.
    val feedback = remember(app.packageName, feedbackUpdateCounter) {
        FirewallRuleStore(context).getAppUserFeedback(app.packageName)
    }
    val threatLevel = reputation?.threatLevel
    // Only these three threat levels count; a null reputation or any other level is risky only
    // when hasPlaintextHttp is true.
    val isRisky = hasPlaintextHttp || threatLevel == "MALICIOUS" || threatLevel == "SUSPICIOUS" || threatLevel == "RISKY"

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The dismissed flag is owned by the caller, which must set it in onInfoDismissed for the
        // banner to stay hidden.
        if (isFirstItem && !isInfoDismissed) {
            SentinelInfoBanner(
                text = stringResource(R.string.firewall_info_banner),
                bannerType = BannerType.INFO,
                onDismiss = onInfoDismissed,
            )
        }
        // No drag handle here, so the plain Modifier passed as dragModifier has no effect.
        AppCardWithModeRail(
            app = app,
            isIgnored = isIgnored,
            mode = mode,
            onClick = onCardClick,
            onRefreshRule = onCardClick,
            onModeSelected = onModeSelected,
            showDragHandle = false,
            dragModifier = Modifier,
            iconSize = 40.dp,
        )
        // Any other value, including null, shows no label.
        if (feedback == "trusted" || feedback == "suspicious") {
            Text(
                text = stringResource(if (feedback == "trusted") R.string.feedback_trusted_btn else R.string.feedback_suspicious_btn),
                modifier = Modifier.padding(horizontal = 12.dp),
                color = if (feedback == "trusted") sentinelSuccessColor() else sentinelWarningColor(),
                fontWeight = FontWeight.SemiBold,
                fontSize = 10.sp,
            )
        }
        if (isRisky) {
            // MALICIOUS gives an error banner; SUSPICIOUS, RISKY or plaintext HTTP alone give a
            // warning. No onDismiss is passed, so this banner has no dismiss callback.
            SentinelInfoBanner(
                text = stringResource(R.string.firewall_row_risk_hint),
                bannerType = if (threatLevel == "MALICIOUS") BannerType.ERROR else BannerType.WARNING,
            )
        }
    }
}
