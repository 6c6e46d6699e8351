/*
 * Hosts the three protection tabs. The starting tab comes from the pending package or the shell's
 * sub-tab, and the screen switches again whenever those inputs change. The live-log tab joins two
 * sources: blocked events loaded from FirewallRuleStore on the IO dispatcher, and archived pages
 * filled in by loadArchivedLogs. The live part reloads when MainActivity's trigger or the local
 * refresh key changes. Refresh and clear both reset the archive state and bump the refresh key, so
 * both parts start over together.
 */
package de.melsatro.sentinel.ui.screens.protection

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.logging.AuditLogFileManager
import de.melsatro.sentinel.ui.MainActivity
import de.melsatro.sentinel.ui.screens.FirewallScreen
import de.melsatro.sentinel.ui.screens.SinkholeScreen
import de.melsatro.sentinel.ui.screens.firewall.ConnectionLogItem
import de.melsatro.sentinel.util.SentinelFileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The tab a pending package or the shell's sub-tab asks for; null keeps the current one. */
private fun requestedTab(pendingPackageName: String?, subTab: String?): ProtectionTabType? = when {
    // A pending package takes priority over the sub-tab. A package with subTab "Sinkhole" still
    // opens the firewall tab.
    pendingPackageName != null || subTab == "Firewall" -> ProtectionTabType.APPS_FIREWALL
    // Any other sub-tab value, or null, gives no request, so callers keep the current tab.
    subTab == "Sinkhole" -> ProtectionTabType.TRACKER_PROTECTION
    else -> null
}

/**
 * Protection tab with three tabs: the app firewall, the DNS sinkhole and the live log. A pending
 * package opens the firewall tab; initialSubTab ("Firewall", "Sinkhole") is the shell's sub-tab.
 */
@Composable
fun ProtectionScreen(
    pendingPackageName: String? = null,
    onPackageHandled: () -> Unit = {},
    onGoToFeed: () -> Unit = {},
    initialSubTab: String? = null,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the chosen tab across recreation. With no request, the screen starts
    // on the firewall tab.
    var selectedTab by rememberSaveable {
        mutableStateOf(requestedTab(pendingPackageName, initialSubTab) ?: ProtectionTabType.APPS_FIREWALL)
    }
    // The effect reruns whenever either input changes, so a new request overrides a tab the user
    // picked. A null request leaves the user's choice alone.
    LaunchedEffect(pendingPackageName, initialSubTab) {
        requestedTab(pendingPackageName, initialSubTab)?.let { selectedTab = it }
    }
    // The tabs are drawn in list order while TabRow is told the selected index by enum ordinal.
    // This list must stay in the same order as ProtectionTabType, or the indicator will mark the
    // wrong tab.
    val tabs = listOf(
        Triple(ProtectionTabType.APPS_FIREWALL, stringResource(R.string.sub_firewall), ProtectionScreenSlots.firewallTabIconLambda),
        Triple(ProtectionTabType.TRACKER_PROTECTION, stringResource(R.string.sub_sinkhole), ProtectionScreenSlots.sinkholeTabIconLambda),
        Triple(ProtectionTabType.LIVE_LOG, stringResource(R.string.protection_tab_live_log), ProtectionScreenSlots.liveLogTabIconLambda),
    )
    Column(modifier = modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = selectedTab.ordinal, divider = ProtectionScreenSlots.dividerLambda) {
            tabs.forEach { (type, label, icon) ->
                Tab(
                    selected = selectedTab == type,
                    onClick = { selectedTab = type },
                    text = { Text(label, maxLines = 1) },
                    icon = icon,
                )
            }
        }
        // Only the selected tab is composed. Switching away removes the other tab's composition,
        // along with any state it only remembered.
        when (selectedTab) {
            // The pending package goes to FirewallScreen as its initial focus, and
            // onPackageHandled is passed as its consumed callback.
            ProtectionTabType.APPS_FIREWALL -> FirewallScreen(
                initialFocusPackage = pendingPackageName,
                onFocusPackageConsumed = onPackageHandled,
                onPauseClick = onGoToFeed,
            )
            ProtectionTabType.TRACKER_PROTECTION -> SinkholeScreen()
            ProtectionTabType.LIVE_LOG -> LiveLogTab()
        }
    }
}

/**
 * Blocked events of the live buffer, then pages of the audit archive; export shares the archive
 * file, clear empties both after confirmation.
 */
