/*
 * Hosts the app's single Compose screen tree and the entry points that services and dialogs call
 * back into. onCreate registers the activity as the shared instance, handles the launch intent and
 * starts sync, update and cache work. It then shows a login gate, onboarding or the tabbed main
 * content. Navigation requests from outside Compose travel through three single-slot state holders
 * in the companion object, which SentinelMainContent reads and then clears. onResume restarts an
 * enabled but stopped VPN and runs background refresh work; onActivityResult starts the VPN once
 * consent is given.
 */
package de.melsatro.sentinel.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import de.melsatro.sentinel.R
import de.melsatro.sentinel.auth.SessionManager
import de.melsatro.sentinel.auth.getSessionVersion
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.logging.SentinelTelemetryManager
import de.melsatro.sentinel.scanner.NetworkScanner
import de.melsatro.sentinel.sync.MiniCortexStore
import de.melsatro.sentinel.sync.SentinelSyncManager
import de.melsatro.sentinel.sync.SupportTicketManager
import de.melsatro.sentinel.sync.UpdateManager
import de.melsatro.sentinel.ui.screens.LoginGateScreen
import de.melsatro.sentinel.ui.screens.OnboardingScreen
import de.melsatro.sentinel.ui.theme.SentinelTheme
import de.melsatro.sentinel.util.LocaleHelper
import de.melsatro.sentinel.vpn.SentinelVpnService
import kotlinx.coroutines.launch
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import de.melsatro.sentinel.ui.components.SentinelBottomNav
import de.melsatro.sentinel.ui.components.SentinelTopBar
import de.melsatro.sentinel.ui.screens.CoffeeScreen
import de.melsatro.sentinel.ui.screens.SettingsScreen
import de.melsatro.sentinel.ui.screens.StatusScreen
import de.melsatro.sentinel.ui.screens.ToolsScreen
import de.melsatro.sentinel.ui.screens.protection.ProtectionScreen

class MainActivity : ComponentActivity() {

    /**
     * Null until onCreate builds it, so every caller uses a safe call and does nothing before that
     * point.
     */
    var ruleStore: FirewallRuleStore? = null
        private set

    // Scan Results Cache for Compose UI bindings
    var scannedNodes = mutableListOf<NetworkScanner.DiscoveredNode>()

    // Active navigation controllers
    var selectedTabState by mutableIntStateOf(0)

    /**
     * Records the index in selectedTabState, then the named `tab` argument picks the
     * three-parameter overload, so the request also reaches the pending-navigation state that
     * SentinelMainContent observes.
     */
    fun switchTab(index: Int) {
        selectedTabState = index
        switchTab(tab = index)
    }

    /**
     * Returns the cache list itself rather than a snapshot, so later calls to postDeviceDiscovered
     * change what an earlier caller holds.
     */
    fun getScannedNodesBridge(): List<NetworkScanner.DiscoveredNode> = scannedNodes
    
    /**
     * The enabled flag is cleared before the stop intent is sent, so the next onResume sees the
     * VPN as disabled and does not start it again.
     */
    fun stopVpnService() {
        ruleStore?.setVpnEnabled(false)
        val intent = Intent(this, SentinelVpnService::class.java)
        intent.action = SentinelVpnService.ACTION_STOP_VPN
        startService(intent)
    }
    
    fun requestVpnPermission() {
        // prepare returns null when the user has already granted VPN consent; in that case
        // onActivityResult is called directly with RESULT_OK, which takes the same start path as a
        // granted dialog.
        val intent = android.net.VpnService.prepare(this)
        if (intent != null) {
            startActivityForResult(intent, VPN_REQUEST_CODE)
        } else {
            onActivityResult(VPN_REQUEST_CODE, RESULT_OK, null)
        }
    }

    /**
     * Only non-null arguments are written, so a call that passes just a tab leaves any earlier
     * sub-tab or focus package in place.
     */
    fun switchTab(tab: Int, subTab: String? = null, focusPackage: String? = null) {
        pendingNavigationTab.value = tab
        if (subTab != null) {
            pendingNavigationSubTab.value = subTab
        }
        if (focusPackage != null) {
            pendingFocusPackage.value = focusPackage
        }
    }

