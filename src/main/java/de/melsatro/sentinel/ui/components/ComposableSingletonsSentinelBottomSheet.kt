package de.melsatro.sentinel.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$SentinelBottomSheetKt` {
    // Drag handle tinted with a faded variant of the surface colour
    internal val `lambda$_46594945`: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle(
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
        )
    }

    /**
     * Typed as ColumnScope content, so it can only be invoked from a column-like scope; it is
     * passed to the sheet below as its body.
     */
    internal val `lambda$456373360`: @Composable ColumnScope.() -> Unit = {
        Text(
            "Hier stehen vertiefende Informationen oder Einstellungsm\u00f6glichkeiten f\u00fcr den Benutzer.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Title and icon are fixed here, and the first argument is an empty lambda, so whatever the
     * sheet invokes through it has no effect.
     */
    internal val `lambda$_1588274561`: @Composable () -> Unit = {
        SentinelBottomSheet(
            {},
            Modifier,
            "Sicherheits-Optionen",
            Icons.Outlined.Security,
            `lambda$456373360`
        )
    }
}
