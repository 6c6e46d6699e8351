/*
 * Shows a three-tab support screen for writing tickets, reading replies and managing diagnostic
 * logs. The selected tab and the replies state live in SupportScreen. Replies are fetched on each
 * resume through SupportTicketManager's callback, and the results are posted to the main executor
 * before they are written to Compose state. The create tab sends through the same manager and,
 * after a successful send, calls back so the cached replies are read again. The diagnostics tab
 * keeps local copies of DiagnosticLogManager's values and reads them again after each action,
 * since nothing observes that manager.
 */
package de.melsatro.sentinel.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import de.melsatro.sentinel.logging.DiagnosticLogManager
import de.melsatro.sentinel.sync.SupportTicketManager
import de.melsatro.sentinel.ui.components.SentinelCard
import de.melsatro.sentinel.ui.theme.DarkSuccess
import de.melsatro.sentinel.ui.theme.DarkWarning
import de.melsatro.sentinel.ui.theme.LightSuccess
import de.melsatro.sentinel.ui.theme.LightWarning
import de.melsatro.sentinel.ui.theme.SentinelTypeScale
import de.melsatro.sentinel.util.ImageCompressor
import de.melsatro.sentinel.util.showToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * These labels are shown as they stand, and the chosen one is passed to submitTicketAsync as the
 * category. The first entry is the default.
 */
private val supportCategories = listOf("Allgemeine Frage", "Fehler melden", "Firewall", "Werbeblocker", "Konto & Lizenz")

private val S = SupportScreenSlots

@Composable
fun SupportScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val isDark = isSystemInDarkTheme()
    // Manager callbacks go through this executor so that Compose state is written on the main
    // thread.
    val mainExecutor = remember(context) { ContextCompat.getMainExecutor(context) }
    // The tab survives configuration changes. The TabRow index is the enum's ordinal, so the
    // enum's declaration order must match the order of the three Tab calls below.
    var tab by rememberSaveable { mutableStateOf(SupportTab.CREATE) }

    // Both values are first read from the local cache during composition. They are kept with plain
    // remember, so a configuration change reads them again.
    val repliesList = remember { mutableStateOf(SupportTicketManager.getLocalCachedTickets(context)) }
    val unreadRepliesCount = remember { mutableIntStateOf(SupportTicketManager.getUnreadRepliesCount(context)) }

    // Replies are polled each time the screen is resumed; the manager posts its notification when
    // the unread count rises.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The list and the count are replaced with whatever the callback delivers,
                // whatever the success flag says.
                SupportTicketManager.fetchTicketRepliesAsync(context, object : SupportTicketManager.RepliesCallback {
                    override fun onResult(success: Boolean, replies: List<SupportTicketManager.SupportTicketReply>, unreadCount: Int) {
                        mainExecutor.execute {
                            repliesList.value = replies
                            unreadRepliesCount.intValue = unreadCount
                        }
                    }
                })
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    Column(modifier = modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab.ordinal) {
            Tab(selected = tab == SupportTab.CREATE, onClick = { tab = SupportTab.CREATE }, text = { Text("Ticket") })
            // The badge appears only for a count above zero. For example, 0 hides it and 3 shows
            // "3".
            Tab(selected = tab == SupportTab.REPLIES, onClick = { tab = SupportTab.REPLIES }, text = {
                BadgedBox(badge = {
                    if (unreadRepliesCount.intValue > 0) Badge { Text(unreadRepliesCount.intValue.toString()) }
                }) { Text("Antworten") }
            })
            Tab(selected = tab == SupportTab.DIAGNOSTICS, onClick = { tab = SupportTab.DIAGNOSTICS }, text = { Text("Diagnose") })
        }
        when (tab) {
            // After a successful send, the cached ticket list is read again so that the replies
            // tab reflects what the manager now holds.
            SupportTab.CREATE -> CreateTicketTab(onSubmitted = {
                repliesList.value = SupportTicketManager.getLocalCachedTickets(context)
            })
            SupportTab.REPLIES -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                val replies = repliesList.value
                item(content = S.repliesTopSpacer)
                // For an empty list, a placeholder offers a way back to the create tab. The items
                // call below then adds nothing because its count is 0.
                if (replies.isEmpty()) {
                    item {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("Noch keine Tickets.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.height(8.dp))
                            OutlinedButton(onClick = { tab = SupportTab.CREATE }, content = S.createTicketButtonText)
                        }
                    }
                }
                // Items are keyed by ticket id, so ids must be unique within the list, because a
                // lazy list rejects duplicate keys.
                items(
                    count = replies.size,
                    key = RepliesKeyLookup({ it.ticketId }, replies),
                    contentType = RepliesContentTypeLookup(RepliesNullContentType, replies),
                    itemContent = RepliesItemContent(replies, isDark, context, repliesList, unreadRepliesCount)
                )
            }
            SupportTab.DIAGNOSTICS -> DiagnosticsTab()
        }
    }
}