    private fun handleIncomingIntent(intent: Intent?) {
        intent ?: return
        // -1 marks a missing extra. A package from the extra wins over the URI's `package` query
        // parameter, and any package wins over target_tab: an intent carrying both target_tab=2
        // and a package opens tab 1 on the Firewall sub-tab.
        val targetTab = intent.getIntExtra("target_tab", -1)
        val focusPackage = intent.getStringExtra("focus_package")
            ?: intent.data?.getQueryParameter("package")
        
        if (focusPackage != null) {
            switchTab(1, "Firewall", focusPackage)
        } else if (targetTab != -1) {
            // The named argument selects the pending-navigation overload
            switchTab(tab = targetTab)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent instead of the original launch
        // intent.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped before super receives it, so every resource lookup made by
        // this activity goes through the wrapped context.
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The shared instance is set before any other step, so code started by the calls below can
        // already reach this activity.
        instance = this
        ruleStore = FirewallRuleStore(this)

        // Handle the incoming launch intent
        handleIncomingIntent(intent)

        // Check runtime notification permissions on launch
        checkNotificationPermissions()

        // Initialize the sync manager
        SentinelSyncManager.init(this)

        // Check for app updates
        UpdateManager.checkForUpdates(this, silentIfNoUpdate = true)
        
        // Fetch Mini-Cortex Intelligence Cache
        MiniCortexStore.getInstance(this)?.fetchConditionalOnResume()

        setContent {
            // The saved-session check runs once per composition and is kept by remember; the
            // listeners below set it back to false.
            val loggedIn = remember { mutableStateOf(SessionManager.hasSavedSession(this)) }

            // Subscribe to session invalidation
            SessionManager.getSessionVersion().intValue
            // Keyed on Unit, so the listeners are registered once per composition and removed when
            // it leaves; the role listener does nothing.
            androidx.compose.runtime.DisposableEffect(Unit) {
                SessionManager.setOnSessionRevokedListener {
                    loggedIn.value = false
                }
                SessionManager.setOnRoleUpdatedListener { _ -> }
                onDispose {
                    SessionManager.setOnSessionRevokedListener(null)
                    SessionManager.setOnRoleUpdatedListener(null)
                }
            }

            if (!loggedIn.value) {
                SentinelTheme {
                    LoginGateScreen(
                        onLoginSuccess = {
                            loggedIn.value = true
                        }
                    )
                }
            } else {
                // A second store is created here and kept by remember, apart from ruleStore.
                val store = remember { FirewallRuleStore(this) }
                val showOnboarding = remember { mutableStateOf(!store.isFirstLaunchDone()) }

                if (showOnboarding.value) {
                    SentinelTheme {
                        OnboardingScreen(
                            onComplete = {
                                store.setFirstLaunchDone(true)
                                showOnboarding.value = false
                            }
                        )
                    }
                } else {
                    val customerName = SessionManager.getSavedClientName(this)
                    // The checks run in order, so a session that is both admin and expert shows as
                    // "Admin"; none matching gives "User".
                    val roleName = when {
                        SessionManager.isAdmin(this) -> "Admin"
                        SessionManager.isExpert(this) -> "Expert"
                        SessionManager.isGuest(this) -> "Guest"
                        else -> "User"
                    }

                    // With a saved name such as "Acme" and the admin role, this becomes "Acme •
                    // Admin"; an empty name falls back to the string resource.
                    val topBarSubtitle = if (customerName.isNotEmpty()) {
                        "$customerName • $roleName"
                    } else {
                        stringResource(R.string.topbar_default_subtitle)
                    }
                    
                    // Clearing the saved session and setting loggedIn to false brings back the
                    // login gate on the next recomposition.
                    val onLoggedOut = remember(this) {
                        {
                            SessionManager.clearSession(this)
                            loggedIn.value = false
                        }
                    }
                    
                    SentinelMainContent(
                        subtitle = topBarSubtitle,
                        roleName = roleName,
                        onLogout = onLoggedOut
                    )
                }
            }
        }
    }

    private fun checkNotificationPermissions() {
        // The runtime notification permission exists only from API 33, so older versions skip the
        // request.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        
        // Restart the VPN service if it is enabled but not running
        // The restart only happens when prepare returns null, so onResume never opens the consent
        // dialog; a failed start is ignored and retried on the next resume.
        if (ruleStore?.isVpnEnabled() == true && !SentinelVpnService.isRunning()) {
            val vpnIntent = android.net.VpnService.prepare(this)
            if (vpnIntent == null) { // Already authorized
                try {
                    val startSvc = Intent(this, SentinelVpnService::class.java)
                    startSvc.action = SentinelVpnService.ACTION_START_VPN
                    androidx.core.content.ContextCompat.startForegroundService(this, startSvc)
                } catch (_: Exception) {}
            }
        }

        // Run background synchronization tasks
        lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            // All steps share one try block on the IO dispatcher, so an exception in any step
            // skips the steps after it with no report.
            try {
                SessionManager.refreshSessionFromServer(this@MainActivity)
                
                // 1. Fetch Mini-Cortex Intelligence Cache
                MiniCortexStore.getInstance(this@MainActivity)?.fetchConditionalOnResume()
                
                // 2. Sync Telemetry Logs
                SentinelTelemetryManager.checkAndSendPeriodic(this@MainActivity)
                
                // 3. Resume pending updates or check for new ones
                runOnUiThread { UpdateManager.checkAndResumePendingInstall(this@MainActivity) }
                // The pending-install resume is posted to the main thread, while this check keeps
                // running on the IO dispatcher.
                UpdateManager.checkConditionalOnResume(this@MainActivity)
                
                // 4. Inbox replies poll
                SupportTicketManager.fetchTicketRepliesAsync(this@MainActivity)
            } catch (_: Exception) {}
        }
    }

