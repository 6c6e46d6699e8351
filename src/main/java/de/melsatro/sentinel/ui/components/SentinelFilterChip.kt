/*
 * Draws a compact selectable chip in Compose. It is a fixed-height clickable Surface whose
 * background and label colours animate between disabled, selected and idle states, with an
 * optional leading icon and an optional count badge. Every tap gives haptic feedback, then goes to
 * onClick when enabled or to onDisabledClick otherwise, so a disabled chip still reacts to touch.
 * The accent color drives the selected tint, border and badge, while the theme's surfaceVariant
 * colours cover the other states.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SentinelFilterChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    count: Int? = null,
    color: Color = MaterialTheme.colorScheme.primary,
    enabled: Boolean = true,
    onDisabledClick: (() -> Unit)? = null
) {
    val haptic = LocalHapticFeedback.current

    // The disabled case is checked first, so a chip that is both disabled and selected shows the
    // faded disabled background rather than the accent tint. Both colour animations use the same
    // 200 ms tween, so background and label change together.
    val bgColor by animateColorAsState(
        targetValue =
            when {
                !enabled -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f)
                selected -> color.copy(alpha = 0.18f)
                else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
            },
        animationSpec = tween(200),
        label = "FilterChipBg"
    )

    // This uses the same order as the background. textColor also tints the icon and the count
    // text, so every foreground part fades together when the state changes.
    val textColor by animateColorAsState(
        targetValue =
            when {
                !enabled -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
                selected -> color
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            },
        animationSpec = tween(200),
        label = "FilterChipText"
    )

    // Only a selected, enabled chip gets an outline, so a selected but disabled chip has no accent
    // border.
    val borderStroke =
        if (selected && enabled) {
            androidx.compose.foundation.BorderStroke(1.2.dp, color.copy(alpha = 0.85f))
        } else {
            null
        }

    val shape = RoundedCornerShape(9.dp)

    // The keys rebuild the lambda whenever the haptic handle, enabled flag or either callback
    // changes; without them the remembered lambda would keep calling a stale onClick or the old
    // enabled value. The clickable below is never disabled, so this branch alone decides what a
    // tap does.
    val handleClick: () -> Unit = remember(haptic, enabled, onClick, onDisabledClick) {
        {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            if (enabled) {
                onClick()
            } else {
                // When onDisabledClick is null, tapping a disabled chip produces only the haptic
                // pulse.
                onDisabledClick?.invoke()
            }
        }
    }

    // The height and click handling are added after the caller's modifier, so callers control
    // width and outer spacing but not the 34 dp height.
    Surface(
        modifier =
            modifier
                .height(34.dp)
                .clickable(onClick = handleClick),
        shape = shape,
        color = bgColor,
        border = borderStroke
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 9.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The spacer is added only together with the icon, so a chip without an icon has
                // no leading gap.
                if (icon != null) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = textColor
                    )
                    Spacer(modifier = Modifier.width(5.dp))
                }
                // The weight depends only on selected, so a disabled selected chip still shows
                // bold text.
                Text(
                    text = text,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    fontSize = 11.5.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    color = textColor
                )

                // The badge is skipped for a null, zero or negative count. For example, a count of
                // 0 shows nothing, while 3 shows a pill reading "3".
                if (count != null && count > 0) {
                    Spacer(modifier = Modifier.width(5.dp))
                    // A selected badge takes a stronger accent tint than the chip background, 0.25
                    // against 0.18 alpha, so it stays visible on top of it.
                    val countBg =
                        if (selected) {
                            color.copy(alpha = 0.25f)
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.12f)
                        }
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = countBg,
                        modifier = Modifier.padding(vertical = 1.dp)
                    ) {
                        Text(
                            text = count.toString(),
                            modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            color = textColor
                        )
                    }
                }
            }
        }
    }
}
