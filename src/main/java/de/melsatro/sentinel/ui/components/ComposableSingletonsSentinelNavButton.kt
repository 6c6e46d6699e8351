package de.melsatro.sentinel.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material.icons.outlined.Widgets
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Each val is one shared instance, so every use of the empty lambdas reuses the same object.
 */
internal object ComposableSingletonsSentinelNavButtonKt {
    // Empty composable content
    internal val `lambda$1918865837`: @Composable () -> Unit = {}

    // Empty composable content
    internal val `lambda$_1699588202`: @Composable () -> Unit = {}

    /**
     * Both icon variants, the two flags and an empty click handler are fixed; the button always
     * shows its label and animates its icon.
     */
    internal val `lambda$_1328792195`: @Composable () -> Unit = {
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