    override fun onDestroy() {
        // A destroyed activity is not kept as the instance, unless a newer one already replaced it.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled dialog or any other request code changes nothing, and the stored enabled
        // flag keeps its old value.
        if (requestCode == VPN_REQUEST_CODE && resultCode == RESULT_OK) {
            ruleStore?.setVpnEnabled(true)
            val vpnService = Intent(this, SentinelVpnService::class.java)
            vpnService.action = SentinelVpnService.ACTION_START_VPN
            androidx.core.content.ContextCompat.startForegroundService(this, vpnService)
            Toast.makeText(this, R.string.toast_shield_started, Toast.LENGTH_SHORT).show()
        }
    }

    fun checkAndPromptUsageStatsPermission() {
        DialogManager.checkAndPromptUsageStatsPermission(this)
    }

    fun showVoiceSafeVerifyDialog() {
        DialogManager.showVoiceSafeVerifyDialog {
            // A positional single Int resolves to the one-argument overload, which also posts
            // the pending navigation.
            switchTab(2) // Switch to Tab 2
        }
    }

    fun showVoiceSafeFamilyGuideDialog() {
        DialogManager.showVoiceSafeFamilyGuideDialog()
    }

    fun postDeviceDiscovered(node: NetworkScanner.DiscoveredNode?) {
        // Nodes are matched by IP address: posting IPs A, B, then A again replaces A at index 0
        // and keeps the list order.
        node ?: return
        
        // Update scannedNodes cache
        val existing = scannedNodes.find { it.ip == node.ip }
        if (existing != null) {
            val index = scannedNodes.indexOf(existing)
            scannedNodes[index] = node
        } else {
            scannedNodes.add(node)
        }
    }

    fun refreshFirewallApps(showLoading: Boolean) {}

    fun refreshBlockedEvents() {}

    fun postBlockedEvent(packageName: String?, label: String?) {
        // Only bumps the shared counter, so composables that read it recompose and reload the live
        // log.
        liveLogUpdateTrigger.intValue += 1
    }

    fun postAdBlockedEvent(domain: String?, category: String?) {
        liveLogUpdateTrigger.intValue += 1
    }

    fun renderScannedDevicesList() {}
    fun postScanProgress(percent: Int, label: String?, currentPort: Int, totalPorts: Int, devicesCount: Int) {}

    fun postScanCompleted(summary: String?) {
        summary ?: return
        // runOnUiThread lets scanner code call this from any thread, since the toast has to be
        // shown on the main thread.
        runOnUiThread { Toast.makeText(this, summary, Toast.LENGTH_LONG).show() }
    }

    fun updateAuditorOverviewUi() {}

    fun updateRoleBadgeAndVisibility() {}

    fun reloadVpnRules() {}

    fun loadActiveNetworkDevicesAndRenderChips() {}

    fun scrollToAndExpandApp(pkg: String?) {}
    
    /**
     * Uses the same counter as the blocked-event posts, so a VPN state change also refreshes the
     * live log views.
     */
    fun notifyVpnStateChanged() {
        liveLogUpdateTrigger.intValue += 1
    }

    companion object {
        private const val VPN_REQUEST_CODE = 1001

        /**
         * Volatile makes a write from onCreate or onDestroy visible to services reading the field
         * on other threads; only this class can assign it.
         */
        @Volatile
        @JvmStatic
        var instance: MainActivity? = null
            private set

        // Reactive triggers for live logs
        val liveLogUpdateTrigger = mutableIntStateOf(0)

        // Reactive triggers for Compose quick navigation
        val pendingFocusPackage = mutableStateOf<String?>(null)
        /**
         * Each holder acts as a one-shot event: it is written from outside Compose, then set back
         * to null by SentinelMainContent once handled.
         */
        val pendingNavigationTab = mutableStateOf<Int?>(null)
        val pendingNavigationSubTab = mutableStateOf<String?>(null)
    }
}

/**
 * Renders the tabbed shell with a back stack of tab indices. The stack is restored from saved
 * state and seeded from the stored last tab, and the current top is written back to the store on
 * every change.
 */
