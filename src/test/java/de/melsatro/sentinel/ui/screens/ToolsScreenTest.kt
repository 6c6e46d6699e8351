/*
 * Robolectric tests of ToolsScreen inside a launched MainActivity, signed in against a
 * SentinelStubServer. The server's data directory holds a one-line vendor prefix file and two
 * accounts: an admin, and a user with per-feature visibility. setUp points ServerConfig at that
 * server, gives the connectivity shadow a loopback network and clears SentinelSyncManager's
 * singleton. Each test then calls launchTools(token), which saves the token, waits for the app's
 * session refresh from the server and sets the Compose content. Scans hit real ServerSockets bound
 * to loopback addresses and a fake ARP file. tearDown closes the scenario and the sockets,
 * restores the ARP path and stops the server.
 */
package de.melsatro.sentinel.ui.screens

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.RouteInfo
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.melsatro.sentinel.R
import de.melsatro.sentinel.auth.FeatureGate
import de.melsatro.sentinel.auth.SessionManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.scanner.NetworkProfileManager
import de.melsatro.sentinel.scanner.NetworkScanner
import de.melsatro.sentinel.scanner.SentinelScanStore
import de.melsatro.sentinel.service.SentinelBackgroundService
import de.melsatro.sentinel.stubs.server.SentinelStubServer
import de.melsatro.sentinel.sync.SentinelSyncManager
import de.melsatro.sentinel.sync.ServerConfig
import de.melsatro.sentinel.ui.MainActivity
import de.melsatro.sentinel.ui.SentinelDialogHost
import de.melsatro.sentinel.ui.theme.SentinelTheme
import de.melsatro.sentinel.util.stripEmoji
import de.melsatro.sentinel.voicesafe.VoiceSafeManager
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Tools tab inside the running MainActivity, signed in at the server stand-in, on a loopback
 * network 127.77.0.0/29 (device .6, gateway .1) that Robolectric's connectivity shadow reports as
 * the active one.
 */
