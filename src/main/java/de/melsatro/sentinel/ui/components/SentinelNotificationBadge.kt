package de.melsatro.sentinel.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Small filled dot in the error colour; its ring in borderColor lets it stand out from the icon or
 * button it sits on.
 */
@Composable
fun SentinelNotificationBadge(
    modifier: Modifier = Modifier,
    borderColor: Color = MaterialTheme.colorScheme.surface,
    size: Dp = 10.dp,
    borderWidth: Dp = 2.dp,
) {
    Surface(
        modifier = modifier.size(size),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.error,
        border = BorderStroke(borderWidth, borderColor),
    ) {}
}