@Composable
private fun CreateTicketTab(onSubmitted: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val mainExecutor = remember(context) { ContextCompat.getMainExecutor(context) }
    // The category, message and diagnostics switch survive configuration changes. The open menu,
    // the screenshot and the sending flag do not.
    var category by rememberSaveable { mutableStateOf(supportCategories.first()) }
    var categoryMenuOpen by remember { mutableStateOf(false) }
    var ticketMessage by rememberSaveable { mutableStateOf("") }
    var includeDiagnostics by rememberSaveable { mutableStateOf(false) }
    var screenshot by remember { mutableStateOf<ImageCompressor.CompressedImageResult?>(null) }
    var isSending by remember { mutableStateOf(false) }

    // A cancelled picker delivers a null uri, which is ignored.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            scope.launch {
                // Compression runs off the main thread. A null result shows a toast and is still
                // assigned, so a previously attached screenshot is dropped.
                val result = withContext(Dispatchers.IO) { ImageCompressor.compressAndSanitize(context, uri) }
                if (result == null) context.showToast("Bild konnte nicht gelesen werden.")
                screenshot = result
            }
        }
    }

    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item(content = S.createTicketTopSpacer)
        item {
            Box {
                // The field is read-only and ignores edits, so the category can change only
                // through the dropdown below.
                OutlinedTextField(
                    value = category,
                    onValueChange = {},
                    readOnly = true,
                    label = S.categoryLabel,
                    modifier = Modifier.fillMaxWidth(),
                    trailingIcon = {
                        TextButton(onClick = { categoryMenuOpen = true }) { Text("▾") }
                    }
                )
                DropdownMenu(expanded = categoryMenuOpen, onDismissRequest = { categoryMenuOpen = false }) {
                    supportCategories.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option) },
                            onClick = { category = option; categoryMenuOpen = false },
                            trailingIcon = if (option == category) S.selectedCategoryIcon else null
                        )
                    }
                }
            }
        }
        item {
            OutlinedTextField(
                value = ticketMessage,
                onValueChange = { ticketMessage = it },
                placeholder = S.messageHint,
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp)
            )
        }
        item {
            val shot = screenshot
            // With no screenshot, the surface opens the system picker, limited to images.
            // Otherwise a preview row with a remove button is shown.
            if (shot == null) {
                Surface(
                    onClick = { pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    content = S.attachScreenshotRow
                )
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // If the result has no preview bitmap, only the size text and the remove
                    // button appear.
                    shot.previewBitmap?.let { bitmap ->
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.height(96.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // The size uses integer division, so 1536 bytes shows "1 KB" and anything
                    // under 1024 bytes shows "0 KB".
                    Text("${shot.width}×${shot.height}, ${shot.sizeBytes / 1024} KB", modifier = Modifier.weight(1f), fontSize = SentinelTypeScale.labelCaption)
                    IconButton(onClick = { screenshot = null }, content = S.removeScreenshotIcon)
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Diagnose-Protokolle anhängen", modifier = Modifier.weight(1f))
                Switch(checked = includeDiagnostics, onCheckedChange = { includeDiagnostics = it })
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // This clears the message, the screenshot and the switch, but leaves the chosen
                // category in place.
                TextButton(
                    onClick = { ticketMessage = ""; screenshot = null; includeDiagnostics = false },
                    content = S.cancelButtonText
                )
                // The button stays disabled while a send is pending or the message is blank. For
                // example, a message of only spaces keeps it off.
                Button(
                    onClick = {
                        isSending = true
                        SupportTicketManager.submitTicketAsync(
                            context, category, ticketMessage, includeDiagnostics, screenshot?.base64Data,
                            object : SupportTicketManager.TicketCallback {
                                override fun onResult(success: Boolean, message: String, ticketId: String?, batchId: String?) {
                                    // The manager answers on its worker thread.
                                    mainExecutor.execute {
                                        // The manager's message is shown whether or not the send
                                        // succeeded. On failure the form is kept, so the same
                                        // input can be sent again.
                                        isSending = false
                                        context.showToast(message)
                                        if (success) {
                                            ticketMessage = ""
                                            screenshot = null
                                            includeDiagnostics = false
                                            // The parent is told only after a successful send.
                                            onSubmitted()
                                        }
                                    }
                                }
                            }
                        )
                    },
                    enabled = !isSending && ticketMessage.isNotBlank(),
                    modifier = Modifier.weight(1f)
                ) { Text("Ticket senden") }
            }
        }
    }
}

@Composable
private fun DiagnosticsTab() {
    val context = LocalContext.current
    // These are one-time snapshots of the manager's values. Each callback below reads the affected
    // values again after acting.
    var enabled by remember { mutableStateOf(DiagnosticLogManager.isEnabled(context)) }
    var logCount by remember { mutableIntStateOf(DiagnosticLogManager.getLogCount(context)) }
    var lastSync by remember { mutableLongStateOf(DiagnosticLogManager.getLastSyncTimestamp(context)) }
    var lastStatus by remember { mutableStateOf(DiagnosticLogManager.getLastSyncStatus(context)) }
    var isSending by remember { mutableStateOf(false) }

    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item(content = S.diagnosticsTopSpacer)
        item {
            SentinelCard(
                content = DiagnosticsCardLambda(
                    enabled = enabled,
                    lastStatus = lastStatus,
                    count = logCount,
                    lastSync = lastSync,
                    onEnabledChange = { value ->
                        enabled = value as Boolean
                        DiagnosticLogManager.setEnabled(context, enabled)
                        logCount = DiagnosticLogManager.getLogCount(context)
                    },
                    isSending = isSending,
                    onSend = {
                        isSending = true
                        // The manager delivers the result on the main thread.
                        DiagnosticLogManager.sendDiagnosticsAsync(context) { _, message, _ ->
                            isSending = false
                            context.showToast(message)
                            // After a send, the count, the time and the status are all read again,
                            // because the send can change each of them.
                            logCount = DiagnosticLogManager.getLogCount(context)
                            lastSync = DiagnosticLogManager.getLastSyncTimestamp(context)
                            lastStatus = DiagnosticLogManager.getLastSyncStatus(context)
                        }
                    },
                    onClear = {
                        DiagnosticLogManager.clearLogs(context)
                        logCount = DiagnosticLogManager.getLogCount(context)
                    }
                )
            )
        }
    }
}

