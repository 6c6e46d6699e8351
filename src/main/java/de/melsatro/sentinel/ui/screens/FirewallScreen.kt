/*
 * Renders the firewall screen, which lists installed apps, filters them and lets the user change
 * each app's firewall mode. Installed apps load on the IO dispatcher whenever the reputation flow
 * emits. Per-app modes, issue apps and helper apps are then derived from that list and the
 * FirewallRuleStore. A search string and a numeric filter index narrow the list, and an optional
 * VPN header, a timed confirmation banner and an app detail sheet are drawn over it. The integer
 * refreshKey is shared state: each rule change increments it, which forces every store-derived
 * value to reload. ViewSwitcherChip is a separate animated selectable chip.
 */
package de.melsatro.sentinel.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.logging.AppIntelligenceSyncManager
import de.melsatro.sentinel.ui.MainActivity
import de.melsatro.sentinel.ui.screens.firewall.AppDetailBottomSheet
import de.melsatro.sentinel.ui.screens.firewall.FirewallAppListView
import de.melsatro.sentinel.ui.screens.firewall.ProtectionPausedBannerCard
import de.melsatro.sentinel.ui.screens.firewall.SinkholeQuickMasterCard
import de.melsatro.sentinel.ui.screens.firewall.reloadVpnRules
import de.melsatro.sentinel.ui.theme.DarkSuccess
import de.melsatro.sentinel.ui.theme.LightSuccess
import de.melsatro.sentinel.ui.theme.SentinelTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hosts all screen state locally. initialFocusPackage opens that app's detail sheet once the list
 * has loaded, and onPauseClick overrides the default paused-banner action.
 */
