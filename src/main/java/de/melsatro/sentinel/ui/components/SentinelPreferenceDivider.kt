/*
 * Draws a 1 dp Material 3 HorizontalDivider in the theme's outline colour at 20 % alpha, so it
 * follows light and dark themes; any spacing comes from the passed modifier.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Thin divider between groups of settings rows.
 */
@Composable
fun SentinelPreferenceDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier = modifier, thickness = 1.dp, color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
}
