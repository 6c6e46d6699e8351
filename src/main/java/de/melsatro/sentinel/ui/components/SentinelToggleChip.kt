/*
 * Draws a compact, stateless toggle chip in Jetpack Compose. The caller owns the checked state: a
 * click only reports the flipped value through onCheckedChange, and the chip changes look once the
 * caller passes the new value back in. Background, content and border each get a target colour
 * from enabled and checked, and each fades through its own animateColorAsState. The content colour
 * tints both the icon and the label, and a row places the optional icon, the single-line label and
 * the optional dot.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Kompakter Toggle-Chip für Filter / binäre Optionen.
 * - Reagiert auf Klick (toggelt)
 * - Haptik beim Klicken
 * - Optionaler runder Status-Indikator
 * - Optionales Icon links
 * - Sanfte Farbübergänge (180ms)
 */
@Composable
fun SentinelToggleChip(
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    showIndicator: Boolean = false,
    selectedColor: Color = MaterialTheme.colorScheme.primary,
    enabled: Boolean = true
) {
    // Read during composition so the click lambda below can use it.
    val haptic = LocalHapticFeedback.current
    // Disabled takes precedence over checked, so a disabled chip that is checked still gets the
    // dim surfaceVariant background rather than selectedColor.
    val bgTarget = when {
        !enabled -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.20f)
        checked -> selectedColor.copy(alpha = 0.14f)
        else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
    }
    // Same precedence as the background. Unchecked content keeps 70% alpha, which stays readable
    // but is weaker than the full-alpha selectedColor used when checked.
    val contentTarget = when {
        !enabled -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
        checked -> selectedColor
        else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.70f)
    }
    // The checked border at 0.65 alpha is much stronger than the unchecked border at 0.18, so the
    // border is the main cue for selection.
    val borderTarget = when {
        !enabled -> MaterialTheme.colorScheme.outline.copy(alpha = 0.10f)
        checked -> selectedColor.copy(alpha = 0.65f)
        else -> MaterialTheme.colorScheme.outline.copy(alpha = 0.18f)
    }

    // When checked or enabled changes, each colour tweens from its current value to the new
    // target. A quick second click retargets a fade that is still running instead of jumping.
    val bgColor by animateColorAsState(bgTarget, tween(180), label = "ToggleChipBg")
    val contentColor by animateColorAsState(contentTarget, tween(180), label = "ToggleChipContent")
    val borderColor by animateColorAsState(borderTarget, tween(180), label = "ToggleChipBorder")

    // With enabled false, clickable ignores taps, so neither the haptic nor the callback fires.
    // The callback receives the negation of the checked value from this composition.
    Surface(
        modifier = modifier
            .height(30.dp)
            .clickable(
                enabled = enabled,
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onCheckedChange(!checked)
                }
            ),
        shape = RoundedCornerShape(8.dp),
        color = bgColor,
        border = BorderStroke(1.dp, borderColor)
    ) {
        // Padding is horizontal only; the row's centre alignment centres the content inside the
        // fixed 30dp height.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 0.dp)
        ) {
            // The icon has no content description, so only the label text describes the chip.
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = contentColor
                )
                // The gap sits inside the icon branch, so there is no leading space when no icon
                // is given.
                Spacer(Modifier.width(5.dp))
            }
            // Font weight switches at once when checked changes and is not animated like the
            // colours. Long labels are cut to one line with an ellipsis.
            Text(
                text = text,
                color = contentColor,
                fontSize = 11.sp,
                fontWeight = if (checked) FontWeight.SemiBold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
            if (showIndicator) {
                Spacer(Modifier.width(6.dp))
                // The dot ignores enabled, so a disabled checked chip still shows a full-strength
                // selectedColor dot. Its colour is not animated.
                val dotColor = if (checked) selectedColor
                else MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(dotColor)
                )
            }
        }
    }
}
