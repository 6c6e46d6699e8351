/*
 * Renders a card where the user gives their own verdict on an app and toggles an ignore flag. The
 * card holds no state of its own. The current feedback string and ignored flag come in as
 * parameters, and each tap reports a new value through onFeedbackSelected or onToggleIgnore, so
 * the caller must store that value and recompose before the selection visibly changes. A header
 * row holds the title and the ignore toggle. A second row holds three equal-width chips for the
 * feedback values "trusted", "suspicious" and "none".
 */
package de.melsatro.sentinel.ui.screens.firewall.detail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.melsatro.sentinel.R
import de.melsatro.sentinel.ui.screens.firewall.FirewallModeChip
import de.melsatro.sentinel.ui.theme.darkSuccess
import de.melsatro.sentinel.ui.theme.darkWarning
import de.melsatro.sentinel.ui.theme.lightSuccess
import de.melsatro.sentinel.ui.theme.lightWarning

@Composable
fun AppDetailUserFeedbackCard(
    userFeedback: String,
    ignored: Boolean,
    onFeedbackSelected: (String) -> Unit,
    onToggleIgnore: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Dark mode is read from the system setting rather than derived from MaterialTheme, so the
    // success and warning accents follow the device theme.
    val isDark = isSystemInDarkTheme()
    // The ignore toggle and the Suspicious chip share warnColor, so both always use the same
    // accent.
    val warnColor = if (isDark) darkWarning else lightWarning
    val shape = RoundedCornerShape(12.dp)

    Surface(
        modifier = modifier
            .fillMaxWidth(),
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
        border = BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outline.copy(alpha = 0.2f),
        ),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // SpaceBetween pins the title to the left edge and the ignore toggle to the right
            // edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "👤 " + stringResource(R.string.app_detail_feedback_title),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 11.5.sp,
                )

                // Ignore toggle
                val ignoreShape = RoundedCornerShape(6.dp)
                // While not ignored, the toggle is tinted with the warning accent at 15% alpha.
                // Once ignored, it drops to a neutral surfaceVariant with a plain outline border.
                val ignoreBg = if (ignored) MaterialTheme.colorScheme.surfaceVariant else warnColor.copy(alpha = 0.15f)
                val ignoreBorder = BorderStroke(
                    1.dp,
                    if (ignored) MaterialTheme.colorScheme.outline else warnColor.copy(alpha = 0.4f),
                )
                // A click sends the inverted flag instead of flipping anything locally. For
                // example, ignored=false sends true, and the label only switches once the caller
                // passes ignored=true back in.
                Surface(
                    modifier = Modifier
                        .clickable { onToggleIgnore(!ignored) },
                    shape = ignoreShape,
                    color = ignoreBg,
                    border = ignoreBorder,
                ) {
                    Text(
                        text = stringResource(
                            if (ignored) R.string.app_intel_ignored_recommendation
                            else R.string.app_intel_ignore_recommendation,
                        ),
                        color = if (ignored) MaterialTheme.colorScheme.onSurfaceVariant else warnColor,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 10.sp,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                }
            }

            // Each chip gets weight 1f, so the three split the row width equally after the two 6dp
            // gaps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selection is an exact string comparison, so a value like "Trusted" or "unknown"
                // highlights no chip at all.
                FirewallModeChip(
                    label = stringResource(R.string.feedback_trusted_btn),
                    selected = userFeedback == "trusted",
                    accent = if (isDark) darkSuccess else lightSuccess,
                    onClick = { onFeedbackSelected("trusted") },
                    modifier = Modifier.weight(1f),
                )
                FirewallModeChip(
                    label = stringResource(R.string.feedback_suspicious_btn),
                    selected = userFeedback == "suspicious",
                    accent = warnColor,
                    onClick = { onFeedbackSelected("suspicious") },
                    modifier = Modifier.weight(1f),
                )
                // The reset chip counts as selected for both "none" and an empty string, so unset
                // feedback shows it highlighted. Tapping it always sends "none", never an empty
                // string.
                FirewallModeChip(
                    label = stringResource(R.string.feedback_reset_btn),
                    selected = userFeedback == "none" || userFeedback.isEmpty(),
                    accent = MaterialTheme.colorScheme.onSurfaceVariant,
                    onClick = { onFeedbackSelected("none") },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
