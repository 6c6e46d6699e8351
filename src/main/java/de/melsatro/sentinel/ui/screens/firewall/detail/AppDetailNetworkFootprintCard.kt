/*
 * Renders the network footprint card from caller-supplied data: helper package names, destination
 * triples, and a getAppMode lookup for each helper's current mode. Every change leaves through a
 * callback. Each helper row keeps its own remembered mode, seeded from getAppMode and updated
 * locally before onChangeHelperMode runs, so the chip shows the new mode at once. The destination
 * list's open or closed state belongs to the caller through domainsExpanded and
 * onDomainsExpandedChanged. With no helpers and no destinations, only the title and possibly the
 * usage-access banner appear.
 */
package de.melsatro.sentinel.ui.screens.firewall.detail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.ui.components.SentinelBannerCard
import de.melsatro.sentinel.ui.components.SentinelBannerStyle
import de.melsatro.sentinel.ui.screens.firewall.FirewallModeChip
import de.melsatro.sentinel.ui.theme.sentinelErrorColor
import de.melsatro.sentinel.ui.theme.sentinelSuccessColor
import de.melsatro.sentinel.ui.theme.sentinelWarningColor

/**
 * Advanced view of where the app's traffic goes: the helper apps it delegates to (tap the name to
 * open the helper, tap its mode chip to cycle block → foreground only → allow) and its recent
 * destinations (collapsed by default).
 */
@Composable
fun AppDetailNetworkFootprintCard(
    delegatedHelpers: Set<String>,
    recentDestinations: List<Triple<String, Int, Long>>,
    hasUsageStatsPermission: Boolean,
    domainsExpanded: Boolean,
    onDomainsExpandedChanged: (Boolean) -> Unit,
    getAppMode: (String) -> String,
    onChangeHelperMode: (String, String) -> Unit,
    onHelperSelected: (String) -> Unit,
    onOpenUsageSettings: () -> Unit,
) {
    // The translucent surfaceVariant fill and 20% outline are the same values the protection card
    // uses, so the two cards look alike in the sheet.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.2f)),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                stringResource(R.string.app_detail_footprint_title),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                fontSize = 11.5.sp,
            )
            // Helpers are attributed from usage events, so without usage access the list is partial.
            if (!hasUsageStatsPermission) {
                // The banner's action only calls onOpenUsageSettings. Whatever helpers were passed
                // in are still listed below it.
                SentinelBannerCard(
                    icon = Icons.Outlined.WarningAmber,
                    body = stringResource(R.string.app_detail_usage_access_needed),
                    actionLabel = stringResource(R.string.app_detail_usage_access_grant),
                    onAction = onOpenUsageSettings,
                    style = SentinelBannerStyle.WARNING,
                )
            }
            // The helper heading appears only with at least one helper, so an empty set adds no
            // empty section.
            if (delegatedHelpers.isNotEmpty()) {
                Text(stringResource(R.string.app_detail_helpers_title), fontWeight = FontWeight.Bold, fontSize = 12.sp)
                delegatedHelpers.forEach { helper ->
                    var mode by remember(helper) { mutableStateOf(getAppMode(helper)) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Tapping the package name hands it to onHelperSelected; the chip next to
                        // it has its own separate tap.
                        Text(
                            helper,
                            modifier = Modifier
                                .weight(1f)
                                .clickable { onHelperSelected(helper) },
                            fontSize = 11.sp,
                        )
                        // The chip is always drawn as selected and acts as a status badge. Any
                        // mode other than "block" or "allow" gets the foreground label and warning
                        // colour. A tap cycles "block" to "foreground_only" to "allow" and back to
                        // "block", and an unrecognised mode goes to "block". The local state is
                        // set before onChangeHelperMode is called.
                        FirewallModeChip(
                            label = stringResource(
                                when (mode) {
                                    "block" -> R.string.btn_mode_block
                                    "allow" -> R.string.btn_mode_allow
                                    else -> R.string.btn_mode_foreground
                                }
                            ),
                            selected = true,
                            accent = when (mode) {
                                "block" -> sentinelErrorColor()
                                "allow" -> sentinelSuccessColor()
                                else -> sentinelWarningColor()
                            },
                            onClick = {
                                val next = when (mode) {
                                    "block" -> "foreground_only"
                                    "foreground_only" -> "allow"
                                    else -> "block"
                                }
                                mode = next
                                onChangeHelperMode(helper, next)
                            },
                        )
                    }
                }
            }
            // The heading shows the destination count, for example 7 entries, and a tap asks for
            // the opposite expansion. This card does not change domainsExpanded itself, so the
            // list opens only once the caller passes the new value.
            if (recentDestinations.isNotEmpty()) {
                Text(
                    stringResource(R.string.app_detail_destinations_title, recentDestinations.size),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onDomainsExpandedChanged(!domainsExpanded) },
                    fontWeight = FontWeight.Bold,
                    fontSize = 12.sp,
                )
                // When collapsed, only the heading is shown.
                if (domainsExpanded) {
                    // Each triple is destructured into domain and count, and the Long is ignored
                    // here. A row reads like "example.org  ×3", with two spaces before the count.
                    recentDestinations.forEach { (domain, count, _) ->
                        Text("$domain  ×$count", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}
