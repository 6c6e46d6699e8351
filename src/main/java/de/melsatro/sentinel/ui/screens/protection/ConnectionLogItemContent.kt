/*
 * Draws one row of a lazy list by taking the connection log entry at the given index and showing
 * it as a full-width card.
 */
package de.melsatro.sentinel.ui.screens.protection

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.melsatro.sentinel.ui.screens.firewall.ConnectionLogItem
import de.melsatro.sentinel.ui.screens.firewall.ConnectionLogRowCard

internal class ConnectionLogItemContent(
    private val items: List<ConnectionLogItem>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Indexing the list directly throws if the index is not below items.size.
        ConnectionLogRowCard(item = items[index], modifier = Modifier.fillMaxWidth())
    }
}
