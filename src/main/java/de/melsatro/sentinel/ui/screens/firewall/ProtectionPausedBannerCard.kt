/*
 * Wraps SentinelBannerCard in the warning style with the paused title, description and action
 * label, and routes both taps to one callback.
 */
package de.melsatro.sentinel.ui.screens.firewall

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import de.melsatro.sentinel.R
import de.melsatro.sentinel.ui.components.SentinelBannerCard
import de.melsatro.sentinel.ui.components.SentinelBannerStyle

/**
 * Warning shown on the firewall tab while the VPN is off; the card and its action both call
 * onClick.
 */
@Composable
fun ProtectionPausedBannerCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Because clickable follows the caller's modifier, a tap anywhere on the card does the same as
    // the action button.
    SentinelBannerCard(
        icon = Icons.Outlined.PauseCircle,
        title = stringResource(R.string.protection_status_paused),
        modifier = modifier.clickable(onClick = onClick),
        body = stringResource(R.string.firewall_paused_banner_desc),
        actionLabel = stringResource(R.string.firewall_paused_banner_action),
        onAction = onClick,
        style = SentinelBannerStyle.WARNING,
    )
}