/**
 * This composable holds no state: it draws only the values and callbacks it is given. The caller
 * must refresh those values after each callback.
 */
@Composable
internal fun ColumnScope.DiagnosticsCardContent(
    enabled: Boolean,
    lastStatus: String,
    count: Int,
    lastSync: Long,
    onEnabledChange: (Any) -> Unit,
    isSending: Boolean,
    onSend: () -> Unit,
    onClear: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Anonyme Diagnose-Protokolle", fontWeight = FontWeight.Bold)
            Text("$count Einträge", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = SentinelTypeScale.labelCaption)
        }
        Switch(checked = enabled, onCheckedChange = { onEnabledChange(it) })
    }
    Spacer(Modifier.height(8.dp))
    // A timestamp of 0 or below shows "noch nie". Any other value is formatted as day, month,
    // year, hour and minute in the device's default locale.
    val lastSyncText = if (lastSync > 0L) {
        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(lastSync))
    } else {
        "noch nie"
    }
    Text("Letzte Übertragung: $lastSyncText", fontSize = SentinelTypeScale.labelCaption)
    // A blank status hides this line entirely.
    if (lastStatus.isNotBlank()) {
        Text(lastStatus, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = SentinelTypeScale.labelCaption)
    }
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both buttons are disabled while a send is pending, so the logs cannot be cleared during
        // a transfer.
        Button(onClick = onSend, enabled = !isSending, modifier = Modifier.weight(1f), content = S.sendDiagnosticsButtonText)
        OutlinedButton(onClick = onClear, enabled = !isSending, modifier = Modifier.weight(1f), content = S.clearDiagnosticsButtonText)
    }
}

@Composable
internal fun ReplyCardItem(
    reply: SupportTicketManager.SupportTicketReply,
    isDark: Boolean,
    onRead: () -> Unit
) {
    // Statuses of "closed" or "resolved", in any letter case such as "Resolved", get the success
    // colour. Any other status, including an empty one, gets the warning colour.
    val closed = reply.status.equals("closed", ignoreCase = true) || reply.status.equals("resolved", ignoreCase = true)
    val statusColor = when {
        closed -> if (isDark) DarkSuccess else LightSuccess
        else -> if (isDark) DarkWarning else LightWarning
    }
    // An unread reply gets a primary-coloured border and the mark-read chip. A read reply gets
    // neither.
    SentinelCard(
        border = if (!reply.isRead) BorderStroke(1.dp, MaterialTheme.colorScheme.primary) else null
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(reply.subject, fontWeight = FontWeight.Bold)
                Text("${reply.ticketId} · ${reply.status}", color = statusColor, fontSize = SentinelTypeScale.labelCaption)
            }
            if (!reply.isRead) {
                Surface(
                    onClick = onRead,
                    shape = RoundedCornerShape(50),
                    color = MaterialTheme.colorScheme.primary,
                    content = S.markReadChip
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(reply.replyText, style = MaterialTheme.typography.bodyMedium)
        // The note and the spacer before it appear only when the note is not null.
        reply.resolutionNote?.let { note ->
            Spacer(Modifier.height(4.dp))
            Text(note, color = statusColor, fontSize = SentinelTypeScale.labelCaption)
        }
        Spacer(Modifier.height(6.dp))
        // The author and the reply time are shown exactly as received, with no date formatting.
        Text(
            "${reply.repliedBy} · ${reply.repliedAt}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = SentinelTypeScale.microLabel
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun SupportScreenPreview() {
    S.previewSurface()
}
