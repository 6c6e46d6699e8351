/*
 * Keeps local copies of the enabled and paused flags, seeded from the store and seeded again when
 * a different store is passed. Every user action goes through update, which applies the store
 * change, reads both flags back from the store and then asks the VPN to reload its rules. The
 * status text and colour give paused precedence over enabled, and the pause or resume button shows
 * only while the sinkhole is enabled.
 */
package de.melsatro.sentinel.ui.screens.firewall

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.ui.components.SentinelCard
import de.melsatro.sentinel.ui.theme.SentinelTypeScale
import de.melsatro.sentinel.ui.theme.sentinelSuccessColor
import de.melsatro.sentinel.ui.theme.sentinelWarningColor

/**
 * Master switch of the DNS sinkhole: on, off, or paused for 15 minutes. Switching on or off
 * clears a pause, as the ad-block tile does; every change reloads the tunnel's rules.
 */
@Composable
fun SinkholeQuickMasterCard(
    store: FirewallRuleStore,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // These copies do not follow changes made elsewhere while the card stays shown; they refresh
    // only through update or a new store.
    var enabled by remember(store) { mutableStateOf(store.isAdBlockEnabled()) }
    var paused by remember(store) { mutableStateOf(store.isAdBlockPaused()) }

    // Reading the flags back, rather than trusting the requested value, keeps the card in line
    // with what the store actually holds. reloadVpnRules does nothing when the service is not
    // running.
    fun update(change: () -> Unit) {
        change()
        enabled = store.isAdBlockEnabled()
        paused = store.isAdBlockPaused()
        reloadVpnRules(context)
    }

    SentinelCard(modifier = modifier, contentPadding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Block, contentDescription = null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.tile_adblock_label), fontWeight = FontWeight.Bold, fontSize = SentinelTypeScale.bodyMajor)
                Text(
                    stringResource(
                        when {
                            // Paused is checked first, so a sinkhole that is both enabled and
                            // paused reads as paused.
                            paused -> R.string.protection_status_paused
                            enabled -> R.string.protection_status_active
                            else -> R.string.shield_inactive
                        }
                    ),
                    fontSize = SentinelTypeScale.labelCaption,
                    color = when {
                        paused -> sentinelWarningColor()
                        enabled -> sentinelSuccessColor()
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
            // When disabled there is nothing to pause, so the button is hidden.
            if (enabled) {
                TextButton(onClick = { update { if (paused) store.resumeAdBlock() else store.pauseAdBlock() } }) {
                    Text(stringResource(if (paused) R.string.sinkhole_quick_resume else R.string.sinkhole_quick_pause))
                }
            }
            // The switch shows off while paused. For example, with enabled and paused both true, a
            // tap passes on = true, the store is enabled and resumed, and reading it back turns
            // the switch on.
            Switch(
                checked = enabled && !paused,
                onCheckedChange = { on ->
                    update {
                        store.setAdBlockEnabled(on)
                        store.resumeAdBlock()
                    }
                },
            )
        }
    }
}