@Composable
fun FirewallScreen(
    modifier: Modifier = Modifier,
    initialFocusPackage: String? = null,
    onFocusPackageConsumed: (() -> Unit)? = null,
    showVpnControls: Boolean = true,
    onPauseClick: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Keyed on context, so recompositions reuse one store instance and a new instance is created
    // only if the context changes.
    val store = remember(context) { FirewallRuleStore(context) }
    val isDark = isSystemInDarkTheme()
    
    var searchQuery by remember { mutableStateOf("") }
    var filterMode by remember { mutableIntStateOf(0) } // 0: All, 1: Issues, 2: Block, 3: Limited, 4: Allowed, 5: User Apps, 6: System, 7: Ignored, 8: Helpers
    // Holds no data of its own; it serves only as a key. Incrementing it re-runs the appModes,
    // issueApps and helperApps producers and recomputes ignoredCount and filteredApps.
    var refreshKey by remember { mutableIntStateOf(0) }
    var snackbarMessage by remember { mutableStateOf<String?>(null) }
    var selectedApp by remember { mutableStateOf<AppListManager.AppEntry?>(null) }
    
    val reputations by AppIntelligenceSyncManager.getReputationsFlow().collectAsState()
    // Keyed on reputations, so every new reputation map reloads the whole installed-app list off
    // the main thread. Until the first load finishes, the list is empty.
    val installedApps by produceState<List<AppListManager.AppEntry>>(initialValue = emptyList(), key1 = context, key2 = reputations) {
        value = withContext(Dispatchers.IO) {
            loadInstalledApps(context)
        }
    }

    val appModes by produceState<Map<String, String>>(initialValue = emptyMap(), installedApps, refreshKey) {
        // Skips store queries while the installed list is still its initial empty value, and
        // resets the modes to empty if the list becomes empty.
        if (installedApps.isEmpty()) {
            value = emptyMap()
            return@produceState
        }

        value = withContext(Dispatchers.IO) {
            loadAppModes(installedApps, store)
        }
    }

    // Unlike the mode and helper producers, this one also depends on reputations, because issue
    // detection receives the reputation map.
    val issueApps by produceState<List<AppListManager.AppEntry>>(initialValue = emptyList(), installedApps, reputations, refreshKey) {
        if (installedApps.isEmpty()) {
            value = emptyList()
            return@produceState
        }

        value = withContext(Dispatchers.IO) {
            loadIssueApps(installedApps, store, reputations)
        }
    }

    // Recomputed only when the app list or refreshKey changes; reputations do not affect it.
    val helperApps by produceState<List<AppListManager.AppEntry>>(initialValue = emptyList(), installedApps, refreshKey) {
        if (installedApps.isEmpty()) {
            value = emptyList()
            return@produceState
        }

        value = withContext(Dispatchers.IO) {
            loadHelperApps(installedApps, store)
        }
    }

    // Open the detail sheet for the requested package
    LaunchedEffect(initialFocusPackage, installedApps) {
        // A focus request that arrives before the apps have loaded waits until the list is
        // non-empty. The request is consumed even when no app matches, so an unknown package does
        // not retrigger the effect.
        if (!initialFocusPackage.isNullOrBlank() && installedApps.isNotEmpty()) {
            val entry = installedApps.find { it.packageName == initialFocusPackage }
            if (entry != null) {
                selectedApp = entry
            }
            // Clear the focus package
            onFocusPackageConsumed?.invoke()
        }
    }

    // Runs once when the screen enters composition. Cached reputations are loaded from the store
    // first, and only then is the sync check started.
    LaunchedEffect(Unit) {
        AppIntelligenceSyncManager.loadCachedReputations(store)
        AppIntelligenceSyncManager.checkAndSyncIfNeeded(context)
    }

    // Recounted only when refreshKey changes, so ignore changes made elsewhere appear after the
    // next increment.
    val ignoredCount = remember(refreshKey) { store.getIgnoredRecommendations().size }

    // Filter 7 reads store.isRecommendationIgnored directly, which is not one of the keys. That
    // result refreshes only when one of these keys, usually refreshKey, changes.
    val filteredApps = remember(installedApps, searchQuery, filterMode, reputations, refreshKey, helperApps, appModes, issueApps) {
        // An empty query matches every app. Otherwise the match is a case-insensitive substring of
        // the name or package: "cam" matches an app named "Camera" or a package containing
        // "camapp".
        installedApps.filter { entry ->
            val matchesSearch = searchQuery.isEmpty() ||
                entry.appName.contains(searchQuery, ignoreCase = true) ||
                entry.packageName.contains(searchQuery, ignoreCase = true)

            // Index 0 and any index outside 1..8 fall through to else and keep every app.
            val matchesFilter = when (filterMode) {
                1 -> issueApps.contains(entry)
                // Modes are compared as exact strings. An app with no entry in appModes, or with
                // any other mode value, matches none of filters 2 to 4.
                2 -> appModes[entry.packageName] == "block"
                3 -> appModes[entry.packageName] == "foreground_only"
                4 -> appModes[entry.packageName] == "allow"
                5 -> !entry.isSystemApp
                6 -> entry.isSystemApp
                7 -> store.isRecommendationIgnored(entry.packageName)
                8 -> helperApps.contains(entry)
                else -> true // All
            }

            // Both conditions must hold. For example, with filter 5 and query "mail", only
            // non-system apps whose name or package contains "mail" remain.
            matchesSearch && matchesFilter
        }
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(8.dp))

            if (showVpnControls) {
                // The VPN state is read from the store on each composition of this block. The
                // paused banner appears only when the VPN is disabled.
                if (!store.isVpnEnabled()) {
                    // Clicking uses the caller's onPauseClick when one is given. Otherwise it
                    // switches to tab 0 if the context is a MainActivity, and otherwise it does
                    // nothing.
                    ProtectionPausedBannerCard(
                        onClick = {
                            if (onPauseClick != null) {
                                onPauseClick()
                            } else {
                                (context as? MainActivity)?.switchTab(0)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                }

                SinkholeQuickMasterCard(
                    store = store,
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(modifier = Modifier.height(12.dp))
            }

            // onModeSelected runs in a fixed order. It persists the mode, updates the entry's mode
            // in place so the list shows it at once, reloads the VPN rules, and then increments
            // refreshKey so the derived maps and lists reload.
            FirewallAppListView(
                installedApps = installedApps,
                filteredApps = filteredApps,
                issueApps = issueApps,
                helperAppsList = helperApps,
                appModes = appModes,
                reputations = reputations,
                searchQuery = searchQuery,
                onSearchQueryChanged = { searchQuery = it },
                appFilterIndex = filterMode,
                onAppFilterIndexChanged = { filterMode = it },
                ignoredCount = ignoredCount,
                ruleStore = store,
                feedbackUpdateCounter = refreshKey,
                onCardClick = { app -> selectedApp = app },
                onModeSelected = { app, newMode ->
                    store.setAppMode(app.packageName, newMode)
                    app.mode = newMode
                    reloadVpnRules(context)
                    refreshKey++
                }
            )
        }

        // The banner enters by sliding down from one full height above its position while fading
        // in, and exits the same way.
        AnimatedVisibility(
            visible = snackbarMessage != null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(start = 16.dp, top = 8.dp, end = 16.dp),
            enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
        ) {
            snackbarMessage?.let { msg ->
                LaunchedEffect(msg) {
                    kotlinx.coroutines.delay(3000)
                    snackbarMessage = null
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = if (isDark) DarkSuccess else LightSuccess,
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.35f)),
                    shadowElevation = 8.dp
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color.White
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(
                            text = msg,
                            modifier = Modifier.weight(1f),
                            color = Color.White,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Clears the message before the timer ends. The banner then leaves
                        // composition, which cancels the pending delay.
                        IconButton(onClick = { snackbarMessage = null }, modifier = Modifier.size(24.dp)) {
                            Icon(
                                imageVector = Icons.Outlined.Close,
                                contentDescription = "Dismiss",
                                modifier = Modifier.size(16.dp),
                                tint = Color.White
                            )
                        }
                    }
                }
            }
        }

        // App Detail Bottom Sheet Overlay
        selectedApp?.let { app ->
            val reputation = reputations[app.packageName]
            // isRisky comes from the store's plaintext-HTTP flag for the package. onUpdated
            // increments refreshKey so the list reflects changes made in the sheet.
            AppDetailBottomSheet(
                app = app,
                reputation = reputation,
                isRisky = store.hasAppPlaintextHttp(app.packageName),
                onDismiss = { selectedApp = null },
                onUpdated = { refreshKey++ },
                onSelected = { helperPkg ->
                    // Get the helper app entry and show its detail
                    val helperEntry = installedApps.find { it.packageName == helperPkg }
                        ?: AppListManager.AppEntry().apply {
                            // A helper package missing from the installed list gets a placeholder
                            // entry. It uses the package name as its display name, takes its mode
                            // and ad-block flag from the store, and has a fixed risk score of 20
                            // and installer "System".
                            appName = helperPkg
                            packageName = helperPkg
                            mode = store.getAppMode(helperPkg)
                            adBlockEnabled = store.isAppAdBlockEnabled(helperPkg)
                            riskScore = 20
                            installerName = "System"
                        }
                    selectedApp = helperEntry
                }
            )
        }
    }
}

