/*
 * Builds Material 3 light and dark colour schemes from the palette. Roles not set here keep the
 * Material defaults. SentinelTheme picks one scheme and tints the status bar to its background,
 * setting the icon contrast to match. It then rebuilds LocalDensity with a font scale from
 * FontSizeHelper before MaterialTheme applies the scheme and SentinelTypography to the content.
 */
package de.melsatro.sentinel.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.core.view.WindowCompat
import de.melsatro.sentinel.util.FontSizeHelper

private val LightColorScheme = lightColorScheme(
    primary = LightPrimary,
    onPrimary = LightOnPrimary,
    secondary = LightSecondary,
    onSecondary = LightOnSecondary,
    background = LightBackground,
    surface = LightSurface,
    surfaceVariant = LightSurfaceVariant,
    outline = LightOutline
)

private val DarkColorScheme = darkColorScheme(
    primary = DarkPrimary,
    onPrimary = DarkOnPrimary,
    secondary = DarkSecondary,
    onSecondary = DarkOnSecondary,
    background = DarkBackground,
    surface = DarkSurface,
    surfaceVariant = DarkSurfaceVariant,
    outline = DarkOutline
)

@Composable
fun SentinelTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    val view = LocalView.current
    val context = LocalContext.current

    // Edit mode is the layout preview, where there is no real Activity window. FontSizeHelper is
    // skipped there too.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the status bar follows a change
        // of darkTheme.
        SideEffect {
            // If the view's context is not an Activity itself, window stays null and the status
            // bar is left untouched.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                window.statusBarColor = colorScheme.background.toArgb()
                // A light appearance means dark icons. It is set only for the light theme so the
                // icons stay readable on the light background.
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
            }
        }
    }

    val baseDensity = LocalDensity.current
    val effectiveFontScale = if (!view.isInEditMode) {
        FontSizeHelper.getEffectiveFontScale(context, baseDensity.fontScale)
    } else {
        baseDensity.fontScale
    }

    // Pixel density is kept and only fontScale is replaced, so dp layouts are unchanged while all
    // sp text scales. If the helper returned 1.2, a 14sp style would draw at 16.8dp.
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = baseDensity.density,
            fontScale = effectiveFontScale
        )
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = SentinelTypography,
            content = content
        )
    }
}
