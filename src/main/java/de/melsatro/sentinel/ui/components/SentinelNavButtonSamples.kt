package de.melsatro.sentinel.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material.icons.outlined.Widgets
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Each val is one shared instance, so every use of the empty lambdas reuses the same object.
 */
internal object SentinelNavButtonSamples {
    // Empty composable content
    internal val emptyContent: @Composable () -> Unit = {}

    // Empty composable content
    internal val emptyPreviewContent: @Composable () -> Unit = {}

    /**
     * Both icon variants, the two flags and an empty click handler are fixed; the button always
     * shows its label and animates its icon.
     */
    internal val featuresButtonPreview: @Composable () -> Unit = {
        SentinelNavButton(
            "Funktionen",
            Icons.Outlined.Widgets,
            Icons.Default.Widgets,
            true,
            false,
            {},
            Modifier
        )
    }
}
