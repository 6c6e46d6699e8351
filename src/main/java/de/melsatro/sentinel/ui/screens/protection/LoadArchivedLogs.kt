/*
 * Loads the next page of archived audit log entries into Compose state and keeps only blocked
 * events. It sets the loading flag, then reads up to 50 raw JSON entries that follow everything
 * already shown. Blocked entries become ConnectionLogItem values and are appended to the archived
 * list. The more-available flag is cleared when a read returns nothing or a short page.
 */
package de.melsatro.sentinel.ui.screens.protection

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.melsatro.sentinel.logging.AuditLogFileManager
import de.melsatro.sentinel.ui.screens.firewall.ConnectionLogItem

internal suspend fun loadArchivedLogs(
    auditLogManager: AuditLogFileManager,
    isLoadingArchived: MutableState<Boolean>,
    liveLogs: State<List<ConnectionLogItem>>,
    archivedLogs: MutableState<List<ConnectionLogItem>>,
    hasMoreArchived: MutableState<Boolean>
) {
    isLoadingArchived.value = true
    // The next page starts after all entries that are already shown
    val offset = liveLogs.value.size + archivedLogs.value.size
    // Example: with 150 live items and 50 archived items shown, reading starts at offset 200.
    val rawLogs = auditLogManager.readHistoricalEvents(offset, 50)
    if (rawLogs.isEmpty()) {
        // An empty read means nothing lies past this offset, so paging stops.
        hasMoreArchived.value = false
    } else {
        // Entries whose is_blocked flag is false are dropped, and a missing flag counts as
        // blocked. Empty strings in optional fields become null.
        val newItems = rawLogs.mapNotNull { json ->
            if (!json.optBoolean("is_blocked", true)) return@mapNotNull null
            ConnectionLogItem(
                appName = json.optString("app_name", "App"),
                packageName = json.optString("package_name", "com.app"),
                reason = json.optString("reason", "Blockiert"),
                count = json.optInt("count", 1),
                timestamp = json.optLong("last_blocked_at", System.currentTimeMillis()),
                isBlocked = true,
                dstIp = json.optString("dst_ip", "").ifEmpty { null },
                dstPort = json.optInt("dst_port", 0),
                protocol = json.optString("protocol", "").ifEmpty { null },
                domain = json.optString("domain", "").ifEmpty { null },
                httpMethod = json.optString("http_method", "").ifEmpty { null },
                httpPath = json.optString("http_path", "").ifEmpty { null },
                httpHost = json.optString("http_host", "").ifEmpty { null },
                httpUserAgent = json.optString("http_user_agent", "").ifEmpty { null },
                httpPayloadPreview = json.optString("http_payload_preview", "").ifEmpty { null },
                hasSensitiveCleartextParam = json.optBoolean("has_sensitive_cleartext_param", false),
                hasCleartextTracking = json.optBoolean("has_cleartext_tracking", false),
                eventType = json.optString("event_type", "firewall")
            )
        }
        // Assigning a new list, rather than changing the old one, is what lets observers of the
        // state see the update.
        archivedLogs.value = archivedLogs.value + newItems
        // The count uses raw entries, so a full page with unblocked entries does not end paging.
        if (rawLogs.size < 50) {
            hasMoreArchived.value = false
        }
    }
    isLoadingArchived.value = false
}
