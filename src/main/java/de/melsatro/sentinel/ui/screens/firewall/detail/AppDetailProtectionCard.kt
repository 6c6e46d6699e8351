/*
 * Draws the per-app protection controls from caller-held state and reports each change through a
 * callback. Mode, ad-block, notification and mute only change on screen when the caller passes new
 * values. The exception is the blocked-domain list: each row keeps a remembered muted flag, seeded
 * from isTrackerMuted and replaced by whatever onToggleTrackerMuted returns. Modes are plain
 * strings: "block", "foreground_only" and "allow" for the firewall, and "always",
 * "foreground_only" and "disabled" for notifications. SwitchLine builds both switch rows.
 */
package de.melsatro.sentinel.ui.screens.firewall.detail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.ui.components.SentinelBannerCard
import de.melsatro.sentinel.ui.components.SentinelBannerStyle
import de.melsatro.sentinel.ui.components.SentinelOptionChipRow
import de.melsatro.sentinel.ui.screens.firewall.FirewallModeChip
import de.melsatro.sentinel.ui.theme.sentinelErrorColor
import de.melsatro.sentinel.ui.theme.sentinelSuccessColor
import de.melsatro.sentinel.ui.theme.sentinelWarningColor

/**
 * The app's protection controls: firewall mode (with the usage-access prompt foreground-only
 * needs), its ad-block switch, block-notification mode and mute, and in advanced mode the domains
 * blocked for it, each tappable to mute or unmute tracker alerts for that domain.
 */
@Composable
fun AppDetailProtectionCard(
    currentMode: String,
    hasUsageStatsPermission: Boolean,
    advancedMode: Boolean,
    adBlockEnabled: Boolean,
    notificationMode: String,
    adBlockMuted: Boolean,
    blockedDomains: List<String>,
    onModeChanged: (String) -> Unit,
    onOpenUsageSettings: () -> Unit,
    onAdBlockToggled: (Boolean) -> Unit,
    onNotificationModeChanged: (String) -> Unit,
    onAdBlockMutedToggled: (Boolean) -> Unit,
    isTrackerMuted: (String) -> Boolean,
    onToggleTrackerMuted: (String) -> Boolean,
) {
    // Uses the same surface fill, outline and corner radius as the footprint card.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.2f)),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The three chips share the row equally through weight(1f). Each one compares
            // currentMode to its own string, so an unknown mode value leaves no chip selected.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping the already selected chip still calls onModeChanged with the same value;
                // nothing here filters repeats.
                FirewallModeChip(
                    label = stringResource(R.string.btn_mode_block),
                    selected = currentMode == "block",
                    accent = sentinelErrorColor(),
                    onClick = { onModeChanged("block") },
                    modifier = Modifier.weight(1f),
                )
                FirewallModeChip(
                    label = stringResource(R.string.btn_mode_foreground),
                    selected = currentMode == "foreground_only",
                    accent = sentinelWarningColor(),
                    onClick = { onModeChanged("foreground_only") },
                    modifier = Modifier.weight(1f),
                )
                FirewallModeChip(
                    label = stringResource(R.string.btn_mode_allow),
                    selected = currentMode == "allow",
                    accent = sentinelSuccessColor(),
                    onClick = { onModeChanged("allow") },
                    modifier = Modifier.weight(1f),
                )
            }

            // Foreground-only is decided from usage events, which need usage access.
            if (currentMode == "foreground_only" && !hasUsageStatsPermission) {
                // The banner appears only while foreground-only is the current mode and usage
                // access is missing. Picking another mode removes it.
                SentinelBannerCard(
                    icon = Icons.Outlined.WarningAmber,
                    body = stringResource(R.string.app_detail_usage_access_needed),
                    actionLabel = stringResource(R.string.app_detail_usage_access_grant),
                    onAction = onOpenUsageSettings,
                    style = SentinelBannerStyle.WARNING,
                )
            }

            // The switch shows adBlockEnabled as passed in, so it flips only after the caller
            // updates that value in response to onAdBlockToggled.
            SwitchLine(stringResource(R.string.app_detail_adblock_label), adBlockEnabled, onAdBlockToggled)

            Text(stringResource(R.string.app_detail_notify_label), fontWeight = FontWeight.Bold, fontSize = 12.sp)
            // The list order sets the chip order. labelFor falls back to the "disabled" label for
            // any option other than "always" and "foreground_only".
            SentinelOptionChipRow(
                options = listOf("always", "foreground_only", "disabled"),
                selectedOption = notificationMode,
                onOptionSelected = onNotificationModeChanged,
                labelFor = { option ->
                    stringResource(
                        when (option) {
                            "always" -> R.string.app_detail_notify_always
                            "foreground_only" -> R.string.app_detail_notify_foreground
                            else -> R.string.app_detail_notify_disabled
                        }
                    )
                },
            )

            // Works the same way as the ad-block line: the shown state is adBlockMuted, and a
            // toggle only reports the requested value.
            SwitchLine(stringResource(R.string.app_detail_mute_label), adBlockMuted, onAdBlockMutedToggled)

            // Individual blocked domains are listed only in advanced mode and only when there is
            // at least one.
            if (advancedMode && blockedDomains.isNotEmpty()) {
                Text(stringResource(R.string.app_detail_blocked_domains), fontWeight = FontWeight.Bold, fontSize = 12.sp)
                blockedDomains.forEach { domain ->
                    // A muted domain is struck through; the toggle returns the new muted state.
                    var muted by remember(domain) { mutableStateOf(isTrackerMuted(domain)) }
                    // The tap stores whatever onToggleTrackerMuted returns, not a local flip. The
                    // strike-through therefore follows the muted state the callback reports.
                    Text(
                        text = domain,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { muted = onToggleTrackerMuted(domain) },
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textDecoration = if (muted) TextDecoration.LineThrough else null,
                    )
                }
            }
        }
    }
}

/**
 * Role.Switch lets accessibility services announce the whole row as a switch.
 */
@Composable
private fun SwitchLine(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row toggles, so the label and the switch are one control.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 12.sp)
        // With onCheckedChange set to null, the Switch takes no input of its own, so a tap on it
        // reaches the row's toggleable. Each tap then calls onCheckedChange exactly once.
        Switch(checked = checked, onCheckedChange = null)
    }
}
