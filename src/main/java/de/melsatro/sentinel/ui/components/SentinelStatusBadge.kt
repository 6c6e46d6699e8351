/*
 * Draws the label in bold caption text inside a Surface with 10 dp rounded corners, filled with
 * the same colour at 15 % alpha. The 8 by 3 dp padding sits inside the surface, so the passed
 * modifier sizes and places the whole pill.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.ui.theme.SentinelTypeScale

/**
 * Small pill: the label in [color] on a faint background of the same colour.
 */
@Composable
fun SentinelStatusBadge(
    label: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Surface(modifier = modifier, shape = RoundedCornerShape(10.dp), color = color.copy(alpha = 0.15f)) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            fontSize = SentinelTypeScale.labelCaption,
            fontWeight = FontWeight.Bold,
            color = color,
        )
    }
}
