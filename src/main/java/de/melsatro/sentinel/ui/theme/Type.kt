/*
 * Maps the SentinelTypeScale sizes onto six Material 3 Typography slots with fixed weights and
 * line heights. Every other slot keeps the Material default. SentinelTheme hands this object to
 * MaterialTheme, so its sp sizes are scaled by the font scale set there.
 */
package de.melsatro.sentinel.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Body Major fills bodyLarge and Label Caption fills labelMedium. Each line height sits 4 to 6sp
 * above its font size, for example 14sp text on 20sp lines.
 */
val SentinelTypography = Typography(
    // Title Large (20sp)
    titleLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Bold,
        fontSize = SentinelTypeScale.TitleLarge,
        lineHeight = 26.sp
    ),
    // Title Medium (16sp)
    titleMedium = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Bold,
        fontSize = SentinelTypeScale.TitleMedium,
        lineHeight = 22.sp
    ),
    // Body Major (14sp, medium weight)
    bodyLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Medium,
        fontSize = SentinelTypeScale.BodyMajor,
        lineHeight = 20.sp
    ),
    // Body Medium (12sp, normal weight)
    bodyMedium = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = SentinelTypeScale.BodyMedium,
        lineHeight = 16.sp
    ),
    // Label Caption (11sp)
    labelMedium = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.SemiBold,
        fontSize = SentinelTypeScale.LabelCaption,
        lineHeight = 15.sp
    ),
    // Micro Label (10sp)
    labelSmall = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Medium,
        fontSize = SentinelTypeScale.MicroLabel,
        lineHeight = 14.sp
    )
)
