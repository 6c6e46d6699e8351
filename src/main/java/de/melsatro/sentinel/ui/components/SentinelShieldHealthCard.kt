/*
 * Shows a card with the ad-block status: a shield icon, a fixed label, a status line and the
 * blocked-request count, all coloured with one accent. The VPN state and the store values are read
 * once through remember. They refresh only when the store instance changes or the card re-enters
 * composition, not while it stays on screen. When the blocker is both active and paused, active
 * wins.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.ui.theme.SentinelTypeScale
import de.melsatro.sentinel.ui.theme.sentinelSuccessColor
import de.melsatro.sentinel.ui.theme.sentinelWarningColor
import de.melsatro.sentinel.vpn.SentinelVpnService

/**
 * Self-contained state of the DNS sinkhole: active / paused / inactive (as the ad-block tile
 * reports it) and the number of blocked requests. Read when the card enters composition.
 */
@Composable
fun SentinelShieldHealthCard(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on context, so recompositions reuse one store and the three reads below stay cached
    // until the context changes.
    val store = remember(context) { FirewallRuleStore(context) }
    // The sinkhole only filters while the tunnel runs, so a stopped VPN reads as inactive.
    val isActive = remember(store) { SentinelVpnService.isRunning() && store.isAdBlockEffectivelyActive() }
    // Paused is read on its own, so a stopped VPN with a paused blocker shows the paused state.
    // isActive is false there, and isPaused decides.
    val isPaused = remember(store) { store.isAdBlockPaused() }
    val blockedCount = remember(store) { store.getBlockedAdsCount() }
    // This when uses the same order as the status text below, so colour and wording always agree.
    // For example, active plus paused gives the success colour and the active text.
    val accent = when {
        isActive -> sentinelSuccessColor()
        isPaused -> sentinelWarningColor()
        else -> MaterialTheme.colorScheme.error
    }

    SentinelCard(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Shield, contentDescription = null, modifier = Modifier.size(28.dp), tint = accent)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    stringResource(R.string.tile_adblock_label),
                    fontWeight = FontWeight.Bold,
                    fontSize = SentinelTypeScale.bodyMajor,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Text(
                    stringResource(
                        when {
                            isActive -> R.string.protection_status_active
                            isPaused -> R.string.protection_status_paused
                            else -> R.string.shield_inactive
                        }
                    ),
                    fontWeight = FontWeight.Bold,
                    fontSize = SentinelTypeScale.labelCaption,
                    color = accent
                )
                // The count is turned into a String first, so the placeholder in
                // status_stat_blocked must accept a string argument; a numeric format specifier
                // would throw at format time.
                Text(
                    stringResource(R.string.status_stat_blocked, blockedCount.toString()),
                    fontSize = SentinelTypeScale.labelCaption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