@Composable
private fun LiveLogTab() {
    val context = LocalContext.current
    // Both helpers are remembered per context, so recompositions reuse the same instances.
    val store = remember(context) { FirewallRuleStore(context) }
    val auditLogManager = remember(context) { AuditLogFileManager.getInstance(context) }
    val scope = rememberCoroutineScope()
    // refreshKey is one of produceState's keys; incrementing it reloads the live buffer.
    var refreshKey by remember { mutableIntStateOf(0) }
    var showClearDialog by remember { mutableStateOf(false) }
    // These three are kept as MutableState objects rather than delegated vars, so they can be
    // handed to loadArchivedLogs and written from there.
    val archivedLogs = remember { mutableStateOf<List<ConnectionLogItem>>(emptyList()) }
    val hasMoreArchived = remember { mutableStateOf(true) }
    val isLoadingArchived = remember { mutableStateOf(false) }
    // Reading intValue during composition subscribes to the trigger. Each change recomposes this
    // tab and restarts produceState with the new key.
    val trigger = MainActivity.liveLogUpdateTrigger.intValue
    // The list starts empty for the first frame and is replaced once the IO load finishes. A
    // change to either key cancels and restarts the load.
    val liveLogs = produceState(emptyList<ConnectionLogItem>(), trigger, refreshKey) {
        value = withContext(Dispatchers.IO) { loadLiveLogs(store) }
    }
    // Live entries come first, followed by archived ones. The header count is the combined size,
    // for example 12 live plus 50 archived shows 62.
    val logs = liveLogs.value + archivedLogs.value

    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item(content = ProtectionScreenSlots.smallSpacerLambda)
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    modifier = Modifier.size(32.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                    content = ProtectionScreenSlots.liveLogHeaderIconLambda,
                )
                Text(
                    text = "${stringResource(R.string.protection_tab_live_log)} (${logs.size})",
                    modifier = Modifier.weight(1f).padding(start = 10.dp),
                    fontWeight = FontWeight.Bold,
                )
                // Refresh drops the loaded archive pages and re-enables load-more before bumping
                // the key. Archived entries then have to be loaded again.
                IconButton(onClick = {
                    archivedLogs.value = emptyList()
                    hasMoreArchived.value = true
                    refreshKey++
                }, content = ProtectionScreenSlots.refreshIconLambda)
                // The audit log file is shared as a content URI from the file provider. The
                // read-grant flag lets the receiving app open it, and the chooser has no title.
                IconButton(onClick = {
                    val uri = SentinelFileProvider.getUriForFile(context, auditLogManager.logFile)
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    context.startActivity(Intent.createChooser(send, null))
                }, content = ProtectionScreenSlots.exportIconLambda)
                IconButton(onClick = { showClearDialog = true }, content = ProtectionScreenSlots.clearIconLambda)
            }
        }
        item(content = ProtectionScreenSlots.smallSpacerLambda)
        // The empty state shows only when both the live and archived lists are empty.
        if (logs.isEmpty()) {
            item(content = ProtectionScreenSlots.emptyStateLambda)
        } else {
            // Each row wraps the full combined list and draws the entry at its index. A divider
            // follows every row, including the last one.
            items(logs.size) { index ->
                with(ConnectionLogItemContent(logs)) { Content(index) }
                ProtectionScreenSlots.dividerLambda()
            }
        }
        // Load-more is offered only while more archived pages are expected and something is
        // already listed. With an empty combined list, the button is hidden.
        if (hasMoreArchived.value && logs.isNotEmpty()) {
            item {
                // The button stays disabled while isLoadingArchived is true. That flag is one of
                // the states handed to loadArchivedLogs.
                TextButton(
                    onClick = {
                        scope.launch {
                            // The whole archive load runs on the IO dispatcher, inside the
                            // composition-scoped coroutine, so it is cancelled if this tab leaves
                            // composition.
                            withContext(Dispatchers.IO) {
                                loadArchivedLogs(auditLogManager, isLoadingArchived, liveLogs, archivedLogs, hasMoreArchived)
                            }
                        }
                    },
                    enabled = !isLoadingArchived.value,
                    modifier = Modifier.fillMaxWidth(),
                    content = ProtectionScreenSlots.loadMoreButtonLambda,
                )
            }
        }
        item(content = ProtectionScreenSlots.bottomSpacerLambda)
    }

    if (showClearDialog) {
        // Confirming closes the dialog, clears the stored blocked events and the audit archive,
        // and resets the archive state. It then bumps refreshKey so the live list reloads empty.
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = ProtectionScreenSlots.clearDialogTitleLambda,
            text = ProtectionScreenSlots.clearDialogTextLambda,
            confirmButton = {
                TextButton(onClick = {
                    showClearDialog = false
                    store.clearBlockedEvents()
                    auditLogManager.clearArchive()
                    archivedLogs.value = emptyList()
                    hasMoreArchived.value = true
                    refreshKey++
                }, content = ProtectionScreenSlots.clearAllButtonLambda)
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }, content = ProtectionScreenSlots.cancelButtonLambda)
            },
        )
    }
}

/**
 * The preview renders the screen through ProtectionScreenSlots.previewLambda, which wraps it in a
 * Surface.
 */
@androidx.compose.ui.tooling.preview.Preview(showBackground = true)
@Composable
fun ProtectionScreenPreview() {
    ProtectionScreenSlots.previewLambda()
}
