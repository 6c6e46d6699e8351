/*
 * Holds composable lambdas as top-level values for use as slot content. The surface value passes
 * the content value to Surface, so the firewall screen draws on Surface's default themed
 * background.
 */
package de.melsatro.sentinel.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The fixed white tint replaces the surrounding content color that Icon would otherwise use.
 */
val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "Close",
        modifier = Modifier.size(16.dp),
        tint = Color.White,
    )
}

val firewallScreenContent: @Composable () -> Unit = {
    FirewallScreen()
}

val firewallScreenSurface: @Composable () -> Unit = {
    Surface(content = firewallScreenContent)
}
