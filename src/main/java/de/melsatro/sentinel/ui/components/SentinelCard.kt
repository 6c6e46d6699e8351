/*
 * Wraps caller content in a full-width Material Surface whose shape, colour, elevations and border
 * come from parameters. It lays that content out in a top-start column inset by contentPadding.
 * The content lambda runs in ColumnScope, so children can use column modifiers such as weight.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * With the default surface colour, Material3 tints the card according to tonalElevation; with a
 * custom containerColor, no tint is applied.
 */
@Composable
fun SentinelCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(20.dp),
    containerColor: Color = MaterialTheme.colorScheme.surface,
    tonalElevation: Dp = 2.dp,
    shadowElevation: Dp = 4.dp,
    border: BorderStroke? = null,
    contentPadding: Dp =  18.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is chained after the caller's modifier, so the card takes the full width those
    // earlier constraints allow.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        color = containerColor,
        tonalElevation = tonalElevation,
        shadowElevation = shadowElevation,
        border = border,
    ) {
        // The padding sits inside the Surface, so the shape and border wrap the padded area; the
        // default is 18dp on every side.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(contentPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