@RunWith(RobolectricTestRunner::class)
class ToolsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Built per test instance. The vendor file maps prefix 02:5A:00 to one vendor name. tok-user's
     * feature_visibility sets voice_safe allowed, deep_port_audit locked and network_scan hidden;
     * tok-admin has no permissions block.
     */
    private val data = Files.createTempDirectory("stub").toFile().apply {
        resolve("oui.txt").writeText("02:5A:00 Acme Labs\n")
        resolve("accounts.json").writeText("""{"accounts": [
            {"token": "tok-admin", "client_name": "Muster", "user_role": "admin", "engagement": {"id": "ENG-1", "max_devices": 3}},
            {"token": "tok-user", "client_name": "Muster", "user_role": "user", "engagement": {"id": "ENG-2", "max_devices": 3},
             "permissions": {"feature_visibility": {"voice_safe": "allowed", "deep_port_audit": "locked", "network_scan": "hidden"}}}]}""")
    }
    /**
     * Started in a field initializer, so it is already listening when setUp reads its baseUrl.
     */
    private val server = SentinelStubServer(data).start()
    private val sockets = mutableListOf<ServerSocket>()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        ServerConfig.setServerUrl(ctx, server.baseUrl)
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val lp = LinkProperties().apply {
            interfaceName = "lo"
            addLinkAddress(LinkAddress(InetAddress.getByName("127.77.0.6"), 29))
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("127.77.0.1"), "lo"))
            addRoute(RouteInfo(IpPrefix("::/0"), InetAddress.getByName("::1"), "lo")) // dual stack: IPv6 default route last
            setDnsServers(listOf(InetAddress.getByName("127.77.0.1")))
        }
        // Replaces what the active network reports, so the app reads this address, gateway and DNS
        // server.
        shadowOf(cm).setLinkProperties(cm.activeNetwork, lp)
        // a process-wide singleton, while every Robolectric test has a new Application
        SentinelSyncManager::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        scenario?.close()
        sockets.forEach { it.close() }
        // Undoes the scan test's redirect, because arpTable is a global on NetworkScanner and
        // outlives the test.
        NetworkScanner.arpTable = File("/proc/net/arp")
        server.stop()
    }

    /** Signs in with [token] through the app's own session refresh, then shows the Tools tab. */
    private fun launchTools(token: String) {
        // Lets one test switch accounts: the earlier activity is closed before the new launch.
        scenario?.close()
        // Only the token is saved. The other session fields are filled by the refresh below.
        SessionManager.saveSession(ctx, token, null, null)
        val signedIn = CountDownLatch(1)
        SessionManager.refreshSessionFromServer(ctx) { signedIn.countDown() }
        // Polls the latch every 20 ms and idles the main looper in between, so work the refresh
        // posts to the main thread can run. There is no time limit; the loop ends only when the
        // callback fires.
        while (!signedIn.await(20, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity {
            // Replaces MainActivity's own content with just the Tools tab and the dialog host.
            it.setContent { SentinelTheme { ToolsScreen(); SentinelDialogHost() } }
        }
    }

    /**
     * Labels are compared with their leading symbols removed, in the same way stripEmoji treats
     * them in the test below.
     */
    private fun text(id: Int) = stripEmoji(ctx.getString(id))

    private fun openSheet() = compose.onNodeWithText("TODO").performClick()

    private fun waitForText(t: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Turns the callback API into a Boolean. It is true only if onSuccess arrives within 20
     * seconds; onError or a timeout (poll returns null) gives false.
     */
    private fun relay(call: (VoiceSafeManager.SyncCallback) -> Unit): Boolean {
        val result = java.util.concurrent.LinkedBlockingQueue<Boolean>()
        call(object : VoiceSafeManager.SyncCallback {
            override fun onSuccess(message: String) { result.put(true) }
            override fun onError(error: String) { result.put(false) }
        })
        return result.poll(20, TimeUnit.SECONDS) == true
    }

    @Test
    fun adminOpensToolsSheetOthersSeeTheirCardAndPermissionsGateFeatures() {
        launchTools("tok-user")
        assertEquals(FeatureGate.VisibilityState.ALLOWED, FeatureGate.getVisibility(ctx, "voice_safe"))
        assertEquals(FeatureGate.VisibilityState.LOCKED, FeatureGate.getVisibility(ctx, "deep_port_audit"))
        assertEquals(FeatureGate.VisibilityState.HIDDEN, FeatureGate.getVisibility(ctx, "network_scan"))
        // The user account gets this card instead of the tools sheet.
        compose.onNodeWithText("Keine öffentlichen Werkzeuge").assertExists()
        compose.onNodeWithText(ctx.getString(R.string.top_bar_dashboard)).performClick()
        // The dashboard button only sets the pending tab; 0 is the value it is expected to set.
        assertEquals(0, MainActivity.pendingNavigationTab.value)
        // the hub tip's close button is the first clickable on the screen; dismissed for good
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        compose.onNodeWithText(text(R.string.coachmark_nav_tip)).assertDoesNotExist()
        assertTrue(FirewallRuleStore(ctx).isHubCoachmarkDismissed())

        // Relaunches in the same test under the admin token, replacing the user's activity.
        launchTools("tok-admin")
        compose.onNodeWithText("Keine öffentlichen Werkzeuge").assertDoesNotExist()
        openSheet()
        compose.onNodeWithText("TODO — Administrator Tools").assertExists()
        compose.onNodeWithText(text(R.string.tools_deep_scan_disabled)).assertDoesNotExist()
    }

    @Test
    fun scanListsLoopbackHostsWithOpenPortsAndVendorAndQueuesTheAuditForUpload() {
        // Telnet (a gateway port) and 8080 (only the deep audit probes it) on one loopback host
        for (port in listOf(23, 8080)) {
            // Backlog of 5. The daemon thread accepts and closes connections so port probes
            // succeed, and it does not keep the JVM alive. When tearDown closes the socket, accept
            // throws, and runCatching ends the loop quietly.
            val listener = ServerSocket(port, 5, InetAddress.getByName("127.77.0.2")).also { sockets += it }
            Thread { runCatching { while (true) listener.accept().close() } }.apply { isDaemon = true }.start()
        }
        // One ARP entry gives .2 the MAC 02:5a:00:12:34:56. Its first three bytes match the vendor
        // file's 02:5A:00 despite the different letter case.
        NetworkScanner.arpTable = File(data, "arp").apply {
            writeText("IP address HW type Flags HW address Mask Device\n127.77.0.2 0x1 0x2 02:5a:00:12:34:56 * lo\n")
        }
        launchTools("tok-admin")
        openSheet()
        compose.onNodeWithText(text(R.string.tools_btn_deep_scan)).performClick()

        waitForText("Acme Labs")
        compose.onNodeWithText("IP: 127.77.0.2 • Status: CRITICAL").assertExists()
        // One result for each host address .1 to .6 of the /29.
        assertEquals(6, compose.onAllNodesWithText("IP: 127.77.0.", substring = true).fetchSemanticsNodes().size)

        // the deep audit the button also sent to the background service, run as that service
        val intent = generateSequence { shadowOf(ctx as android.app.Application).nextStartedService }
            .first { it.component?.className == SentinelBackgroundService::class.java.name }
        // Robolectric does not run started services by itself, so the intent is replayed by hand.
        // generateSequence stops at the first null from nextStartedService; if no matching intent
        // was started, first() throws.
        Robolectric.buildService(SentinelBackgroundService::class.java, intent).create().startCommand(0, 1)
        // Uploaded scans are keyed by token, then by IP.
        compose.waitUntil(30_000) { server.inbox.scanDevices["tok-admin"]?.containsKey("127.77.0.2") == true }
        val uploaded = server.inbox.scanDevices["tok-admin"]!!["127.77.0.2"] as Map<*, *>
        assertEquals(listOf(23, 8080), (uploaded["open_ports"] as List<*>).map { (it as Number).toInt() })
        assertEquals("Acme Labs", uploaded["manufacturer"])
        // The pending-scan queue must be empty once the upload has gone through.
        compose.waitUntil(5_000) { SentinelScanStore.getPendingScansCount(ctx) == 0 }
        // Lets results posted to the main thread reach MainActivity.instance before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(MainActivity.instance!!.scannedNodes.any { it.ip == "127.77.0.2" && it.openPorts == listOf(23, 8080) })
        assertEquals("Acme Labs", NetworkProfileManager.getActiveProfile(ctx)!!.devices.first { it.ip == "127.77.0.2" }.manufacturer)
    }

    @Test
    fun wifiDnsArpAndInboundPortChecksShowTheirResults() {
        // Port 0 lets the OS pick a free port on all interfaces; that number appears in the
        // expected result.
        val exposed = ServerSocket(0).also { sockets += it }.localPort
        launchTools("tok-admin")
        openSheet()

        compose.onNodeWithText(ctx.getString(R.string.tools_wifi_dns_btn)).performScrollTo().performClick()
        // The DNS server set in setUp's LinkProperties.
        waitForText("Lokale DNS-Server: 127.77.0.1")
        compose.onNodeWithText("DNS-Integrität: Sicher").assertExists()
        // Each check opens a dialog, which must be closed before the next button can be clicked.
        compose.onNodeWithText("Schließen").performClick()

        compose.onNodeWithText(ctx.getString(R.string.tools_arp_mitm_btn)).performScrollTo().performClick()
        // The gateway comes from the IPv4 default route, even though an IPv6 default route is also
        // present.
        waitForText("Gateway: 127.77.0.1")
        compose.onNodeWithText("Schließen").performClick()

        compose.onNodeWithText(ctx.getString(R.string.tools_inbound_port_btn)).performScrollTo().performClick()
        // The trailing space keeps a longer port from matching. For example, "Port 4000 " does not
        // match "Port 40001".
        waitForText("Port $exposed ")
        // With a port open, the all-protected summary must not appear.
        compose.onNodeWithText("Lokale Ports: Geschützt").assertDoesNotExist()
    }

    @Test
    fun cardTextsLoseOnlyALeadingRunOfSymbols() {
        // The first case expects the leading run and the space after it to be removed. The other
        // two have no leading run and must come back unchanged, typographic quotes and non-Latin
        // text included.
        assertEquals("Scan", stripEmoji("\uD83D\uDEE1\uFE0F Scan"))
        assertEquals("„Zitat“ bleibt", stripEmoji("„Zitat“ bleibt"))
        assertEquals("カメラ – Test", stripEmoji("カメラ – Test"))
    }

    @Test
    fun voiceSafeJudgesSpokenCodesAgainstTheVaultPulledFromTheRelay() {
        launchTools("tok-admin")
        openSheet()
        val voiceSafeButton = compose.onNodeWithText(text(R.string.tools_voicesafe_btn))
        // no vault on this device yet: the dialog leads to the setup
        voiceSafeButton.performScrollTo().performClick()
        // Choosing setup asks MainActivity to switch to tab 2.
        compose.onNodeWithText(ctx.getString(R.string.dialog_voicesafe_setup)).performClick()
        assertEquals(2, MainActivity.pendingNavigationTab.value)

        // another family device set the vault up and pushed it, encrypted, to the relay; this one pulls it
        VoiceSafeManager.saveVaultLocally(ctx, "FAM-123456", "Muster", "Oma", "Sonnenblume", "Garten?", "Gewitter", "Regenbogen", 2)
        assertTrue(relay { VoiceSafeManager.pushVaultToServerRelay(ctx, it) })
        // The relay copy must not contain the codeword in plain text.
        assertFalse(server.inbox.vaults["FAM-123456"].toString().contains("Sonnenblume"))
        // Wipes the local vault, so only the pull below can restore it.
        ctx.getSharedPreferences("sentinel_voice_safe_vault", Context.MODE_PRIVATE).edit().clear().commit()
        // The family code is given in lower case and must still find FAM-123456.
        assertTrue(relay { VoiceSafeManager.pullVaultFromServerRelay(ctx, "fam-123456", it) })

        voiceSafeButton.performScrollTo().performClick()
        // Replaces the field's text, so each check starts from an empty input.
        fun check(code: String, expect: Int) {
            compose.onNodeWithText(ctx.getString(R.string.dialog_voicesafe_hint)).performTextReplacement(code)
            compose.onNodeWithText(ctx.getString(R.string.dialog_voicesafe_check)).performClick()
            compose.onNodeWithText(ctx.getString(expect)).assertExists()
        }
        // Matching ignores case here, and a trailing "!" in the next case.
        check("sonnenblume", R.string.dialog_voicesafe_valid)
        check("Regenbogen!", R.string.dialog_voicesafe_previous)
        check("Tulpe", R.string.dialog_voicesafe_invalid)
        // No alarm may go out before the duress code is spoken.
        assertTrue(server.inbox.duressAlarms.isEmpty())
        check("gewitter", R.string.dialog_voicesafe_valid) // reads as correct; the alarm goes out silently
        compose.waitUntil(10_000) { server.inbox.duressAlarms.any { it["family_code"] == "FAM-123456" } }

        // a codeword that contains the duress code still verifies
        VoiceSafeManager.saveVaultLocally(ctx, "FAM-123456", "Muster", "Oma", "Sonnenblume", "Garten?", "Sonne", "Regenbogen", 3)
        // Version 3 makes the duress code a prefix of the codeword. An exact codeword must stay
        // VALID, and only the exact duress code triggers the alarm.
        assertEquals(VoiceSafeManager.VerificationResult.VALID, VoiceSafeManager.verifySpokenCode(ctx, "Sonnenblume"))
        assertEquals(VoiceSafeManager.VerificationResult.DURESS_ALARM, VoiceSafeManager.verifySpokenCode(ctx, "Sonne"))
    }
}