@Composable
fun SentinelMainContent(
    subtitle: String = stringResource(R.string.topbar_default_subtitle),
    roleName: String = "User",
    onLogout: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val store = remember { FirewallRuleStore(context) }
    
    // Read once when first composed; later changes to the stored tab do not move the current view.
    val initialTab = remember { store.getLastActiveTab() }
    val initialSubTab = remember { store.getLastActiveSubTab() }
    
    // The listSaver turns the snapshot list into a plain List<Int> for saved state and back into a
    // state list on restore, so the history outlives configuration changes.
    val tabHistory = rememberSaveable(
        saver = listSaver<SnapshotStateList<Int>, Int>(
            save = { it.toList() },
            restore = { it.toMutableStateList() }
        )
    ) { mutableStateListOf(initialTab) }
    
    val currentTab = tabHistory.lastOrNull() ?: initialTab
    var activeSubTab by rememberSaveable { mutableStateOf(initialSubTab) }

    // Keyed on currentTab so the lambda compares against the tab on screen. Choosing the tab
    // already shown adds nothing, while returning to an earlier tab appends it again: [0,1] then 0
    // gives [0,1,0].
    val navigateToTab = remember(currentTab, tabHistory, store) {
        { tab: Int ->
            if (currentTab != tab) {
                tabHistory.add(tab)
                store.setLastActiveTab(tab)
            }
        }
    }

    val goBack = remember(tabHistory, store) {
        {
            // The first entry is never removed: [0,1,3] goes back to [0,1] and stores 1, while a
            // history of one entry stays unchanged.
            if (tabHistory.size > 1) {
                tabHistory.removeAt(tabHistory.lastIndex)
                store.setLastActiveTab(tabHistory.lastOrNull() ?: 0)
            }
        }
    }
    
    val canGoBack = tabHistory.size > 1

    // Disabled at the root of the history, so system back then falls through to the default
    // handling.
    BackHandler(enabled = canGoBack) {
        goBack()
    }
    
    // Observe navigation commands from outside the Compose hierarchy
    val pendingTab = MainActivity.pendingNavigationTab.value
    // Reading the value subscribes this composition. Resetting it to null changes the key, so the
    // same tab posted twice in a row still runs the effect both times.
    LaunchedEffect(pendingTab) {
        if (pendingTab != null) {
            MainActivity.pendingNavigationTab.value = null // Consume the event
            navigateToTab(pendingTab)
        }
    }

    val pendingSubTab = MainActivity.pendingNavigationSubTab.value
    LaunchedEffect(pendingSubTab) {
        if (pendingSubTab != null) {
            MainActivity.pendingNavigationSubTab.value = null // Consume the event
            // The sub-tab is applied and persisted without changing currentTab; a tab change comes
            // through pendingNavigationTab.
            activeSubTab = pendingSubTab
            store.setLastActiveSubTab(pendingSubTab)
        }
    }

    // Tabs 1 to 4 show only a title. Tab 0, or any index outside 1 to 4, shows the app name with
    // the subtitle passed in.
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
                    onAction = { navigateToTab(3) },
                    onSecondaryAction = { navigateToTab(4) },
                    showBackButton = canGoBack,
                    onNavigationClick = goBack
                )
            },
            bottomBar = {
                SentinelBottomNav(
                    selectedIndex = currentTab,
                    onTabSelected = navigateToTab,
                    initialSubTab = activeSubTab,
                    onSubTabSelected = { subTab ->
                        activeSubTab = subTab
                        store.setLastActiveSubTab(subTab)
                    }
                )
            }
        ) { innerPadding ->
            Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                // An index outside 0 to 4 renders no screen, only the top bar, bottom bar and
                // dialog host.
                when (currentTab) {
                    0 -> StatusScreen()
                    // The pending package is passed down, and ProtectionScreen clears it through
                    // onPackageHandled so it is not applied twice.
                    1 -> ProtectionScreen(
                        pendingPackageName = MainActivity.pendingFocusPackage.value,
                        onPackageHandled = { MainActivity.pendingFocusPackage.value = null },
                        onGoToFeed = { navigateToTab(0) },
                        initialSubTab = activeSubTab
                    )
                    2 -> ToolsScreen()
                    3 -> SettingsScreen(
                        onOpenFirewall = {
                            activeSubTab = "Firewall"
                            navigateToTab(1)
                        },
                        onLogout = onLogout
                    )
                    4 -> CoffeeScreen()
                }
                
                // Top-level dialogs are hosted here to overlay everything
                SentinelDialogHost()
            }
        }
    }
}

/**
 * Calls SentinelMainContent with all defaults: the default subtitle string, the "User" role and no
 * logout action.
 */
@androidx.compose.ui.tooling.preview.Preview(showBackground = true, showSystemUi = true)
@Composable
fun SentinelMainContentPreview() {
    SentinelMainContent()
}
