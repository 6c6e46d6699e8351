/*
 * Builds a full-width settings row whose whole surface is a single click target. It holds a
 * weighted text column between an optional leading icon and the optional status text and chevron
 * on the right. Optional parts are left out entirely when null or empty, so no empty gap stays
 * behind.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.ui.theme.SentinelTypeScale

/**
 * Tappable settings row: optional icon, title, optional description, optional trailing status
 * text and a chevron.
 */
@Composable
fun SentinelPreferenceClickableRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
    statusText: String? = null,
    icon: ImageVector? = null,
) {
    // The modifier order matters. clip comes before clickable, so the ripple is cut to the 12 dp
    // rounded corners. padding comes after clickable, so the padded margin also accepts taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 12 dp spacer is drawn only together with the icon, so rows without an icon start
        // their title at the 4 dp padding.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) gives the text column all the width the other parts leave, which pushes the
        // status text and chevron to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = SentinelTypeScale.bodyMajor, color = MaterialTheme.colorScheme.onSurface)
            // isNullOrEmpty treats "" the same as null, so an empty description draws nothing.
            if (!description.isNullOrEmpty()) {
                Text(description, fontSize = SentinelTypeScale.labelCaption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        if (!statusText.isNullOrEmpty()) {
            Spacer(Modifier.width(8.dp))
            Text(statusText, fontSize = SentinelTypeScale.labelCaption, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        }
        // The chevron is always shown and has no content description, so screen readers announce
        // only the texts.
        Icon(Icons.Outlined.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
