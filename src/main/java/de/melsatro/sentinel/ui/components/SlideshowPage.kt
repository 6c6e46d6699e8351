/*
 * Holds the title, description and icon shown on one slideshow page.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class SlideshowPage(
    val title: String,
    val description: String,
    val icon: ImageVector
)
