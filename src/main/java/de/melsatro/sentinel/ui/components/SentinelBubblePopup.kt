/*
 * Shows a fixed-width column of sub-menu buttons that grows up out of its bottom edge when visible
 * becomes true and collapses back into it when visible becomes false. pivotX sets where along that
 * bottom edge the scaling is anchored, and isLeft picks which side gets the 6dp inset.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.dp

@Composable
fun SentinelBubblePopup(
    visible: Boolean,
    isLeft: Boolean,
    pivotX: Float,
    subItems: List<SubMenuItem>,
    modifier: Modifier = Modifier,
) {
    // TransformOrigin takes fractions of the size, so pivotX 0.5 scales from bottom-centre and 0
    // from bottom-left; the content starts at 30% size and fully transparent.
    val enter =
        scaleIn(transformOrigin = TransformOrigin(pivotX, 1f), initialScale = 0.3f) +
                fadeIn(initialAlpha = 0f) +
                expandVertically(expandFrom = androidx.compose.ui.Alignment.Bottom)
    // Exit mirrors enter, so the popup shrinks back to the same point it grew from.
    val exit =
        scaleOut(transformOrigin = TransformOrigin(pivotX, 1f), targetScale = 0.3f) +
                fadeOut(targetAlpha = 0f) +
                shrinkVertically(shrinkTowards = androidx.compose.ui.Alignment.Bottom)

    // The 108dp bottom padding raises the popup within its slot; isLeft true puts the 6dp on the
    // start side, false on the end side.
    AnimatedVisibility(
        visible = visible,
        enter = enter,
        exit = exit,
        modifier = modifier
            .padding(start = if (isLeft) 6.dp else 0.dp, end = if (!isLeft) 6.dp else 0.dp, bottom = 108.dp)
            .width(168.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // There is one button per item, in list order; an empty list still animates an empty,
            // padded column.
            subItems.forEach { item ->
                SentinelSubMenuButton(item = item)
            }
        }
    }
}
