package de.melsatro.sentinel.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.ui.components.SentinelBottomNav
import de.melsatro.sentinel.ui.components.SentinelTopBar
import de.melsatro.sentinel.ui.screens.CoffeeScreen
import de.melsatro.sentinel.ui.screens.SettingsScreen
import de.melsatro.sentinel.ui.screens.StatusScreen
import de.melsatro.sentinel.ui.screens.ToolsScreen
import de.melsatro.sentinel.ui.screens.protection.ProtectionScreen
import de.melsatro.sentinel.ui.theme.SentinelTheme

@Composable
fun SentinelMainContent(
    subtitle: String = stringResource(R.string.topbar_default_subtitle),
    userName: String = "User",
    onSettingsAction: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val store = remember { FirewallRuleStore(context) }
    
    // Read once, so later writes to the store do not reset the history during this composition.
    val initialTab = remember { store.lastActiveTab }
    val initialSubTab = remember { store.lastActiveSubTab }
    
    // The history survives configuration changes as a plain Int list, and a restored list wins
    // over initialTab.
    val tabHistory = rememberSaveable(
        saver = listSaver<SnapshotStateList<Int>, Int>(
            save = { it.toList() },
            restore = { it.toMutableStateList() }
        )
    ) { mutableStateListOf(initialTab) }
    
    val currentTab = tabHistory.lastOrNull() ?: initialTab
    var activeSubTab by rememberSaveable { mutableStateOf(initialSubTab) }

    // Keyed on currentTab because the lambda compares against the captured value, and a stale one
    // would push duplicates or skip real changes.
    val navigateToTab = remember(currentTab, tabHistory, store) {
        { tab: Int ->
            if (currentTab != tab) {
                tabHistory.add(tab)
                store.lastActiveTab = tab
            }
        }
    }

    val goBack = remember(tabHistory, store) {
        {
            // The root entry is never popped, so the list always keeps at least one tab.
            if (tabHistory.size > 1) {
                tabHistory.removeAt(tabHistory.lastIndex)
                // Persist the tab now on top so the next launch opens where back navigation left
                // off.
                store.lastActiveTab = tabHistory.lastOrNull() ?: 0
            }
        }
    }
    
    val canGoBack = tabHistory.size > 1

    // Disabled at the root so system back falls through to the activity.
    BackHandler(enabled = canGoBack) {
        goBack()
    }
    
    // Observe navigation commands from outside the Compose hierarchy
    val pendingTab = MainActivity.pendingNavigationTab.value
    LaunchedEffect(pendingTab) {
        if (pendingTab != null) {
            // Clear the shared value before navigating so that a later request for the same tab
            // changes the effect key again and fires once more.
            MainActivity.pendingNavigationTab.value = null // Consume the event
            navigateToTab(pendingTab)
        }
    }

    val pendingSubTab = MainActivity.pendingNavigationSubTab.value
    LaunchedEffect(pendingSubTab) {
        if (pendingSubTab != null) {
            MainActivity.pendingNavigationSubTab.value = null // Consume the event
            activeSubTab = pendingSubTab
            store.lastActiveSubTab = pendingSubTab
        }
    }

    // Index 0 and any unknown stored index use the app name with the caller's subtitle.
    val (title, contextualSubtitle) = when (currentTab) {
        1 -> stringResource(R.string.nav_protection) to null
        2 -> stringResource(R.string.nav_tools) to null
        3 -> stringResource(R.string.nav_settings) to null
        4 -> stringResource(R.string.coffee_card_title) to null
        else -> stringResource(R.string.app_name) to subtitle
    }

    SentinelTheme {
        Scaffold(
            topBar = {
                SentinelTopBar(
                    title = title,
                    subtitle = contextualSubtitle,
                    onSettingsClick = { navigateToTab(3) },
                    onCoffeeClick = { navigateToTab(4) },
                    canGoBack = canGoBack,
                    onBackClick = goBack
                )
            },
            bottomBar = {
                SentinelBottomNav(
                    selectedIndex = currentTab,
                    onTabSelected = navigateToTab,
                    activeSubTab = activeSubTab,
                    onSubTabSelected = { subTab ->
                        activeSubTab = subTab
                        store.lastActiveSubTab = subTab
                    }
                )
            }
        ) { innerPadding ->
            Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                // An index outside 0 to 4 shows no screen, but the dialog host still renders.
                when (currentTab) {
                    0 -> StatusScreen()
                    1 -> ProtectionScreen(
                        pendingPackageName = MainActivity.pendingFocusPackage.value,
                        onPackageHandled = { MainActivity.pendingFocusPackage.value = null },
                        onGoToFeed = { navigateToTab(0) }
                    )
                    2 -> ToolsScreen()
                    3 -> SettingsScreen(
                        onOpenFirewall = {
                            activeSubTab = "Firewall"
                            navigateToTab(1)
                        },
                        onLogout = onSettingsAction
                    )
                    4 -> CoffeeScreen()
                }
                
                // Top-level dialogs are hosted here to overlay everything
                SentinelDialogHost()
            }
        }
    }
}

@androidx.compose.ui.tooling.preview.Preview(showBackground = true, showSystemUi = true)
@Composable
fun SentinelMainContentPreview() {
    SentinelMainContent()
}
