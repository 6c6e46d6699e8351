/*
 * Builds one row with a primary-tinted icon, a titleMedium title and an optional caption-sized
 * label in the primary colour at the end. The label is limited to one line and ellipsized, so a
 * long label cannot push the row taller.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.ui.theme.SentinelTypeScale

/**
 * Card header: icon, bold title and an optional trailing label (e.g. a result count).
 */
@Composable
fun SentinelSectionHeader(
    icon: ImageVector,
    title: String,
    actionLabel: String? = null,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(10.dp))
        // Children without a weight are measured first, so the label takes its width before the
        // title does. The title then fills only what is left, and a long label narrows it rather
        // than being cut off.
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // A null or empty label is skipped together with its spacer, and the title then reaches
        // the end of the row.
        if (!actionLabel.isNullOrEmpty()) {
            Spacer(Modifier.width(8.dp))
            Text(
                actionLabel,
                fontSize = SentinelTypeScale.labelCaption,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
