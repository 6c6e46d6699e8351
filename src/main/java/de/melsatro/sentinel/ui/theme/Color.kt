/*
 * Defines fixed light and dark colour palettes, including semantic success, warning and error
 * colours, and composable helpers that pick the light or dark variant from an isDark flag that
 * defaults to the system dark-mode setting. sentinelThreatColor maps a tier string onto one of
 * those three semantic helpers, so every tier colour follows the same light/dark choice.
 */
package de.melsatro.sentinel.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each value is packed as 0xAARRGGBB with full alpha, so none of these colours is translucent.
 */
val LightBackground = Color(0xFFF8FAFC)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFF1F5F9)
val LightPrimary = Color(0xFF0284C7)
val LightOnPrimary = Color(0xFFFFFFFF)
val LightSecondary = Color(0xFF0F172A)
val LightOnSecondary = Color(0xFFFFFFFF)
val LightOutline = Color(0xFFE2E8F0)

// Semantic
val LightSuccess = Color(0xFF059669)
val LightWarning = Color(0xFFD97706)
val LightError = Color(0xFFDC2626)

/**
 * In the dark palette primary and secondary use the same colour, unlike the light palette.
 */
val DarkBackground = Color(0xFF0B0F19)
val DarkSurface = Color(0xFF111827)
val DarkSurfaceVariant = Color(0xFF1E293B)
val DarkPrimary = Color(0xFF38BDF8)
val DarkOnPrimary = Color(0xFF0F172A)
val DarkSecondary = Color(0xFF38BDF8)
val DarkOnSecondary = Color(0xFF0F172A)
val DarkOutline = Color(0xFF334155)

val DarkSuccess = Color(0xFF10B981)
val DarkWarning = Color(0xFFF59E0B)
val DarkError = Color(0xFFEF4444)

// The same semantic colours under the lower-case names the screens use (own JVM names, as the
// getters would clash with the capitalised ones).
@get:JvmName("lightSuccessAlias") val lightSuccess = LightSuccess
@get:JvmName("lightWarningAlias") val lightWarning = LightWarning
@get:JvmName("lightErrorAlias") val lightError = LightError
@get:JvmName("darkSuccessAlias") val darkSuccess = DarkSuccess
@get:JvmName("darkWarningAlias") val darkWarning = DarkWarning
@get:JvmName("darkErrorAlias") val darkError = DarkError

/**
 * Passing isDark explicitly lets a caller force either palette regardless of the system setting.
 */
@Composable
fun sentinelSuccessColor(isDark: Boolean = isSystemInDarkTheme()): Color =
    if (isDark) DarkSuccess else LightSuccess

@Composable
fun sentinelWarningColor(isDark: Boolean = isSystemInDarkTheme()): Color =
    if (isDark) DarkWarning else LightWarning

@Composable
fun sentinelErrorColor(isDark: Boolean = isSystemInDarkTheme()): Color =
    if (isDark) DarkError else LightError

@Composable
fun sentinelThreatColor(
    tier: String,
    exceedsCrit: Boolean = false,
    isDark: Boolean = isSystemInDarkTheme()
): Color = when {
    // Tier matching is exact and case-sensitive, and exceedsCrit forces the error colour whatever
    // the tier. For example, tier "SAFE" with exceedsCrit true gives the error colour.
    tier == "MALICIOUS" || tier == "CRITICAL" || tier == "DANGER" || tier == "HIGH" || exceedsCrit -> sentinelErrorColor(isDark)
    // Any string not listed here or above falls to the success colour, including an empty string
    // or "malicious" in lower case.
    tier == "SUSPICIOUS" || tier == "RISKY" || tier == "MODERATE" || tier == "WARNING" -> sentinelWarningColor(isDark)
    else -> sentinelSuccessColor(isDark)
}
