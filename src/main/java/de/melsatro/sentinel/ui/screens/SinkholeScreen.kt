/*
 * Shows a two-tab screen for a DNS sinkhole, backed by a FirewallRuleStore that the composables
 * read directly during composition and write from click handlers. Each write then calls one shared
 * onChanged callback, which reloads the VPN rules, bumps an integer version and can queue a
 * snackbar message. Bumping that version recomposes the screen and makes every section read the
 * store again. A broadcast receiver registered for the screen's lifetime feeds the same version
 * counter, so changes made elsewhere also show up.
 */
package de.melsatro.sentinel.ui.screens

import android.content.IntentFilter
import android.text.format.DateUtils
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.ui.screens.firewall.reloadVpnRules

/**
 * The short alias keeps the many references to SinkholeScreenSlots content lambdas compact.
 */
private typealias SK = SinkholeScreenSlots

/**
 * Each pair joins the category key passed to the store with its label resource; the list order is
 * the order of the switch rows in the overview.
 */
private val SINKHOLE_CATEGORIES = listOf(
    "ads" to R.string.sinkhole_category_ads,
    "trackers" to R.string.sinkhole_category_trackers,
    "malware" to R.string.sinkhole_category_malware,
    "adaptive" to R.string.sinkhole_category_adaptive,
)

/**
 * DNS sinkhole: an overview (health, categories, recently blocked domains, muted apps) and the
 * custom block and allow lists. Every change is stored, pushed to the VPN with reloadVpnRules and
 * re-read; ACTION_BLOCKLIST_UPDATED re-reads as well.
 */
@Composable
fun SinkholeScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val store = remember(context) { FirewallRuleStore(context) }
    // rememberSaveable keeps the chosen tab across configuration changes; the enum value can be
    // saved as it is.
    var tab by rememberSaveable { mutableStateOf(SinkholeTab.OVERVIEW) }
    // This is plain remember, so the version restarts at 0 when the screen is recreated; only
    // changes to it matter, not its value.
    val rulesVersion = remember { mutableIntStateOf(0) }
    val snackbarMessage = remember { mutableStateOf<String?>(null) }

    // The effect is keyed on context, so the receiver is registered once per context and
    // unregistered when the screen leaves composition or the context changes.
    DisposableEffect(context) {
        val receiver = SinkholeScreenReceiver(rulesVersion)
        // With RECEIVER_NOT_EXPORTED, other apps cannot deliver this action to the receiver.
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter("de.melsatro.sentinel.ACTION_BLOCKLIST_UPDATED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // The disposer is the effect's onDispose result, so it is the last expression of the
        // block.
        SinkholeReceiverDisposer(context, receiver)
    }
    // Keyed on the message, so a new message cancels any pending clear and starts the delay again.
    LaunchedEffect(snackbarMessage.value) {
        if (snackbarMessage.value != null) clearSnackbarAfterDelay(snackbarMessage)
    }
    // A new callback per version makes the sections below recompose and re-read the store.
    val version = rulesVersion.intValue
    // Order matters: the VPN gets the new rules before the version bump triggers the re-read, and
    // a null message leaves any current snackbar as it is.
    val onChanged: (String?) -> Unit = remember(version) {
        { message ->
            reloadVpnRules(context)
            rulesVersion.intValue++
            if (message != null) snackbarMessage.value = message
        }
    }

    // The snackbar is declared after the column, so it is drawn on top of the list at the bottom
    // edge.
    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Both chips take weight 1f, so they split the row width evenly.
                ViewSwitcherChip(
                    stringResource(R.string.sinkhole_tab_overview), Icons.Outlined.Shield,
                    tab == SinkholeTab.OVERVIEW, { tab = SinkholeTab.OVERVIEW }, Modifier.weight(1f)
                )
                ViewSwitcherChip(
                    stringResource(R.string.sinkhole_tab_rules), Icons.Outlined.Tune,
                    tab == SinkholeTab.RULES, { tab = SinkholeTab.RULES }, Modifier.weight(1f)
                )
            }
            LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching tabs replaces the whole item set of the list, because each branch
                // emits different items.
                when (tab) {
                    SinkholeTab.OVERVIEW -> sinkholeOverview(store, onChanged)
                    SinkholeTab.RULES -> sinkholeRules(store, onChanged)
                }
                // The bottom spacer is appended after the items of either tab.
                item(content = SK.bottomSpacerItem)
            }
        }
        snackbarMessage.value?.let {
            Snackbar(modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp)) { Text(it) }
        }
    }
}

