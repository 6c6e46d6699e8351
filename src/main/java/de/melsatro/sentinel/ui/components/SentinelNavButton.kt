package de.melsatro.sentinel.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import de.melsatro.sentinel.ui.theme.SentinelTheme

/**
 * Navigation button with an icon, a label and an optional badge and indicator dots.
 *
 * @param label The text to show below the icon.
 * @param icon The [ImageVector] to show when the item is not active.
 * @param selectedIcon The [ImageVector] to show when the item is active.
 * @param isSelected Whether this item is the currently active item.
 * @param isExpanded Whether this item is focused (its sub-menu bubble is open).
 * @param onClick The lambda for when the button is clicked.
 * @param modifier The Modifier to be applied to the button.
 * @param onLongPress Optional lambda for when the button is long-clicked.
 * @param showDots Whether to draw the small indicator dots below the label.
 * @param showBadge Whether to overlay the notification badge.
 * @param badgeBorderColor The border color of the notification badge.
 * @param enabled Whether the button is enabled.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SentinelNavButton(
    label: String,
    icon: ImageVector,
    selectedIcon: ImageVector,
    isSelected: Boolean,
    isExpanded: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongPress: (() -> Unit)? = null,
    showDots: Boolean = false,
    showBadge: Boolean = false,
    badgeBorderColor: Color = MaterialTheme.colorScheme.surface,
    enabled: Boolean = true
) {
    // An item counts as active when either selected or focused, but a disabled item never does, so
    // a selected disabled item still shows the outlined icon and normal weight.
    val isActive = (isSelected || isExpanded) && enabled
    
    val shownIcon = if (isActive) selectedIcon else icon
    
    val iconSize by animateDpAsState(
        targetValue = if (isActive) 30.dp else 26.dp,
        animationSpec = tween(durationMillis = 200),
        label = "IconSizeAnimation"
    )
    
    // The disabled check comes first so it overrides the active colour; disabled content uses
    // onSurfaceVariant at 38% alpha.
    val contentColor = if (!enabled) {
        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
    } else if (isActive) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }

    // Remembered so the same interaction source survives recomposition; indication is null, so
    // presses show no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    // The fixed 74x62 dp size keeps the button's footprint constant while the icon animates
    // between 26 and 30 dp, so neighbouring items do not shift.
    Column(
        modifier = modifier
            .size(width = 74.dp, height = 62.dp)
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onLongClick = onLongPress,
                onClick = onClick
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            contentAlignment = Alignment.TopEnd
        ) {
            Icon(
                imageVector = shownIcon,
                contentDescription = label,
                modifier = Modifier.size(iconSize),
                tint = contentColor
            )
            
            // The badge is hidden on disabled items even when showBadge is true.
            if (showBadge && enabled) {
                // The offset pushes the badge 5 dp right and 3 dp up from the icon's top-end
                // corner.
                SentinelNotificationBadge(
                    modifier = Modifier.offset(x = 5.dp, y = (-3).dp),
                    borderColor = badgeBorderColor,
                    size = 13.dp,
                    borderWidth = 3.dp
                )
            }
        }
        
        Spacer(modifier = Modifier.height(2.dp))
        
        Text(
            text = label,
            color = contentColor,
            fontSize = 11.5.sp,
            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )

        // The extra spacer is only added with the dots, so the label stays centred without them.
        if (showDots && enabled) {
            Spacer(modifier = Modifier.height(2.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // copy(alpha) replaces the colour's alpha rather than multiplying it, so the
                // disabled 0.38 would be lost here; this never happens because dots are only drawn
                // when enabled.
                Surface(
                    modifier = Modifier.size(3.dp),
                    shape = CircleShape,
                    color = contentColor.copy(alpha = if (isActive) 0.85f else 0.45f)
                ) {}
                Surface(
                    modifier = Modifier.size(3.dp),
                    shape = CircleShape,
                    color = contentColor.copy(alpha = if (isActive) 0.85f else 0.45f)
                ) {}
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun SentinelNavButtonPreview() {
    SentinelTheme {
    }
}
