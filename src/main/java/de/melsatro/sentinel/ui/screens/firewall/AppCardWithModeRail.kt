/*
 * Draws one app as a clickable card: a header row with an optional drag handle, the app icon, a
 * name and package column and a trailing chevron button, and below it a rail of three equal-width
 * mode chips. The mode arrives as a plain string and is compared with "block", "foreground_only"
 * and "allow", so any other value leaves no chip selected. The whole card and the chevron report
 * through separate callbacks, onClick and onRefreshRule. The drag handle and its modifier only
 * take part when showDragHandle is true.
 */
package de.melsatro.sentinel.ui.screens.firewall

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.ui.components.AppIconImage
import de.melsatro.sentinel.ui.theme.sentinelErrorColor
import de.melsatro.sentinel.ui.theme.sentinelSuccessColor
import de.melsatro.sentinel.ui.theme.sentinelWarningColor

/**
 * App card: icon, name and package, and below it a rail of the three firewall modes. Tapping a
 * mode only reports it; the card shows whatever mode the caller passes back.
 */
@Composable
fun AppCardWithModeRail(
    app: AppListManager.AppEntry,
    isIgnored: Boolean,
    mode: String,
    onClick: () -> Unit,
    onRefreshRule: () -> Unit,
    onModeSelected: (String) -> Unit,
    showDragHandle: Boolean,
    dragModifier: Modifier,
    iconSize: Dp,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, so any padding it adds lies outside the
    // clickable area, which covers the rest of the card.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.2f)),
    ) {
        // With exactly two children, spacedBy puts a single 10 dp gap between the header row and
        // the chip rail.
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // dragModifier is applied only to the 20 dp handle, so a drag gesture attached to
                // it starts from the handle alone; when the handle is hidden the modifier is
                // ignored.
                if (showDragHandle) {
                    Icon(Icons.Outlined.DragIndicator, contentDescription = null, modifier = dragModifier.size(20.dp))
                    Spacer(Modifier.width(6.dp))
                }
                // The icon size comes from the caller, for example 40 dp from FirewallAppRowCard.
                AppIconImage(packageName = app.packageName, modifier = Modifier.size(iconSize))
                Spacer(Modifier.width(12.dp))
                // Weight 1 gives this column all width left after the icon, spacers and the 32 dp
                // chevron button, so the button stays at the end and long names and packages are
                // cut off on one line.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        app.appName,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        app.packageName,
                        fontSize = 10.5.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // This hint has no line limit, so it can wrap and make the card taller.
                    if (isIgnored) {
                        Text(
                            stringResource(R.string.app_intel_ignored_recommendation),
                            fontSize = 10.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // The IconButton handles its own taps, so tapping the chevron calls onRefreshRule
                // rather than the card's onClick.
                IconButton(onClick = onRefreshRule, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Outlined.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            }
            // Each chip has weight 1 and shares the width left after the two 6 dp gaps, for
            // example (300 − 12) / 3 = 96 dp per chip in a 300 dp row; each chip reports the same
            // string that it compares against mode.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FirewallModeChip(
                    label = stringResource(R.string.btn_mode_block),
                    selected = mode == "block",
                    accent = sentinelErrorColor(),
                    onClick = { onModeSelected("block") },
                    modifier = Modifier.weight(1f),
                )
                FirewallModeChip(
                    label = stringResource(R.string.btn_mode_foreground),
                    selected = mode == "foreground_only",
                    accent = sentinelWarningColor(),
                    onClick = { onModeSelected("foreground_only") },
                    modifier = Modifier.weight(1f),
                )
                FirewallModeChip(
                    label = stringResource(R.string.btn_mode_allow),
                    selected = mode == "allow",
                    accent = sentinelSuccessColor(),
                    onClick = { onModeSelected("allow") },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
