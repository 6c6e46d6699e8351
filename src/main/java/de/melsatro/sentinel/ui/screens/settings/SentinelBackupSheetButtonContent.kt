/*
 * Holds two reusable composable row bodies, copy and paste, each drawing an outlined icon followed
 * by a German text label. Both are RowScope extensions, so they only run inside a Row-based
 * content slot, and as object fields one lambda instance serves every caller.
 */
package de.melsatro.sentinel.ui.screens.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared button content of [SentinelBackupSettingsSheet]: the copy and paste
 * buttons, each a leading icon followed by its label.
 */
object SentinelBackupSheetButtonContent {
    @JvmField
    val copyLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @androidx.compose.runtime.Composable {
            // The icon has a null contentDescription, so accessibility reads only the following
            // label; the 6 dp end padding separates icon from text.
            androidx.compose.material3.Icon(
                imageVector = Icons.Outlined.ContentCopy,
                contentDescription = null,
                modifier = Modifier.padding(end = 6.dp),
            )
            Text("Kopieren")
        }

    /**
     * Same layout as copyLambda, differing only in icon and label.
     */
    @JvmField
    val pasteLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @androidx.compose.runtime.Composable {
            androidx.compose.material3.Icon(
                imageVector = Icons.Outlined.ContentPaste,
                contentDescription = null,
                modifier = Modifier.padding(end = 6.dp),
            )
            Text("Einfügen")
        }
}
