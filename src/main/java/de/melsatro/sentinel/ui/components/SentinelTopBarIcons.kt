/*
 * Supplies top-bar icon content as composable lambda values; each draws an outlined Material icon
 * at a fixed size, with a colour read from MaterialTheme during composition so it follows the
 * active theme. Two private lambdas render SentinelTopBar with sample text and empty callbacks.
 */
package de.melsatro.sentinel.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.LocalCafe
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.R

/**
 * Arguments follow Icon's positional order (image, description, modifier, tint); the description
 * is a localized string resource.
 */
internal val navBackIconLambda: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Outlined.ArrowBack,
        androidx.compose.ui.res.stringResource(R.string.nav_back),
        Modifier.size(24.dp),
        MaterialTheme.colorScheme.onSurface
    )
}

/**
 * Unlike the other icons, its description is fixed English text and its size is 22dp.
 */
internal val supportCoffeeIconLambda: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.LocalCafe,
        contentDescription = "Support Coffee",
        modifier = Modifier.size(22.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

internal val settingsIconLambda: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Settings,
        androidx.compose.ui.res.stringResource(R.string.nav_settings),
        Modifier.size(24.dp),
        MaterialTheme.colorScheme.onSurfaceVariant
    )
}

private val sentinelTopBarPreviewLambda: @Composable () -> Unit = {
    SentinelTopBar(
        title = "Sentinel",
        subtitle = "Test Device • Auditor",
        onSecondaryAction = {},
        onAction = {}
    )
}

/**
 * Settings form: no subtitle, with showBackButton set and an empty onNavigationClick.
 */
private val settingsTopBarPreviewLambda: @Composable () -> Unit = {
    SentinelTopBar(
        title = "Settings",
        onSecondaryAction = {},
        onAction = {},
        showBackButton = true,
        onNavigationClick = {}
    )
}
