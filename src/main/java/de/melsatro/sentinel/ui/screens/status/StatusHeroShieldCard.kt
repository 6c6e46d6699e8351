/*
 * Draws a status card for a protection toggle, whose colors, icon, texts and button all switch on
 * isActive (success palette versus error palette) and isAdvanced (alternate string resources).
 * StatusHeroShieldCard works out one accentColor and hands it to StatusMetricsRow, which shows the
 * drop count and the monitored-apps text in two equal-width chips. The card keeps no toggle state
 * of its own. Both buttons call the same onToggleProtection, so the caller must change isActive
 * for the card to change. Below the metrics sits an optional inbound radar strip, and the whole
 * card is marked as a polite live region.
 */
package de.melsatro.sentinel.ui.screens.status

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.ui.theme.SentinelTypeScale
import de.melsatro.sentinel.ui.theme.darkError
import de.melsatro.sentinel.ui.theme.darkSuccess
import de.melsatro.sentinel.ui.theme.lightError
import de.melsatro.sentinel.ui.theme.lightSuccess
import de.melsatro.sentinel.util.DateTimeHelper
import java.util.Locale

/** Hero card on Status screen — animated color bg, pulsing LED dot, radar row, action button. */
@Composable
fun StatusHeroShieldCard(
    isActive: Boolean,
    isAdvanced: Boolean,
    onToggleProtection: () -> Unit,
    modifier: Modifier = Modifier,
    remainingMillis: Long = 0,
    dropCount: Int = 0,
    monitoredAppsText: String = "",
    inboundRadar: Boolean = true,
) {
    // isDark is read once here and drives every light/dark alpha choice in this composable;
    // StatusMetricsRow reads the theme again on its own.
    val isDark = isSystemInDarkTheme()

    // Success and error colors come from the app theme's light/dark pairs; the inactive Start
    // button also uses errorColor at full opacity.
    val successColor = if (isDark) darkSuccess else lightSuccess
    val errorColor = if (isDark) darkError else lightError
    // Background tints use alpha 0.18 in dark theme and 0.12 in light theme.
    val successBgLow = successColor.copy(alpha = if (isDark) 0.18f else 0.12f)
    val errorBgLow = errorColor.copy(alpha = if (isDark) 0.18f else 0.12f)

    val targetBgColor = if (isActive) successBgLow else errorBgLow
    // When isActive flips, the background moves from the old target to the new one over 300 ms; on
    // first composition it starts at the target with no animation.
    val animatedBgColor by animateColorAsState(targetValue = targetBgColor, animationSpec = tween(300), label = "CardBgColor")

    // accentColor tints the icon, title, LED dot, border, metric chips and the radar strip when
    // radar is on.
    val accentColor = if (isActive) successColor else errorColor
    val accentLowColor = accentColor.copy(alpha = 0.18f)

    // VerifiedUser while active, Security while inactive.
    val shieldIcon = if (isActive) Icons.Outlined.VerifiedUser else Icons.Outlined.Security

    // Pulsing LED dot shown next to the title while active
    val infiniteTransition = rememberInfiniteTransition(label = "LedDotTransition")
    // Alpha runs 0.4 to 1.0 and back, each leg 1200 ms linear, so one full pulse takes 2400 ms;
    // the transition is always created, but its value is only drawn when isActive shows the dot.
    val ledAlpha by infiniteTransition.animateFloat(
        0.4f, 1.0f, animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Reverse), label = "LedAlpha",
    )

    // Cache duration formatting so it doesn't recompute on every recomposition
    val durationText = remember(remainingMillis) {
        // Keyed on remainingMillis, so formatting reruns only when the value changes; the result
        // is only shown in the paused-countdown description.
        DateTimeHelper.formatDurationMinutesSeconds(remainingMillis)
    }

    // Card border uses the accent at alpha 0.35 in dark theme and 0.28 in light theme.
    val borderStroke = BorderStroke(
        width = 1.dp,
        color = accentColor.copy(alpha = if (isDark) 0.35f else 0.28f),
    )

    // A polite live region lets accessibility services announce changes to the card's content
    // without interrupting speech in progress.
    Surface(
        modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite },
        shape = RoundedCornerShape(20.dp),
        color = animatedBgColor,
        border = borderStroke,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {

            // Title row
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A 36 dp rounded tile in the low-alpha accent holds the 20 dp state icon centered
                // inside it.
                Surface(
                    modifier = Modifier.size(36.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = accentLowColor,
                ) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // This is the only icon in the card with a content description, so screen
                        // readers hear the state; the other icons pass null and rely on the text
                        // beside them.
                        Icon(
                            imageVector = shieldIcon,
                            contentDescription = if (isActive) stringResource(R.string.status_hero_cd_active) else stringResource(R.string.status_hero_cd_inactive),
                            modifier = Modifier.size(20.dp),
                            tint = accentColor,
                        )
                    }
                }

                Spacer(Modifier.width(10.dp))

                // weight(1f) gives the title row all width left after the 36 dp tile and the 10 dp
                // spacer.
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // The combined cases come first; if the plain isActive branch came before
                    // isActive && isAdvanced, the advanced active title could never be chosen.
                    val titleText = when {
                        isActive && isAdvanced -> stringResource(R.string.status_hero_title_active_adv)
                        isActive -> stringResource(R.string.status_hero_title_active)
                        isAdvanced -> stringResource(R.string.status_hero_title_inactive_adv)
                        else -> stringResource(R.string.status_hero_title_inactive)
                    }
                    if (isActive) {
                        // An 8 dp circle whose alpha follows ledAlpha; for example, 600 ms into a
                        // rising leg the alpha is 0.4 + 0.6 × 0.5 = 0.7.
                        Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(accentColor.copy(alpha = ledAlpha)))
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(
                        text = titleText,
                        color = accentColor,
                        fontSize = SentinelTypeScale.bodyMajor,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }

            Spacer(Modifier.height(10.dp))

            // Description
            val descriptionText = when {
                // The countdown case is checked first and ignores isAdvanced. For example, paused
                // with remainingMillis = 90000 shows status_paused_countdown filled with
                // durationText. At 0 or below, the plain inactive texts apply, and an active card
                // never reaches this branch.
                !isActive && remainingMillis > 0 -> stringResource(R.string.status_paused_countdown, durationText)
                isActive && isAdvanced -> stringResource(R.string.status_hero_desc_active_adv)
                isActive -> stringResource(R.string.status_hero_desc_active)
                isAdvanced -> stringResource(R.string.status_hero_desc_inactive_adv)
                else -> stringResource(R.string.status_hero_desc_inactive)
            }
            Text(
                text = descriptionText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = SentinelTypeScale.bodyMedium,
                style = MaterialTheme.typography.bodyMedium,
            )

            Spacer(Modifier.height(12.dp))

            // Metrics are always shown and share the accent color, so they turn green or red with
            // the card.
            StatusMetricsRow(
                isAdvanced = isAdvanced,
                dropCount = dropCount,
                monitoredAppsText = monitoredAppsText,
                accentColor = accentColor,
                modifier = Modifier.fillMaxWidth(),
            )

            // The radar strip is hidden only when both isAdvanced and inboundRadar are false. In
            // advanced mode it also appears while radar is off, drawn in muted onSurfaceVariant
            // and surfaceVariant tones.
            if (isAdvanced || inboundRadar) {
                val radarColor = if (inboundRadar) accentColor else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                val radarBgColor = if (inboundRadar) accentLowColor else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
                // The inactive label can only be reached in advanced mode, because outside it the
                // enclosing if already requires inboundRadar.
                val radarLabel = when {
                    inboundRadar && isAdvanced -> stringResource(R.string.status_inbound_radar_active_advanced)
                    inboundRadar -> stringResource(R.string.status_inbound_radar_active)
                    else -> stringResource(R.string.status_inbound_radar_inactive)
                }

                // The spacer sits inside the if, so no gap is left above the button when the strip
                // is hidden.
                Spacer(Modifier.height(10.dp))
                // The strip border alpha is 0.3 in dark theme and 0.22 in light theme, applied to
                // whichever radarColor was chosen.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = radarBgColor,
                    border = BorderStroke(1.dp, radarColor.copy(alpha = if (isDark) 0.3f else 0.22f)),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Shield,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = radarColor,
                        )
                        Spacer(Modifier.width(7.dp))
                        Text(
                            text = radarLabel,
                            color = radarColor,
                            fontSize = SentinelTypeScale.labelCaption,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // Active shows a tinted, outlined Pause button in the success color. Inactive shows a
            // solid error-colored Start button with white content. Both call onToggleProtection.
            if (isActive) {
                // heightIn(min = 44.dp) keeps the button at least 44 dp tall while letting it grow
                // with larger text.
                Button(
                    onClick = onToggleProtection,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = successColor.copy(alpha = if (isDark) 0.25f else 0.18f),
                        contentColor = successColor,
                    ),
                    border = BorderStroke(1.5.dp, successColor.copy(alpha = 0.5f)),
                ) {
                    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.Pause, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        // Color.Unspecified makes the text fall back to the content color that
                        // Button provides, here successColor, so icon and label match.
                        Text(
                            text = if (isAdvanced) stringResource(R.string.status_btn_pause_adv) else stringResource(R.string.status_btn_pause),
                            color = Color.Unspecified,
                            fontSize = SentinelTypeScale.bodyMajor,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            } else {
                Button(
                    onClick = onToggleProtection,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = errorColor,
                        contentColor = Color.White,
                    ),
                ) {
                    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        // Here the unspecified color resolves to the button's white contentColor.
                        Text(
                            text = if (isAdvanced) stringResource(R.string.status_btn_start_adv) else stringResource(R.string.status_btn_start),
                            color = Color.Unspecified,
                            fontSize = SentinelTypeScale.bodyMajor,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Two equal-weight chips of at least 34 dp; each text is single-line and ellipsized, so long
 * counts or app text get cut off instead of wrapping and making the chips uneven.
 */
@Composable
fun StatusMetricsRow(
    isAdvanced: Boolean,
    dropCount: Int,
    monitoredAppsText: String,
    accentColor: Color,
    modifier: Modifier = Modifier,
) {
    // The chip fill uses the accent at alpha 0.22 in dark theme and 0.15 in light theme; the
    // border uses a fixed 0.3.
    val bgColor = accentColor.copy(alpha = if (isSystemInDarkTheme()) 0.22f else 0.15f)
    val borderStroke = BorderStroke(1.dp, accentColor.copy(alpha = 0.3f))

    // Top alignment keeps both chips level at the top if one is taller.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Surface(
            modifier = Modifier.weight(1f).heightIn(min = 34.dp),
            shape = RoundedCornerShape(10.dp),
            color = bgColor,
            border = borderStroke,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Block, contentDescription = null, modifier = Modifier.size(14.dp), tint = accentColor)
                Spacer(Modifier.width(5.dp))
                // Positive counts use the default locale's grouping separator, e.g. 12345 becomes
                // "12,345" in an English locale and "12.345" in a German one; zero and negative
                // counts both show "0".
                val formattedDrops = if (dropCount > 0) String.format(Locale.getDefault(), "%,d", dropCount) else "0"
                // Advanced mode uses the drops wording and otherwise the blocked wording; both
                // format strings receive the same formattedDrops argument.
                val statLabel = if (isAdvanced) stringResource(R.string.status_stat_drops, formattedDrops) else stringResource(R.string.status_stat_blocked, formattedDrops)
                Text(
                    text = statLabel,
                    color = accentColor,
                    fontSize = SentinelTypeScale.labelCaption,
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        Surface(
            modifier = Modifier.weight(1f).heightIn(min = 34.dp),
            shape = RoundedCornerShape(10.dp),
            color = bgColor,
            border = borderStroke,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Apps, contentDescription = null, modifier = Modifier.size(14.dp), tint = accentColor)
                Spacer(Modifier.width(5.dp))
                // monitoredAppsText is shown exactly as given; with the empty default, the chip
                // shows only the Apps icon.
                Text(
                    text = monitoredAppsText,
                    color = accentColor,
                    fontSize = SentinelTypeScale.labelCaption,
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
