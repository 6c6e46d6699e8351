package de.melsatro.sentinel.ui.components

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * When expanded, the bubble is drawn at negative y, so the outline rises above the shape's own
 * bounds.
 */
class CombinedNavbarShape(
    private val isExpanded: Boolean,
    private val isLeft: Boolean,
    /** Height of the bubble notch in dp. */
    private val bubbleHeightDp: Float = 128f,
    /** Distance from left/right edge to the bubble in dp. */
    private val bubbleLeftDp: Float = -2f,
    /** Width of the bubble in dp. */
    private val bubbleWidthDp: Float = 188f,
    /** Radius for the top corners of the bubble in dp. */
    private val topCornerRadiusDp: Float = 12f,
    /** Fillet radius where the bubble meets the navbar in dp. */
    private val bottomFilletDp: Float = 10f
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Collapsed shapes ignore every bubble parameter.
        if (!isExpanded) {
            return Outline.Rectangle(Rect(0f, 0f, size.width, size.height))
        }

        val r = topCornerRadiusDp * density.density
        val filletRadiusPx = bottomFilletDp * density.density
        val bubbleWidth = bubbleWidthDp * density.density
        val bubbleHeightPx = bubbleHeightDp * density.density
        // With density 2, isLeft false and width 1080 px, chatLeft = 1080 + 4 - 376 = 708. The
        // default -2 dp pushes the bubble 4 px past the edge.
        val chatLeft = if (isLeft) bubbleLeftDp * density.density else size.width - (bubbleLeftDp * density.density) - bubbleWidth
        
        val path = Path().apply {
            moveTo(0f, size.height)
            lineTo(0f, 0f)
            lineTo(chatLeft, 0f)

            // Start curve from navbar to pill
            quadraticBezierTo(chatLeft + filletRadiusPx, 0f, chatLeft + filletRadiusPx, -filletRadiusPx)
            lineTo(chatLeft + filletRadiusPx, -bubbleHeightPx + r)
            
            // Top corners
            quadraticBezierTo(chatLeft + filletRadiusPx, -bubbleHeightPx, chatLeft + filletRadiusPx + r, -bubbleHeightPx)
            // The flat top spans bubbleWidth - 2 × (fillet + r): 188 - 44 = 144 dp with defaults.
            lineTo(chatLeft + bubbleWidth - filletRadiusPx - r, -bubbleHeightPx)
            quadraticBezierTo(chatLeft + bubbleWidth - filletRadiusPx, -bubbleHeightPx, chatLeft + bubbleWidth - filletRadiusPx, -bubbleHeightPx + r)
            lineTo(chatLeft + bubbleWidth - filletRadiusPx, -filletRadiusPx)
            
            // End curve from pill to navbar
            quadraticBezierTo(chatLeft + bubbleWidth - filletRadiusPx, 0f, chatLeft + bubbleWidth, 0f)
            lineTo(size.width, 0f)

            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }
        return Outline.Generic(path)
    }
}
