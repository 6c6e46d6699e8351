/*
 * Defines ready-made composable slot lambdas for the tools screen: a lock icon, button labels, a
 * close icon and vertical gaps for lazy lists. Keeping them as properties of one object means
 * callers pass the same lambda instances into slot parameters instead of writing them inline.
 */
package de.melsatro.sentinel.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.melsatro.sentinel.R

object ToolsScreenSlots {
    /**
     * Shows the lock icon at 28dp, centered in its Box and tinted with the theme's primary color;
     * a null content description leaves it unannounced by screen readers.
     */
    internal val lockIconBox: @Composable () -> Unit = { Box(
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.Lock,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(28.dp),
            )
        }
    }

    /**
     * The RowScope receiver lets this be passed straight to a button's content slot; the label
     * comes from string resources and is set in bold.
     */
    internal val gotoStatusButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.tools_btn_goto_status), fontWeight = FontWeight.Bold) }

    internal val okButtonText: @Composable RowScope.() -> Unit = { Text("OK") }

    /**
     * The LazyItemScope receiver lets this be passed directly as item content in a lazy list; it
     * gives an 8dp gap, half of spacerItem's.
     */
    internal val smallSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    /**
     * Unlike the lock icon, this one carries a content description, so screen readers announce it.
     */
    internal val closeIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, contentDescription = "Schließen", modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant) }

    internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }
}
