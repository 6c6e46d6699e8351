/*
 * Turns one connection log item into up to four lines: a header with the app name and time, the
 * reason, a destination line and an HTTP request line. The last two appear only when their data is
 * present. Blocked items tint the reason with the error colour and all others with primary.
 */
package de.melsatro.sentinel.ui.screens.firewall

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.util.DateTimeHelper

/**
 * One live-log row: app, reason and time, then destination, domain and HTTP request when known.
 */
@Composable
fun ConnectionLogRowCard(item: ConnectionLogItem, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val accent = if (item.isBlocked) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    Column(modifier = modifier.padding(vertical = 8.dp)) {
        Row {
            // A count above 1 is appended, for example "Browser ×3"; a count of 1 or less shows
            // the name alone.
            Text(
                text = if (item.count > 1) "${item.appName} ×${item.count}" else item.appName,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = DateTimeHelper.formatTimeOnly(context, item.timestamp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(text = item.reason, style = MaterialTheme.typography.bodySmall, color = accent)
        val destination = listOfNotNull(
            item.domain,
            item.dstIp?.let { if (item.dstPort > 0) "$it:${item.dstPort}" else it },
            item.protocol,
        ).joinToString(" • ")
        // When domain, address and protocol are all null, the joined string is empty and the line
        // is omitted.
        if (destination.isNotEmpty()) {
            Text(text = destination, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (item.httpMethod != null) {
            // A null host or path is shown as empty text, and the line turns to the error colour
            // when either cleartext flag is set.
            Text(
                text = "${item.httpMethod} ${item.httpHost.orEmpty()}${item.httpPath.orEmpty()}",
                style = MaterialTheme.typography.bodySmall,
                color = if (item.hasSensitiveCleartextParam || item.hasCleartextTracking) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
