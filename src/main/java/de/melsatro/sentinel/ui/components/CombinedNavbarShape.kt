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

        val topCornerRadiusPx = topCornerRadiusDp * density.density
        val filletRadiusPx = bottomFilletDp * density.density
        val bubbleWidth = bubbleWidthDp * density.density
        val bubbleHeightPx = bubbleHeightDp * density.density
        // With density 2, isLeft false and width 1080 px, bubbleLeft = 1080 + 4 - 376 = 708. The
        // default -2 dp pushes the bubble 4 px past the edge.
        val bubbleLeft = if (isLeft) bubbleLeftDp * density.density else size.width - (bubbleLeftDp * density.density) - bubbleWidth
        
        val path = Path().apply {
            moveTo(0f, size.height)
            lineTo(0f, 0f)
            lineTo(bubbleLeft, 0f)

            // Start curve from navbar to pill
            quadraticBezierTo(bubbleLeft + filletRadiusPx, 0f, bubbleLeft + filletRadiusPx, -filletRadiusPx)
            lineTo(bubbleLeft + filletRadiusPx, -bubbleHeightPx + topCornerRadiusPx)
            
            // Top corners
            quadraticBezierTo(bubbleLeft + filletRadiusPx, -bubbleHeightPx, bubbleLeft + filletRadiusPx + topCornerRadiusPx, -bubbleHeightPx)
            // The flat top spans bubbleWidth - 2 × (fillet + radius): 188 - 44 = 144 dp with defaults.
            lineTo(bubbleLeft + bubbleWidth - filletRadiusPx - topCornerRadiusPx, -bubbleHeightPx)
            quadraticBezierTo(bubbleLeft + bubbleWidth - filletRadiusPx, -bubbleHeightPx, bubbleLeft + bubbleWidth - filletRadiusPx, -bubbleHeightPx + topCornerRadiusPx)
            lineTo(bubbleLeft + bubbleWidth - filletRadiusPx, -filletRadiusPx)
            
            // End curve from pill to navbar
            quadraticBezierTo(bubbleLeft + bubbleWidth - filletRadiusPx, 0f, bubbleLeft + bubbleWidth, 0f)
            lineTo(size.width, 0f)

            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }
        return Outline.Generic(path)
    }
}
