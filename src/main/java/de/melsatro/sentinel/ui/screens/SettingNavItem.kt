package de.melsatro.sentinel.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

// Model für Settings-Navigation
internal data class SettingNavItem(
    val id: SettingsSectionId,
    val label: String,
    val icon: ImageVector,
    val badgeCount: Int = 0
)
