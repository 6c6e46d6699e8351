/*
 * Describes one submenu entry: optional icon, badge, selected and enabled flags, and the click
 * callback it runs.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class SubMenuItem(
    val label: String,
    val icon: ImageVector? = null,
    val hasNotificationBadge: Boolean = false,
    val isSelected: Boolean = false,
    val isEnabled: Boolean = true,
    val onClick: () -> Unit
)
