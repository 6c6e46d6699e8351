/*
 * Lays out a settings row with a tinted icon, a weighted column holding the title and description,
 * and a Switch at the end. The switch is controlled: it shows isChecked and only reports taps, so
 * it stays put until the caller passes a new value. The row itself takes no clicks; only the
 * switch reacts to touch.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.ui.theme.SentinelTypeScale

/**
 * Settings row: icon, title and description, and a trailing switch.
 */
@Composable
fun SentinelPreferenceSwitchRow(
    title: String,
    description: String,
    icon: ImageVector,
    isChecked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text the width left over by the icon, the spacers and the switch,
        // so long text wraps instead of pushing the switch off-screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = SentinelTypeScale.bodyMajor, color = MaterialTheme.colorScheme.onSurface)
            // The description is required and is always drawn, even when it is empty.
            Text(description, fontSize = SentinelTypeScale.labelCaption, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.width(8.dp))
        Switch(checked = isChecked, onCheckedChange = onCheckedChange)
    }
}
