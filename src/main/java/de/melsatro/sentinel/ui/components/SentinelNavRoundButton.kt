/*
 * Draws a round navigation button made of a pulsing radial glow, a dark circular hull with a
 * MiniCortexGlobe inside, an XP arc around the hull's edge, and a text label below. Level and
 * progress come from CortexGamificationStore, and the glow-animation switch comes from
 * MiniCortexStore. All of these feed Compose animations that drive size, glow, globe fade and arc
 * length. Only the hull reacts to taps, and the preview at the end shows the selected state inside
 * SentinelTheme.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.melsatro.sentinel.gamification.CortexGamificationStore
import de.melsatro.sentinel.sync.MiniCortexStore
import de.melsatro.sentinel.ui.theme.SentinelTheme

/**
 * Selection enlarges the hull, recolours the glow, border and label, and starts the globe
 * animation; isSubmergedEffect fades the globe out and back in; enabled gates only the click, not
 * the visuals.
 */
@Composable
fun SentinelNavRoundButton(
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    isSubmergedEffect: Boolean = false,
    enabled: Boolean = true
) {
    val context = LocalContext.current
    // The remember blocks have no keys, so each store is looked up once per time this composable
    // enters composition and is reused on every recomposition.
    val gamificationStore = remember { CortexGamificationStore.getInstance(context) }
    val cortexStore = remember { MiniCortexStore.getInstance(context) }
    
    // cortexStore may be null, so the static isAnimationEnabled(context) is the fallback; when the
    // store exists, reading the state's value makes the button recompose whenever the flag flips.
    val cortexAnimationEnabled = cortexStore?.animationEnabledState?.value ?: MiniCortexStore.isAnimationEnabled(context)
    
    // Derived gamification states
    val level by gamificationStore.levelState
    val xp by gamificationStore.xpState
    val xpForNextLevel = gamificationStore.xpForNextLevel
    // The ratio is animated over 600 ms rather than drawn directly, so an XP gain grows the arc
    // smoothly; the arc sweeps 360 times this value, e.g. 0.25 gives 90 degrees.
    val progressRatio = gamificationStore.progressRatio
    
    // Animated progress value for the XP ring arc
    val animatedProgress by animateFloatAsState(
        targetValue = progressRatio,
        animationSpec = tween(durationMillis = 600, easing = FastOutSlowInEasing),
        label = "CortexXpProgressArc"
    )

    // Animated state for the Cortex submerging effect (0.0 = submerged, 1.0 = visible)
    val animatedSubmergeRatio by animateFloatAsState(
        targetValue = if (isSubmergedEffect) 0f else 1f,
        animationSpec = if (isSubmergedEffect) tween(durationMillis = 150, easing = FastOutSlowInEasing) 
                        else tween(durationMillis = 200, delayMillis = 180, easing = FastOutSlowInEasing),
        label = "CortexNavSubmergeAnimation"
    )
    
    // Pulsing glow alpha and scale
    val infiniteTransition = rememberInfiniteTransition(label = "ShieldGlowTransition")
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 0.75f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "GlowAlpha"
    )
    val glowScaleValue by infiniteTransition.animateFloat(
        initialValue = 1.05f,
        targetValue = 1.25f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "GlowScale"
    )

    // With animation off, the glow is frozen near the low end of its ranges, at alpha 0.45 and
    // scale 1.08.
    val animatedGlowAlpha = if (cortexAnimationEnabled) glowAlpha else 0.45f
    val animatedGlowScale = if (cortexAnimationEnabled) glowScaleValue else 1.08f

    // Button size
    val buttonSize by animateDpAsState(
        targetValue = if (isSelected) 60.dp else 56.dp,
        animationSpec = tween(durationMillis = 250),
        label = "ButtonSizeAnimation"
    )

    val secondaryAccent = Color(0xFF06B6D4)
    // Glow stop alphas scale with the pulse: at the 0.75 peak the centre gets 0.5625, the middle
    // 0.2625 and the 0.8 stop 0.09, fading to transparent at the rim.
    val accentColor = if (isSelected) secondaryAccent else Color(0xFFA855F7)

    // Radial glowing background behind the button
    val brainGlow = Brush.radialGradient(
        0.0f to accentColor.copy(alpha = animatedGlowAlpha * 0.75f),
        0.5f to accentColor.copy(alpha = animatedGlowAlpha * 0.35f),
        0.8f to secondaryAccent.copy(alpha = animatedGlowAlpha * 0.12f),
        1.0f to Color.Transparent
    )

    // Label text color
    val textColor = if (isSelected) {
        // Selected labels use a fixed colour; unselected ones follow the theme at 70% alpha, so
        // they adapt to light and dark schemes.
        Color(0xFF38BDF8)
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
    }

    // offset moves the drawing up without changing the measured size, so the parent still reserves
    // space at the unshifted position.
    Column(
        modifier = modifier.offset(y = (-18).dp), // Lifted upward
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A fixed 96 dp box keeps the layout steady while the hull animates between 56 and 60 dp
        // and the glow reaches at most 60 x 1.25 = 75 dp.
        Box(
            modifier = Modifier.size(96.dp),
            contentAlignment = Alignment.Center
        ) {
            // Glow layer behind the hull
            Box(
                modifier = Modifier
                    .size(buttonSize * animatedGlowScale)
                    .clip(CircleShape)
                    .background(brainGlow)
            )

            // Hull background
            val hullBgColor = Color(0xFF060913)
            
            // Sweep-gradient border when selected, faint ring otherwise
            val hullBorder = if (isSelected) {
                // The sweep colours start and end on the same blue, so the border has no visible
                // seam where the gradient wraps.
                BorderStroke(
                    width = 2.5.dp,
                    brush = Brush.sweepGradient(
                        colors = listOf(
                            Color(0xFF38BDF8),
                            Color(0xFFC084FC),
                            Color(0xFF38BDF8)
                        )
                    )
                )
            } else {
                // Unselected hulls get a thinner, semi-transparent solid ring instead of the
                // gradient.
                BorderStroke(
                    width = 1.5.dp,
                    color = Color(0xFF38BDF8).copy(alpha = 0.45f)
                )
            }

            // The border is applied before clip so its stroke is not cut off; indication = null
            // means taps give no ripple or press highlight.
            Box(
                modifier = Modifier
                    .size(buttonSize)
                    .border(hullBorder, CircleShape)
                    .clip(CircleShape)
                    .background(hullBgColor)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = enabled,
                        onClick = onClick
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Globe fills the hull, slightly inset
                MiniCortexGlobe(
                    size = buttonSize - 4.dp,
                    animate = isSelected,
                    alpha = animatedSubmergeRatio
                )

                // XP progress ring
                if (animatedProgress > 0.005f) {
                    // The arc is skipped below 0.005, so zero or near-zero progress draws nothing
                    // rather than a round-capped stub.
                    Canvas(modifier = Modifier.fillMaxSize().padding(1.5.dp)) {
                        val strokeWidth = 2.2.dp.toPx()
                        // A stroke is centred on its path, so subtracting its width keeps it
                        // inside the canvas: a 60 dp hull minus 3 dp padding gives 57 dp, and
                        // minus 2.2 dp of stroke gives a 54.8 dp diameter, inset 1.1 dp per side.
                        val diameter = size.minDimension - strokeWidth
                        val topLeft = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
                        val arcSize = Size(diameter, diameter)

                        // XP ring gradient: sky blue -> amber -> violet -> sky blue
                        val xpGradientBrush = Brush.sweepGradient(
                            colors = listOf(
                                Color(0xFF38BDF8),
                                Color(0xFFF59E0B),
                                Color(0xFFC084FC),
                                Color(0xFF38BDF8)
                            )
                        )

                        // The arc starts at -90 degrees, the top, and runs clockwise, so a
                        // progress of 0.5 ends at the bottom.
                        drawArc(
                            brush = xpGradientBrush,
                            startAngle = -90f,
                            sweepAngle = 360f * animatedProgress,
                            useCenter = false,
                            topLeft = topLeft,
                            size = arcSize,
                            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                        )
                    }
                }
            }
        }

        // Nav label, the level unless a label is given
        Spacer(modifier = Modifier.height(2.dp))
        // A non-null label replaces the level text entirely; otherwise level 3 shows as "Lv. 3".
        Text(
            text = label ?: "Lv. $level",
            style = MaterialTheme.typography.labelSmall,
            color = textColor,
            fontSize = 11.5.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1
        )
    }
}

@Composable
@Preview(showBackground = true)
fun SentinelNavRoundButtonPreview() {
    // The theme wrapper is needed because the button reads MaterialTheme colours and typography.
    SentinelTheme {
        // The preview passes no label, so it shows the level read from the store for the preview
        // context.
        SentinelNavRoundButton(isSelected = true, onClick = {})
    }
}
