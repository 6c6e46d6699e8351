/*
 * Passes the already formatted mode label, colour and swarm text straight into a banner card. The
 * label fills the title string and the colour tints the banner; the card holds no state or logic
 * of its own.
 */
package de.melsatro.sentinel.ui.screens.firewall.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import de.melsatro.sentinel.R
import de.melsatro.sentinel.ui.components.SentinelBannerCard

/**
 * The recommended mode in its colour, with what the swarm of other installs chose.
 */
@Composable
fun AppDetailRecommendationCard(
    recommendedModeLabel: String,
    recommendedModeColor: Color,
    swarmInsightText: String,
) {
    SentinelBannerCard(
        icon = Icons.Outlined.Lightbulb,
        title = stringResource(R.string.app_detail_recommendation_title, recommendedModeLabel),
        body = swarmInsightText,
        color = recommendedModeColor,
    )
}
