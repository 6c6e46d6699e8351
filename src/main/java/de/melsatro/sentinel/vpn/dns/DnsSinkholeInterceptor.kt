/*
 * Decides for each DNS query read from the VPN tunnel whether to answer it locally with a sinkhole
 * reply or send it upstream. intercept parses the packet and may attribute it to an app through
 * the UID resolver. It then applies the per-app firewall mode, then the ad block engine, and
 * otherwise hands the DNS payload to DnsUpstreamForwarder, whose reply is wrapped back into a
 * packet for the tunnel. Logging, statistics, notifications and XP rewards run on a background
 * executor, so the packet path does not wait on them. shutdown stops both thread pools when the
 * session ends.
 */
package de.melsatro.sentinel.vpn.dns

import android.content.Context
import android.net.VpnService
import android.util.Log
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.gamification.CortexGamificationStore
import de.melsatro.sentinel.logging.DiagnosticLogManager
import de.melsatro.sentinel.ui.MainActivity
import de.melsatro.sentinel.ui.notification.VpnNotificationManager
import de.melsatro.sentinel.vpn.AdBlockEngine
import de.melsatro.sentinel.vpn.config.VpnFeatureConfig
import de.melsatro.sentinel.vpn.firewall.ForegroundAppWatcher
import de.melsatro.sentinel.vpn.pipeline.VpnPacketInterceptor
import java.net.InetAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * DNS sinkhole interceptor: answers queries from firewalled apps and for blocked domains with a
 * synthetic sinkhole response and forwards all other queries upstream.
 * The app firewall is checked first; the ad block engine is only consulted when the firewall lets the query pass.
 */