@Preview(showBackground = true, name = "Firewall Screen - Light")
@Composable
fun FirewallScreenPreview() {
    SentinelTheme(darkTheme = false) {
        // Uses the default arguments, so the VPN header is shown and the detail sheet starts
        // closed.
        FirewallScreen()
    }
}

/**
 * A selectable chip whose background and content colors animate over 200 ms whenever selected
 * flips. The icon and the text share the animated content color.
 */
@Composable
internal fun ViewSwitcherChip(
    text: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Selected chips use the primary color at 15% alpha; unselected chips use surfaceVariant.
    val backgroundColor by androidx.compose.animation.animateColorAsState(
        targetValue = if (selected) {
            MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        },
        animationSpec = androidx.compose.animation.core.tween(200),
        label = "ViewSwitchBg"
    )

    val contentColor by androidx.compose.animation.animateColorAsState(
        targetValue = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        animationSpec = androidx.compose.animation.core.tween(200),
        label = "ViewSwitchText"
    )

    Surface(
        modifier = modifier
            .height(40.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = backgroundColor
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icon container
            Surface(
                modifier = Modifier.size(22.dp),
                shape = RoundedCornerShape(6.dp),
                color = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.2f) else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.08f)
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Uses the chip text as its content description, so the icon announces the
                    // same label that is shown.
                    Icon(
                        imageVector = icon,
                        contentDescription = text,
                        modifier = Modifier.size(13.dp),
                        tint = contentColor
                    )
                }
            }

            Spacer(modifier = Modifier.width(8.dp))

            // Limited to one line and bold only when selected, so the chip keeps its fixed 40 dp
            // height.
            Text(
                text = text,
                style = MaterialTheme.typography.labelSmall,
                color = contentColor,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 1,
                fontSize = 12.5.sp
            )
        }
    }
}