/**
 * A LazyListScope extension rather than a composable: it only declares items, and the store reads
 * run later inside each item's content.
 */
private fun LazyListScope.sinkholeOverview(store: FirewallRuleStore, onChanged: (String?) -> Unit) {
    item(content = SK.shieldHealthCardItem)
    item {
        Column {
            // Any key other than the first three falls to the else branch and shows the adaptive
            // count.
            SINKHOLE_CATEGORIES.forEach { (category, label) ->
                val count = when (category) {
                    "ads" -> store.getBlockedAdsOnlyCount()
                    "trackers" -> store.getBlockedTrackersOnlyCount()
                    "malware" -> store.getBlockedMalwareOnlyCount()
                    else -> store.getBlockedAdaptiveOnlyCount()
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${stringResource(label)} ($count)", modifier = Modifier.weight(1f))
                    // The switch has no local state: its position comes from the store, so it
                    // moves only after onChanged bumps the version and the row recomposes.
                    Switch(
                        checked = store.isAdBlockCategoryEnabled(category),
                        onCheckedChange = {
                            store.setAdBlockCategoryEnabled(category, it)
                            onChanged(null)
                        },
                    )
                }
            }
        }
    }
    item(content = SK.sectionSpacerItem)
    item { RecentDomainsSection(store, onChanged) }
    item(content = SK.sectionSpacerItem)
    item { MutedAppsSection(store, onChanged) }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RecentDomainsSection(store: FirewallRuleStore, onChanged: (String?) -> Unit) {
    // The filter chip is saveable, but the domain list is rebuilt from the store on every
    // composition.
    var filter by rememberSaveable { mutableStateOf(DomainFilterStatus.ALL) }
    val blocked = store.getCustomBlockedDomains()
    val whitelisted = store.getCustomWhitelistedDomains()
    val muted = store.getMutedAdBlockNotifications()
    val recent = store.getRecentBlockedDomains()
    val now = System.currentTimeMillis()
    // Each entry of the recent-domains JSON array becomes one RecentDomainItem, read by index.
    val domains = (0 until recent.length()).map { i ->
        val obj = recent.getJSONObject(i)
        // optString returns an empty string when the key is missing, so domain and category are
        // never null.
        val domain = obj.optString("domain")
        val category = obj.optString("category")
        // An empty package name becomes null, so such an entry is never counted as muted and shows
        // no app name.
        val pkg = obj.optString("package_name", "").ifEmpty { null }
        // count defaults to 1. A missing last_blocked_at defaults to now, and at minute resolution
        // it reads as the current minute; a block three minutes old reads as "3 minutes ago".
        RecentDomainItem(
            domain = domain,
            category = category,
            count = obj.optInt("count", 1),
            timeAgo = DateUtils.getRelativeTimeSpanString(obj.optLong("last_blocked_at", now), now, DateUtils.MINUTE_IN_MILLIS).toString(),
            isCustomBlocked = domain in blocked,
            isCustomWhitelisted = domain in whitelisted,
            isCategoryDisabled = !store.isAdBlockCategoryEnabled(category),
            isAppMuted = pkg != null && pkg in muted,
            associatedApp = pkg,
        )
    }
    // One item can match several filters. BLOCKED leaves out whitelisted domains and any domain
    // whose category is off, even a custom-blocked one, which then shows under CATEGORY_DISABLED
    // instead.
    val shown = domains.filter {
        when (filter) {
            DomainFilterStatus.ALL -> true
            DomainFilterStatus.BLOCKED -> !it.isCustomWhitelisted && !it.isCategoryDisabled
            DomainFilterStatus.WHITELISTED -> it.isCustomWhitelisted
            DomainFilterStatus.CATEGORY_DISABLED -> it.isCategoryDisabled
            DomainFilterStatus.MUTED_IGNORED -> it.isAppMuted
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.sinkhole_recent_title), fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(
                DomainFilterStatus.ALL to R.string.firewall_filter_all_label,
                DomainFilterStatus.BLOCKED to R.string.sinkhole_filter_blocked,
                DomainFilterStatus.WHITELISTED to R.string.sinkhole_filter_whitelisted,
                DomainFilterStatus.CATEGORY_DISABLED to R.string.sinkhole_filter_category_disabled,
                DomainFilterStatus.MUTED_IGNORED to R.string.sinkhole_filter_muted,
            ).forEach { (status, label) ->
                TextButton(onClick = { filter = status }) {
                    // Bold marks the active filter, since the TextButtons carry no selected state.
                    Text(stringResource(label), fontWeight = if (filter == status) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
        // These cards are laid out inside one lazy item, so all of them compose at once rather
        // than lazily.
        shown.forEach { item ->
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SK.domainIcon()
                        Column(modifier = Modifier.padding(start = 8.dp)) {
                            Text(item.domain, fontWeight = FontWeight.Bold)
                            // Only associatedApp can be null here; a full line reads like "ads •
                            // ×3 • 5 minutes ago • com.example.app".
                            Text(
                                listOfNotNull(item.category, "×${item.count}", item.timeAgo, item.associatedApp).joinToString(" • "),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Block shows unless the domain is already on the custom block list, and
                        // Allow unless it is on the allow list.
                        if (!item.isCustomBlocked) {
                            OutlinedButton(onClick = {
                                store.addCustomBlockedDomain(item.domain)
                                onChanged(null)
                            }, content = SK.blockNowButtonContent)
                        }
                        if (!item.isCustomWhitelisted) {
                            OutlinedButton(onClick = {
                                store.addCustomWhitelistedDomain(item.domain)
                                onChanged(null)
                            }, content = SK.allowButtonContent)
                        }
                        // The reset button clears the domain from both custom lists, whichever one
                        // holds it; a domain on both lists shows only this button.
                        if (item.isCustomBlocked || item.isCustomWhitelisted) {
                            TextButton(onClick = {
                                store.removeCustomBlockedDomain(item.domain)
                                store.removeCustomWhitelistedDomain(item.domain)
                                onChanged(null)
                            }, content = SK.resetToDefaultButtonContent)
                        }
                        // isAppMuted is true only when associatedApp is non-null, so unmute always
                        // gets a package name here.
                        if (item.isAppMuted) {
                            TextButton(onClick = {
                                store.unmuteAdBlockNotification(item.associatedApp)
                                onChanged(null)
                            }, content = SK.enableAlertsButtonContent)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MutedAppsSection(store: FirewallRuleStore, onChanged: (String?) -> Unit) {
    val context = LocalContext.current
    // Sorting gives the muted apps a stable alphabetical order across recompositions.
    val mutedApps = store.getMutedAdBlockNotifications().sorted()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.sinkhole_muted_apps_title), fontWeight = FontWeight.Bold)
        // The reset button below is shown even when the list is empty.
        if (mutedApps.isEmpty()) SK.emptyMutedAppsText()
        mutedApps.forEach { pkg ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    modifier = Modifier.size(28.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.error.copy(alpha = 0.12f),
                    content = SK.mutedIconBox,
                )
                Text(pkg, modifier = Modifier.weight(1f).padding(start = 8.dp))
                TextButton(onClick = {
                    store.unmuteAdBlockNotification(pkg)
                    onChanged(null)
                }, content = SK.enableAlertsButtonContent)
            }
        }
        // This clears both muted apps and muted tracker domains. It passes a null message, so the
        // confirmation comes from the Toast, not the snackbar.
        OutlinedButton(onClick = {
            store.clearMutedAdBlockNotifications()
            store.clearMutedTrackerDomains()
            onChanged(null)
            Toast.makeText(context, R.string.toast_all_exceptions_reset, Toast.LENGTH_SHORT).show()
        }, modifier = Modifier.fillMaxWidth(), content = SK.resetExceptionsButtonContent)
    }
}

private fun LazyListScope.sinkholeRules(store: FirewallRuleStore, onChanged: (String?) -> Unit) {
    // Blocked domains come first and whitelisted second, each sorted alphabetically.
    val rules = store.getCustomBlockedDomains().sorted().map { CustomDomainRuleItem(it, true) } +
        store.getCustomWhitelistedDomains().sorted().map { CustomDomainRuleItem(it, false) }
    // true comes first, so the block list section sits above the allow list; header keys are
    // "header_true" and "header_false".
    listOf(true, false).forEach { isBlacklist ->
        item(key = "header_$isBlacklist") { RuleListHeader(store, isBlacklist, onChanged) }
        val list = rules.filter { it.isBlacklist == isBlacklist }
        if (list.isEmpty()) {
            // An empty list still keeps its header and gets a placeholder text item.
            item(content = { (if (isBlacklist) SK.emptyBlacklistText else SK.emptyWhitelistText)() })
        }
        // The key joins the list flag with the domain, so a domain on both lists gets two distinct
        // keys; LazyColumn throws on duplicate keys.
        items(list, key = { "${it.isBlacklist}_${it.domain}" }) { rule ->
            val removed = stringResource(R.string.sinkhole_rule_removed, rule.domain)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(rule.domain, modifier = Modifier.weight(1f))
                IconButton(onClick = {
                    if (rule.isBlacklist) store.removeCustomBlockedDomain(rule.domain) else store.removeCustomWhitelistedDomain(rule.domain)
                    onChanged(removed)
                }, content = SK.deleteIcon)
            }
        }
    }
}

/** Title of one custom list with its "add" button and dialog; an empty entry is not saved. */
@Composable
private fun RuleListHeader(store: FirewallRuleStore, isBlacklist: Boolean, onChanged: (String?) -> Unit) {
    val context = LocalContext.current
    // Plain remember, so an open dialog and its typed text do not survive a configuration change.
    var showDialog by remember { mutableStateOf(false) }
    var input by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(if (isBlacklist) R.string.sinkhole_blacklist_title else R.string.sinkhole_whitelist_title),
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
        )
        TextButton(onClick = { showDialog = true }, content = SK.addButtonContent)
    }
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = SK.addRuleDialogTitle,
            text = {
                OutlinedTextField(value = input, onValueChange = { input = it }, singleLine = true, placeholder = SK.addDomainPlaceholder)
            },
            confirmButton = {
                TextButton(onClick = {
                    val domain = input.trim()
                    if (domain.isNotEmpty()) {
                        if (isBlacklist) store.addCustomBlockedDomain(domain) else store.addCustomWhitelistedDomain(domain)
                        // Inside the click handler the message comes from context.getString, since
                        // composables cannot be called here.
                        onChanged(context.getString(R.string.sinkhole_rule_saved, domain))
                        // The input is cleared only after a save; cancelling keeps the typed text
                        // for the next time the dialog opens.
                        input = ""
                        showDialog = false
                    }
                }, content = SK.saveRuleButtonText)
            },
            dismissButton = { TextButton(onClick = { showDialog = false }, content = SK.cancelButtonText) },
        )
    }
}

@Preview(showBackground = true)
@Composable
fun SinkholeScreenPreview() {
    // The preview draws SinkholeScreenSlots' preview surface and creates no store of its own.
    SK.previewSurface()
}