class DnsSinkholeInterceptor(
    context: Context,
    vpnService: VpnService,
    private val appUidResolver: AppUidResolver = AndroidAppUidResolver(context),
    private val foregroundAppWatcher: ForegroundAppWatcher? = null
) : VpnPacketInterceptor {

    override val name = "DnsSinkhole"

    /**
     * A getter, so each call reads the current config and turning the sinkhole on or off takes
     * effect without recreating the interceptor.
     */
    override val isEnabled: Boolean get() = VpnFeatureConfig.isDnsSinkholeEnabled

    private val appContext: Context = context.applicationContext
    private val ruleStore = FirewallRuleStore(appContext)
    /**
     * May be null, in which case the ad block step never matches and such queries are forwarded
     * upstream.
     */
    private val adBlockEngine: AdBlockEngine? = AdBlockEngine.getInstance(appContext)
    private val upstreamForwarder = DnsUpstreamForwarder(vpnService, appContext)
    /**
     * A single thread, so attribution tasks run one at a time in the order they are submitted, and
     * intercept returns without waiting for storage, logging or notifications.
     */
    private val attributionExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Returns false only when the packet does not parse as a DNS query, so it is not taken over
     * here. Every parsed query returns true, either after a sinkhole reply is sent or after the
     * query is handed to the forwarder.
     */
    override fun intercept(packet: ByteArray, length: Int, sendBackToTun: (ByteArray) -> Unit): Boolean {
        val queryInfo = DnsPacketCodec.parseDnsQuery(packet, length) ?: return false
        val domain = queryInfo.domain

        // Skips the UID lookup when nothing could block an app. For example, zero blocked apps,
        // zero foreground-only apps and a default mode other than "block" leave
        // resolvedForFirewall null.
        val hasFirewallRules = ruleStore.getBlockedCount() > 0 ||
            ruleStore.getForegroundOnlyCount() > 0 ||
            ruleStore.getDefaultAppMode() == "block"
        val resolvedForFirewall = if (VpnFeatureConfig.isAppFirewallEnabled && hasFirewallRules) resolveAppForQuery(queryInfo) else null

        if (resolvedForFirewall != null && VpnFeatureConfig.isAppFirewallEnabled) {
            val mode = ruleStore.getAppMode(resolvedForFirewall.packageName)
            val doBlock = when (mode) {
                "block" -> true
                "foreground_only" -> {
                    // Blocked unless the watcher reports the package as in the foreground. With no
                    // watcher, the comparison null != true is true, so foreground-only apps are
                    // always blocked.
                    foregroundAppWatcher?.activeForegroundPackages?.contains(resolvedForFirewall.packageName) != true
                }
                else -> {
                    // Any other mode defers to the watcher; with no watcher the app is not
                    // blocked.
                    foregroundAppWatcher?.isPackageBlocked(resolvedForFirewall.packageName) == true
                }
            }
            if (doBlock) {
                // If no response can be built, nothing goes back to the tunnel, yet the query is
                // still treated as handled and is not forwarded.
                val response = DnsPacketCodec.buildSyntheticSinkholeResponse(packet, length, queryInfo)
                if (response != null) sendBackToTun(response)
                attributionExecutor.execute {
                    // Foreground-only blocks get the background reason and all other blocks get
                    // the firewall reason, used both in the stored event and in the notification.
                    val reason = if (mode == "foreground_only")
                        appContext.getString(R.string.block_reason_background)
                    else appContext.getString(R.string.block_reason_firewall)
                    Log.d(TAG, "🚫 Firewall blocked app ${resolvedForFirewall.appName} (${resolvedForFirewall.packageName}, mode=$mode) for query $domain")
                    DiagnosticLogManager.logInfo(appContext, TAG, "Firewall blocked app ${resolvedForFirewall.appName} (${resolvedForFirewall.packageName}, mode=$mode) for query $domain")
                    ruleStore.recordBlockedEvent(
                        resolvedForFirewall.packageName, resolvedForFirewall.appName,
                        reason
                    )
                    if (ruleStore.isGlobalBlockNotificationsEnabled() &&
                        ruleStore.isAppNotificationEnabled(resolvedForFirewall.packageName)
                    ) {
                        VpnNotificationManager.notifyAppBlocked(
                            appContext,
                            resolvedForFirewall.packageName,
                            resolvedForFirewall.appName,
                            reason,
                            mode
                        )
                    }
                }
                return true
            }
        }

        // This is reached only when the firewall did not block, so an app can be both allowed and
        // sinkholed here.
        // The master switch and its pause gate the ad block. The app is looked up only for a
        // domain that would be blocked, so an app that opted out of the ad block is let through.
        val matchedCategory = if (ruleStore.isAdBlockEffectivelyActive()) adBlockEngine?.checkDomainBlock(domain) else null
        // Reuses the firewall's attribution when it ran, so the packet path looks up the UID at
        // most once per query.
        val blockedApp = if (matchedCategory != null) resolvedForFirewall ?: resolveAppForQuery(queryInfo) else null
        if (matchedCategory != null && ruleStore.isAppAdBlockEnabled(blockedApp?.packageName)) {
            val response = DnsPacketCodec.buildSyntheticSinkholeResponse(packet, length, queryInfo)
            if (response != null) sendBackToTun(response)
            attributionExecutor.execute {
                // An unattributed block is recorded without a package.
                val app = blockedApp
                if (app != null) {
                    Log.d(TAG, "🚫 Blocked $domain (Category: $matchedCategory) for ${app.appName} (${app.packageName})")
                    DiagnosticLogManager.logInfo(appContext, TAG, "Blocked $domain (Category: $matchedCategory) for ${app.appName} (${app.packageName})")
                    ruleStore.recordBlockedDomain(domain, matchedCategory, app.packageName, app.appName)
                    ruleStore.recordAppDestination(app.packageName, domain)
                } else {
                    Log.d(TAG, "🚫 Blocked $domain (Category: $matchedCategory)")
                    DiagnosticLogManager.logInfo(appContext, TAG, "Blocked $domain (Category: $matchedCategory)")
                    ruleStore.recordBlockedDomain(domain, matchedCategory, null, null)
                }
                // Failures while granting XP are swallowed so the event post and notification
                // below still run.
                try {
                    CortexGamificationStore.getInstance(appContext).addXp(
                        CortexGamificationStore.XP_REWARD_SINKHOLE_BLOCK,
                        appContext.getString(R.string.gamification_xp_reason_sinkhole)
                    )
                } catch (_: Exception) {
                }
                // Skipped when no activity instance is set.
                MainActivity.instance?.postAdBlockedEvent(domain, matchedCategory)
                if (ruleStore.isGlobalBlockNotificationsEnabled()) {
                    // The per-app mute applies only to attributed blocks, while the domain mute
                    // applies to all of them.
                    val appMuted = app != null && ruleStore.isAdBlockNotificationMuted(app.packageName)
                    val domainMuted = ruleStore.isTrackerDomainMuted(domain)
                    if (!appMuted && !domainMuted) {
                        VpnNotificationManager.notifyTrackerBlocked(
                            appContext,
                            app?.appName,
                            app?.packageName,
                            domain,
                            matchedCategory
                        )
                    }
                }
            }
            return true
        }

        // The forwarder copies the payload slice before returning, so the packet buffer may change
        // after intercept returns. The callback runs later on a forwarder thread, at most once per
        // query.
        upstreamForwarder.forwardQueryAsync(packet, queryInfo.dnsPayloadOffset, queryInfo.dnsPayloadLength) { responseDnsPayload, responseLen ->
            try {
                val fullResponse = DnsPacketCodec.wrapUpstreamDnsResponse(responseDnsPayload, responseLen, queryInfo)
                sendBackToTun(fullResponse)
            } catch (e: Exception) {
                // A failed wrap is only logged, so no reply reaches the tunnel for this query.
                Log.w(TAG, "Error wrapping upstream DNS response: ${e.message}")
            }
        }
        // Attribution of allowed queries runs after forwarding has started, keeping the UID lookup
        // off the packet path.
        attributionExecutor.execute {
            val app = resolvedForFirewall ?: resolveAppForQuery(queryInfo)
            if (app != null) {
                ruleStore.recordAppDestination(app.packageName, domain)
            }
        }
        return true
    }

    /**
     * Looks up the owner of the UDP flow from the client address and port to the server on port
     * 53. A bad address or any resolver exception yields null, which callers treat as
     * unattributed.
     */
    private fun resolveAppForQuery(queryInfo: DnsPacketCodec.DnsQueryInfo): ResolvedApp? {
        return try {
            val clientIp = InetAddress.getByName(queryInfo.clientIp)
            val serverIp = InetAddress.getByName(queryInfo.serverIp)
            appUidResolver.resolveApp(
                PROTOCOL_UDP,
                clientIp,
                queryInfo.clientPort,
                serverIp,
                PORT_DNS
            )
        } catch (e: Exception) {
            null
        }
    }

    /** Call when the VPN session closes to stop the upstream forwarder and the attribution executor. */
    fun shutdown() {
        upstreamForwarder.shutdown()
        // shutdownNow drops attribution tasks still in the queue, so their records and
        // notifications are lost.
        try { attributionExecutor.shutdownNow() } catch (_: Exception) {}
    }

    companion object {
        private const val TAG = "DnsSinkhole"
        private const val PROTOCOL_UDP = 17
        private const val PORT_DNS = 53
    }
}
