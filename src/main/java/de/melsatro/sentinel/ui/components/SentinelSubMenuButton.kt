/*
 * Renders one 48.dp sub-menu row from a SubMenuItem, showing an optional icon tile, a one-line
 * label and an optional badge. Three color choices come from the item's enabled and selected
 * flags. Each one tests disabled first, so a disabled item gets the disabled colors even when it
 * is also selected. The label's bold weight follows only the selected flag, so a selected but
 * disabled item still shows bold text. A preview renders four sample states inside the app theme.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.melsatro.sentinel.ui.theme.SentinelTheme

@Composable
fun SentinelSubMenuButton(
    item: SubMenuItem,
    modifier: Modifier = Modifier
) {
    // Besides filling the row, this color is also handed to the badge as its border, so changing
    // it changes the badge too. For example, a disabled and selected item gets surfaceVariant at
    // 0.4 alpha.
    val containerColor = when {
        !item.isEnabled -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
        item.isSelected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    // One color tints both the icon and the label, so the two always change state together.
    val contentColor = when {
        !item.isEnabled -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
        item.isSelected -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The icon tile sits on top of containerColor, so these low alphas only lightly tint the row
    // color beneath them.
    val iconBgColor = when {
        !item.isEnabled -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.05f)
        item.isSelected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.20f)
        else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.08f)
    }

    // This radius is used only for the outer row; the icon tile sets its own 7.dp radius
    // separately.
    val shape = RoundedCornerShape(11.dp)

    // The clickable modifier comes after the size modifiers, so the whole 48.dp row is the touch
    // target. With enabled false, taps never reach item.onClick, so callers don't need to check
    // the flag themselves.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .clickable(enabled = item.isEnabled, onClick = item.onClick),
        shape = shape,
        color = containerColor
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // If there is no icon, both the tile and the 8.dp spacer are skipped, and the label
            // then starts right at the 12.dp row padding.
            if (item.icon != null) {
                Surface(
                    modifier = Modifier.size(28.dp),
                    shape = RoundedCornerShape(7.dp),
                    color = iconBgColor
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        // Centering a 16.dp glyph in the 28.dp tile leaves 6.dp of margin on every
                        // side.
                        Icon(
                            imageVector = item.icon,
                            contentDescription = item.label,
                            modifier = Modifier.size(16.dp),
                            tint = contentColor
                        )
                    }
                }

                Spacer(modifier = Modifier.width(8.dp))
            }

            // Weight 1f makes the label take all remaining width, which pushes the badge to the
            // end edge. maxLines 1 keeps a long label from growing the fixed-height row. The
            // explicit 12.sp replaces the font size from labelSmall.
            Text(
                text = item.label,
                color = contentColor,
                style = MaterialTheme.typography.labelSmall,
                fontSize = 12.sp,
                fontWeight = if (item.isSelected) FontWeight.Bold else FontWeight.Medium,
                textAlign = TextAlign.Start,
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )

            if (item.hasNotificationBadge) {
                // The badge border matches the button background so it blends in
                SentinelNotificationBadge(
                    borderColor = containerColor,
                    size = 10.dp,
                    borderWidth = 2.dp
                )
            }
        }
    }
}

/**
 * The samples cover the default, badged, disabled and selected states. Any flag left out of a
 * sample takes its default value from SubMenuItem.
 */
@Preview(showBackground = true)
@Composable
fun SentinelSubMenuButtonPreview() {
    SentinelTheme {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SentinelSubMenuButton(
                item = SubMenuItem(
                    label = "Menu Item 1",
                    icon = Icons.Default.AccountCircle,
                    onClick = {}
                )
            )

            SentinelSubMenuButton(
                item = SubMenuItem(
                    label = "Menu Item 2",
                    icon = Icons.Default.FastForward,
                    onClick = {},
                    hasNotificationBadge = true
                )
            )

            SentinelSubMenuButton(
                item = SubMenuItem(
                    label = "Menu Item 3",
                    icon = Icons.Default.MyLocation,
                    onClick = {},
                    isEnabled = false
                )
            )

            SentinelSubMenuButton(
                item = SubMenuItem(
                    label = "Menu Item 4",
                    icon = Icons.Default.Bluetooth,
                    onClick = {},
                    isSelected = true
                )
            )
        }
    }
}
