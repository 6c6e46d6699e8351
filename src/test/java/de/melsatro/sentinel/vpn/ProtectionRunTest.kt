package de.melsatro.sentinel.vpn

import android.app.Activity
import android.app.Application
import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.stubs.ShadowTunBuilder
import de.melsatro.sentinel.stubs.ShadowTunConnectivityManager
import de.melsatro.sentinel.stubs.ShadowTunVpnService
import de.melsatro.sentinel.stubs.TunDevice
import de.melsatro.sentinel.stubs.UpstreamDnsResponder
import de.melsatro.sentinel.stubs.server.StubServerForTests
import de.melsatro.sentinel.sync.BlocklistSyncManager
import de.melsatro.sentinel.ui.MainActivity
import de.melsatro.sentinel.ui.notification.VpnNotificationManager
import de.melsatro.sentinel.ui.screens.firewall.reloadVpnRules
import de.melsatro.sentinel.vpn.config.VpnFeatureConfig
import de.melsatro.sentinel.vpn.dns.TestPackets
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager

/** Protection as the app runs it: the VPN service with crafted packets through the TUN stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowTunVpnService::class, ShadowTunConnectivityManager::class])
class ProtectionRunTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store by lazy { FirewallRuleStore(app) }

    @Before fun setUp() {
        // Resetting also sets consentGiven back to true and empties routes and owners, so a test
        // that denies consent or maps ports does not carry that into the next test.
        TunDevice.reset()
        VpnFeatureConfig.upstreamDnsServers = listOf("127.0.0.1")
        // The engine is a process singleton: drop the one an earlier test built on its own files.
        AdBlockEngine::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // The engine singleton was just cleared, and the tests expect the engine built at service
        // start to load this list, with ads.example.com under ads and track.example.net under
        // trackers.
        File(app.filesDir, "blocklists").apply { mkdirs() }.resolve("unified_hosts.txt").writeText(
            "# category: ads\n0.0.0.0 ads.example.com\n# category: trackers\n0.0.0.0 track.example.net\n"
        )
    }

    @After fun tearDown() {
        SentinelVpnService.getInstance()?.stopVpn(false)
        TunDevice.close()
    }

    /**
     * Creates the service and delivers the start intent with start id 1. The returned controller
     * lets a test deliver later intents, such as notification actions, to the same instance with
     * start id 2.
     */
    private fun startTunnel(intent: Intent = Intent(app, SentinelVpnService::class.java).setAction(SentinelVpnService.ACTION_START_VPN)) =
        Robolectric.buildService(SentinelVpnService::class.java, intent).create().startCommand(0, 1)

    /** Sends a DNS query into the tunnel and returns the answer's last four bytes (the A record), or null. */
    private fun ask(name: String, port: Int = 40000): List<Int>? {
        TunDevice.send(TestPackets.dnsQuery(name, clientPort = port))
        val answer = TunDevice.receive() ?: return null
        return answer.copyOfRange(answer.size - 4, answer.size).map { it.toInt() and 0xFF }
    }

    private fun waitFor(check: () -> Boolean) {
        // Polls every 20 ms for up to 5 s. The final assert makes a condition that is still false
        // at the deadline fail the test.
        val end = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(check())
    }

    @Test fun consentStartsTheTunnelAndTheBridgeStopsIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        activity.requestVpnPermission()
        // the user accepts the consent dialog
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        // The accepted result makes the activity start the service. That intent is captured here
        // and later passed to startTunnel, so the activity's own start intent is what runs. Idling
        // the main looper lets the toast post.
        val start = shadowOf(app).nextStartedService
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.toast_shield_started), ShadowToast.getTextOfLatestToast())

        val controller = startTunnel(start)
        assertTrue(SentinelVpnService.isRunning())
        assertTrue(store.isVpnEnabled())
        assertEquals(VpnNotificationManager.NOTIFICATION_ID, shadowOf(controller.get()).lastForegroundNotificationId)
        assertEquals(listOf("10.1.10.2/32", "fd00:1:10::2/128"), TunDevice.routes)

        activity.stopVpnService()
        // stopVpnService starts a service intent; delivering it to the same controller is what
        // makes the service stop, clear the stored enabled flag and stop itself.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertFalse(SentinelVpnService.isRunning())
        assertFalse(store.isVpnEnabled())
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    /**
     * With consentGiven false, establish returns null, yet the assertions require startForeground
     * with the notification id and then stopSelf.
     */
    @Test fun withoutATunnelTheForegroundStartStillEnds() {
        TunDevice.consentGiven = false
        val service = startTunnel().get()
        assertFalse(SentinelVpnService.isRunning())
        assertEquals(VpnNotificationManager.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun listedNamesAreSinkholedOthersForwardedUpstream() {
        // Whitelisting the tracker name makes it forwarded despite its category. The upstream log
        // therefore holds exactly two names and never ads.example.com.
        store.addCustomWhitelistedDomain("track.example.net")
        UpstreamDnsResponder(mapOf("shop.example.org" to "127.0.0.7", "track.example.net" to "127.0.0.8")).use { upstream ->
            val controller = startTunnel()
            assertEquals(listOf(0, 0, 0, 0), ask("ads.example.com"))
            assertEquals(listOf(127, 0, 0, 7), ask("shop.example.org"))
            assertEquals(listOf(127, 0, 0, 8), ask("track.example.net"))
            assertEquals(listOf("shop.example.org", "track.example.net"), upstream.queries)
            // The blocked-domain records and the alert appear some time after the answer, so both
            // are polled.
            waitFor { store.getRecentBlockedDomainsJson().contains("ads.example.com") && store.getBlockedAdsOnlyCount() == 1 }
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            waitFor { nm.getNotification(VpnNotificationManager.AD_TRACKER_SUMMARY_NOTIFICATION_ID) != null }
            val alert = nm.getNotification(VpnNotificationManager.AD_TRACKER_SUMMARY_NOTIFICATION_ID)
            assertEquals(VpnNotificationManager.CHANNEL_ADS_ALERTS_ID, alert.channelId)
            // the alert's mute action silences the domain
            controller.withIntent(shadowOf(alert.actions[0].actionIntent).savedIntent).startCommand(0, 2)
            assertTrue(store.isTrackerDomainMuted("ads.example.com"))
            assertNull(nm.getNotification(VpnNotificationManager.AD_TRACKER_SUMMARY_NOTIFICATION_ID))
        }
    }

    @Test fun trackerAlertsFollowTheirCategoryMode() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // (an ads alert of an earlier test's sinkhole may still arrive; only the tracker channel counts)
        val trackerAlert = { nm.getNotification(VpnNotificationManager.AD_TRACKER_SUMMARY_NOTIFICATION_ID)
            ?.takeIf { it.channelId == VpnNotificationManager.CHANNEL_TRACKER_ALERTS_ID } }
        // Each call reuses one notification id, so trackerAlert sees only the latest: disabled
        // posts nothing, silent posts at PRIORITY_LOW and popup at PRIORITY_HIGH.
        store.setTrackersNotifyMode("disabled")
        VpnNotificationManager.notifyTrackerBlocked(app, null, null, "track.example.net", "trackers")
        assertNull(trackerAlert())
        store.setTrackersNotifyMode("silent")
        VpnNotificationManager.notifyTrackerBlocked(app, null, null, "track.example.net", "trackers")
        assertEquals(NotificationCompat.PRIORITY_LOW, @Suppress("DEPRECATION") trackerAlert()!!.priority)
        store.setTrackersNotifyMode("popup")
        VpnNotificationManager.notifyTrackerBlocked(app, null, null, "track.example.net", "trackers")
        assertEquals(NotificationCompat.PRIORITY_HIGH, @Suppress("DEPRECATION") trackerAlert()!!.priority)
    }

    @Test fun switchPauseOptOutAndCategoryEditsLetNamesThrough() {
        UpstreamDnsResponder(mapOf("ads.example.com" to "127.0.0.9")).use { upstream ->
            startTunnel()
            assertEquals(listOf(0, 0, 0, 0), ask("ads.example.com"))
            // A 60 s pause forwards the name, the first of the three upstream queries counted at
            // the end.
            store.pauseAdBlock(60_000)
            assertEquals(listOf(127, 0, 0, 9), ask("ads.example.com"))
            store.resumeAdBlock()
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.news" })
            shadowOf(app.packageManager).setPackagesForUid(10077, "com.example.news")
            // Source port 40077 belongs to uid 10077, which maps to com.example.news, so only
            // queries from that port fall under the app's opt-out.
            TunDevice.owners[40077] = 10077
            store.setAppAdBlockEnabled("com.example.news", false)
            assertEquals(listOf(127, 0, 0, 9), ask("ads.example.com", port = 40077))
            // Port 40000 has no owner entry, so the same name is still sinkholed for other
            // traffic.
            assertEquals(listOf(0, 0, 0, 0), ask("ads.example.com"))
            // the category switch clears the cached verdict
            store.setAdBlockCategoryEnabled("ads", false)
            assertEquals(listOf(127, 0, 0, 9), ask("ads.example.com"))
            // Forwarded during the pause, for the opted-out app and after the category switch
            // gives 3. The three sinkholed answers never reached upstream.
            assertEquals(3, upstream.queries.size)
        }
    }

    @Test fun firewallModesDecideAnswersAndTheAlertActionsWork() {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.example.chat" })
        pm.setPackagesForUid(10078, "com.example.chat")
        TunDevice.owners[40078] = 10078
        // Block mode sinkholes chat.example.org although no list names it, because the query's
        // port 40078 maps to this app's uid 10078.
        store.setAppMode("com.example.chat", "block")
        UpstreamDnsResponder(mapOf("chat.example.org" to "127.0.0.10")).use {
            val controller = startTunnel()
            assertEquals(listOf(0, 0, 0, 0), ask("chat.example.org", port = 40078))
            waitFor { store.getRecentBlockedEventsJson().contains("com.example.chat") }
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            waitFor { nm.getNotification(VpnNotificationManager.BLOCK_ALERT_SUMMARY_NOTIFICATION_ID) != null }
            val actions = nm.getNotification(VpnNotificationManager.BLOCK_ALERT_SUMMARY_NOTIFICATION_ID).actions
            assertEquals(3, actions.size)

            // "allow" action: the service switches the mode and drops the alert
            controller.withIntent(shadowOf(actions[0].actionIntent).savedIntent).startCommand(0, 2)
            assertEquals("allow", store.getAppMode("com.example.chat"))
            assertNull(nm.getNotification(VpnNotificationManager.BLOCK_ALERT_SUMMARY_NOTIFICATION_ID))
            assertEquals(listOf(127, 0, 0, 10), ask("chat.example.org", port = 40078))
        }
    }

    @Test fun foregroundOnlyAppsResolveOnlyWhileInTheForeground() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.maps" })
        shadowOf(app.packageManager).setPackagesForUid(10079, "com.example.maps")
        TunDevice.owners[40079] = 10079
        store.setAppMode("com.example.maps", "foreground_only")
        // Grants the app's own uid usage-stats access, which the foreground check relies on to see
        // the RESUMED event added below.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        UpstreamDnsResponder(mapOf("maps.example.org" to "127.0.0.11")).use {
            startTunnel()
            // No RESUMED event exists yet, so the app counts as background and its query is
            // sinkholed.
            assertEquals(listOf(0, 0, 0, 0), ask("maps.example.org", port = 40079))
            shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage("com.example.maps").setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build())
            // the watcher polls usage stats once a second
            waitFor { ask("maps.example.org", port = 40079) == listOf(127, 0, 0, 11) }
        }
    }

    @Test fun reloadVpnRulesRebuildsTheRunningTunnel() {
        reloadVpnRules(app)
        // Before any start, reloadVpnRules leaves no service intent. With the tunnel up it sends
        // one, which is delivered below with start id 2.
        assertNull(shadowOf(app).nextStartedService)
        val controller = startTunnel()
        assertEquals(listOf(0, 0, 0, 0), ask("ads.example.com"))
        reloadVpnRules(app)
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(SentinelVpnService.isRunning())
        // the tunnel was configured anew on a new device, and it answers
        assertEquals(4, TunDevice.routes.size)
        assertEquals(listOf(0, 0, 0, 0), ask("ads.example.com"))
    }

    @Test fun blocklistDownloadFromTheServerReloadsTheEngine() {
        val server = StubServerForTests.start(app)
        try {
            UpstreamDnsResponder(mapOf("doubleclick.net" to "127.0.0.12")).use {
                startTunnel()
                // The list from setUp does not name doubleclick.net, so before the download it is
                // forwarded and answered with 127.0.0.12.
                assertEquals(listOf(127, 0, 0, 12), ask("doubleclick.net"))
                val updates = { shadowOf(app).broadcastIntents.count { it.action == "de.melsatro.sentinel.ACTION_BLOCKLIST_UPDATED" } }
                val before = updates()
                BlocklistSyncManager.checkAndSyncIfNeeded(app)
                waitFor { updates() == before + 1 }
                assertEquals(listOf(0, 0, 0, 0), ask("doubleclick.net"))

                // an unchanged list answers 304: the file stays, only the cooldown restarts
                val file = File(app.filesDir, "blocklists/unified_hosts.txt").apply { setLastModified(1_000_000L) }
                val etag = store.blocklistEtag
                // Zero makes the cooldown look expired, so the check runs again. A new nonzero
                // time shows it finished, and the unchanged modification time and ETag show
                // nothing was rewritten.
                store.lastBlocklistSyncTime = 0L
                BlocklistSyncManager.checkAndSyncIfNeeded(app)
                waitFor { store.lastBlocklistSyncTime > 0 }
                assertEquals(1_000_000L, file.lastModified())
                assertEquals(etag, store.blocklistEtag)
            }
        } finally {
            // Stopped in finally, so a failing assertion does not leave the server running for
            // later tests.
            server.stop()
        }
    }
}
