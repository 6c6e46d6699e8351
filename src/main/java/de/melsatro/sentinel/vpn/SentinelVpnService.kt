/*
 * Runs a local VPN tunnel that hands the system sinkhole DNS addresses and applies per-app rules
 * through the builder. It passes tunnel packets through a shared pipeline holding a traffic meter
 * and a DNS sinkhole interceptor. onStartCommand picks stop, rule reload, per-app mode or mute
 * actions from the intent action, and treats anything else as a start request. startVpn builds the
 * interface, then wires underlying-network tracking, a foreground app watcher, the interceptors
 * and the tunnel engine, and enters the foreground; stopVpn and restartVpnTunnel tear these down
 * in the same order. Companion state exposes running status, uptime, the last error code and an
 * IP-to-domain cache.
 */
package de.melsatro.sentinel.vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.logging.DiagnosticLogManager
import de.melsatro.sentinel.ui.notification.VpnNotificationManager
import de.melsatro.sentinel.vpn.dns.DnsSinkholeInterceptor
import de.melsatro.sentinel.vpn.firewall.AppFirewallConfigurator
import de.melsatro.sentinel.vpn.firewall.ForegroundAppWatcher
import de.melsatro.sentinel.vpn.meter.TrafficMeterInterceptor
import de.melsatro.sentinel.vpn.pipeline.VpnPacketPipeline

class SentinelVpnService : VpnService() {

    /**
     * Assigned from builder.establish() in startVpn. Together with sIsRunning it marks a live
     * tunnel. stopVpn and restartVpnTunnel close it and reset it to null only after the engine
     * using it has been stopped.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Created in onCreate. startVpn and endForegroundStartWithoutTunnel build a fresh store when
     * this is still null, so neither depends on onCreate having run first.
     */
    private var ruleStore: FirewallRuleStore? = null
    private var foregroundWatcher: ForegroundAppWatcher? = null
    /**
     * Non-null only while registered, which keeps registerNetworkCallback from registering a
     * second callback.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private var tunnelEngine: VpnTunnelEngine? = null
    private var dnsSinkhole: DnsSinkholeInterceptor? = null
    private var trafficMeter: TrafficMeterInterceptor? = null
    /**
     * One pipeline lives for the whole service. Each start, stop and restart clears its
     * interceptors, so a rebuilt tunnel never inherits the previous meter or sinkhole.
     */
    private val pipeline = VpnPacketPipeline()

    companion object {
        private const val TAG = "SentinelVpn"
        // Addresses the tunnel gives itself. startVpn adds host routes (/32 and /128) only for the
        // two DNS addresses below, and passes those same addresses to the system as DNS servers.
        const val SINKHOLE_TUN_IP = "10.1.10.1"
        const val SINKHOLE_TUN_IPV6 = "fd00:1:10::1"
        const val SINKHOLE_DNS_IP = "10.1.10.2"
        const val SINKHOLE_DNS_IPV6 = "fd00:1:10::2"
        const val ACTION_START_VPN = "de.melsatro.sentinel.START_VPN"
        const val ACTION_STOP_VPN = "de.melsatro.sentinel.STOP_VPN"
        const val ACTION_RELOAD_RULES = "de.melsatro.sentinel.RELOAD_RULES"
        const val ACTION_SET_APP_MODE = "de.melsatro.sentinel.SET_APP_MODE"
        const val ACTION_MUTE_APP_NOTIF = "de.melsatro.sentinel.MUTE_APP_NOTIF"
        const val ACTION_MUTE_TRACKER_DOMAIN = "de.melsatro.sentinel.MUTE_TRACKER_DOMAIN"

        // Set in onCreate and cleared in onDestroy. Marked volatile because other threads read it
        // through getInstance and isVpnLockdownEnabled.
        @Volatile
        private var sInstance: SentinelVpnService? = null
        @Volatile
        private var sIsRunning = false

        // ── Connection resilience: error code, uptime, battery tracking ──
        @Volatile
        private var sLastErrorCode: String? = null
        @Volatile
        private var sTunnelStartTime: Long = 0L
        @Volatile
        private var sTunnelStartBatteryPct: Int = -1

        @JvmStatic
        fun getInstance(): SentinelVpnService? = sInstance

        @JvmStatic
        fun getLastWorkingDns(): String = "1.1.1.1"

        @JvmStatic
        fun getUptimeSeconds(): Long {
            // Both conditions are needed because stopVpn zeroes the start time. Example: a tunnel
            // started at 1,000,000 ms and read at 1,090,500 ms gives 90,500 / 1000 = 90 seconds,
            // since integer division drops the remainder.
            return if (sIsRunning && sTunnelStartTime > 0) {
                (System.currentTimeMillis() - sTunnelStartTime) / 1000
            } else 0L
        }

        @JvmStatic
        fun getLastErrorCode(): String? = sLastErrorCode

        @JvmStatic
        fun setLastErrorCode(code: String?) {
            sLastErrorCode = code
        }

        @JvmStatic
        fun getTunnelStartBatteryPct(): Int = sTunnelStartBatteryPct

        @JvmStatic
        fun isRunning(): Boolean = sIsRunning

        // VPN Lockdown status detection (Android 10+)
        @JvmStatic
        fun isVpnLockdownEnabled(): Boolean {
            // isLockdownEnabled exists only from API 29 (Q), so older devices and a missing
            // instance both report false.
            if (sInstance == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                return false
            }
            return try {
                sInstance!!.isLockdownEnabled
            } catch (t: Throwable) {
                // Fall back to false if the lockdown state cannot be read
                false
            }
        }

        // Fast IP-to-domain reverse lookup cache (LRU, max 256 entries)
        private val sIpDomainCache = object : LinkedHashMap<String, String>(128, 0.75f, true) {
            // The third constructor argument turns on access order, so reads also refresh an
            // entry. When a put raises the size to 257, the least recently used IP is evicted,
            // which keeps the cache at 256 entries.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean {
                return size > 256
            }
        }

        @JvmStatic
        fun rememberIpDomain(ip: String, domain: String) {
            // LinkedHashMap is not thread-safe, and in access-order mode even a get reorders
            // entries. That is why reads lock the same map as writes.
            synchronized(sIpDomainCache) {
                sIpDomainCache[ip] = domain
            }
        }

        @JvmStatic
        fun getDomainForIp(ip: String): String? {
            synchronized(sIpDomainCache) {
                return sIpDomainCache[ip]
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        sInstance = this
        ruleStore = FirewallRuleStore(this)
        DiagnosticLogManager.logInfo(this, TAG, "Sentinel VPN Service created.")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The system passes a null intent when it restarts a sticky service. A null action,
        // ACTION_START_VPN and any unknown action all fall through to startVpn below.
        when (intent?.action) {
            ACTION_STOP_VPN -> {
                stopVpn(true)
                return START_NOT_STICKY
            }
            ACTION_RELOAD_RULES -> {
                // Clears the cached decisions before rebuilding, so the new tunnel applies the
                // current rules. restartVpnTunnel does nothing when no tunnel is running.
                AdBlockEngine.getInstance(this)?.invalidateDecisionCache()
                restartVpnTunnel()
                return START_STICKY
            }
            ACTION_SET_APP_MODE -> {
                val targetPkg = intent.getStringExtra("target_package")
                val targetMode = intent.getStringExtra("target_mode")
                // Both extras must be present and non-empty; otherwise the intent is ignored and
                // the service stays sticky.
                if (!targetPkg.isNullOrEmpty() && !targetMode.isNullOrEmpty()) {
                    ruleStore?.setAppMode(targetPkg, targetMode)
                    // Let the watcher recompute the set of blocked packages
                    foregroundWatcher?.refreshSinkPackages()
                    // Dismiss the blocked-app alert once the app is allowed
                    if (targetMode == "allow") {
                        // Only the "allow" mode dismisses the alert. Other modes leave any visible
                        // alert in place.
                        VpnNotificationManager.cancelAppBlockedAlert(this)
                    }
                }
                return START_STICKY
            }
            ACTION_MUTE_APP_NOTIF -> {
                val targetPkg = intent.getStringExtra("target_package")
                if (!targetPkg.isNullOrEmpty()) {
                    ruleStore?.setAppNotificationEnabled(targetPkg, false)
                    VpnNotificationManager.cancelAppBlockedAlert(this)
                }
                return START_STICKY
            }
            ACTION_MUTE_TRACKER_DOMAIN -> {
                val targetDomain = intent.getStringExtra("target_domain")
                if (!targetDomain.isNullOrEmpty()) {
                    ruleStore?.muteTrackerDomain(targetDomain)
                    VpnNotificationManager.cancelTrackerBlockedAlert(this)
                }
                return START_STICKY
            }
        }
        startVpn()
        return START_STICKY
    }

    @Synchronized
    fun startVpn() {
        // Makes repeated start intents harmless: a second call while the interface is up returns
        // without rebuilding anything.
        if (sIsRunning && vpnInterface != null) return

        try {
            val store = ruleStore ?: FirewallRuleStore(this)
            val builder = Builder()
            builder.setSession("Sentinel App-Shield")

            // IPv4 Setup
            builder.addAddress(SINKHOLE_TUN_IP, 32)

            // IPv6 Setup
            try {
                // An IPv6 failure is only logged, so the tunnel can still come up IPv4-only.
                builder.addAddress(SINKHOLE_TUN_IPV6, 128)
            } catch (e: Exception) {
                Log.w(TAG, "IPv6 address config note: ${e.message}")
            }

            // DNS configuration
            builder.addDnsServer(SINKHOLE_DNS_IP)
            // The host route sends traffic for the sinkhole resolver into the tunnel, where the
            // DNS interceptor can answer it.
            builder.addRoute(SINKHOLE_DNS_IP, 32)
            try {
                builder.addDnsServer(SINKHOLE_DNS_IPV6)
                builder.addRoute(SINKHOLE_DNS_IPV6, 128)
            } catch (e: Exception) {
                Log.w(TAG, "IPv6 DNS route note: ${e.message}")
            }

            // Apply Blocked / Ignored App rules
            AppFirewallConfigurator.configureAppRules(this, builder, store)

            // The tunnel advertises an MTU of 1400 bytes to the system.
            builder.setMtu(1400)

            // establish() returns null when VPN permission has not been granted or was revoked.
            // The else branch below handles that case.
            val tunFd = builder.establish()
            vpnInterface = tunFd

            if (tunFd != null) {
                // Running state and start time are set only once a real descriptor exists, so
                // uptime counts from this moment.
                sIsRunning = true
                sTunnelStartTime = System.currentTimeMillis()
                store.setVpnEnabled(true)

                // Point the tunnel at the current physical network
                updateUnderlyingNetworks()

                // Set up background connectivity callback
                registerNetworkCallback()

                // Launch foreground sink watcher
                val watcher = ForegroundAppWatcher(this, store) { sinkPackages ->
                    Log.d(TAG, "Active sink changed: ${sinkPackages.size} blocked packages.")
                }
                // The watcher is stored before it is handed to the sinkhole, so stopVpn can stop
                // it even if a later step throws.
                this.foregroundWatcher = watcher
                watcher.start()

                // Initialize Modular Packet Pipeline and interceptors
                pipeline.clearInterceptors()
                // A new meter and sinkhole are created for each tunnel, and the meter is
                // registered in the pipeline before the sinkhole.
                val meter = TrafficMeterInterceptor()
                val sinkhole = DnsSinkholeInterceptor(this, this, foregroundAppWatcher = watcher)
                this.trafficMeter = meter
                this.dnsSinkhole = sinkhole
                pipeline.addInterceptor(meter)
                pipeline.addInterceptor(sinkhole)

                // Launch modular VpnTunnelEngine loop
                val engine = VpnTunnelEngine(tunFd, pipeline, meter, this)
                // The engine takes the descriptor, pipeline and meter, and starts before the first
                // notification is built from the fresh meter's rates.
                engine.start()
                this.tunnelEngine = engine

                val initialNotif = VpnNotificationManager.buildStatusNotification(
                    this, store.isAdvancedModeEnabled(), meter.currentRxRate, meter.currentTxRate, store.isAdBlockEnabled(), store.getBlockedCount()
                )
                // Starting in the foreground here satisfies the startForegroundService contract
                // for a successful start.
                VpnNotificationManager.startForegroundService(this, initialNotif)

                Log.i(TAG, "🟢 Sentinel Modular TUN interface established (FD: ${tunFd.fd}).")
                DiagnosticLogManager.logInfo(this, TAG, "Sentinel Modular TUN interface established (FD: ${tunFd.fd}, AdBlock: ${store.isAdBlockEnabled()}, Blocked: ${store.getBlockedCount()})")
            } else {
                Log.e(TAG, "builder.establish() returned null! VPN permission might be missing.")
                DiagnosticLogManager.logError(this, TAG, "builder.establish() returned null! VPN permission might be missing.")
                // A null descriptor leaves sIsRunning false. The service still has to enter the
                // foreground briefly and then stop itself.
                endForegroundStartWithoutTunnel()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to establish VPN interface: ${e.message}", e)
            DiagnosticLogManager.logError(this, TAG, "Failed to establish VPN interface: ${e.message}", e)
            // Any exception during setup takes the same exit path as a null descriptor.
            endForegroundStartWithoutTunnel()
        }
    }

    /**
     * Every starter uses startForegroundService, which requires startForeground even when no
     * tunnel came up; the service then leaves the foreground and stops.
     */
    private fun endForegroundStartWithoutTunnel() {
        // Errors while building or posting the notification are caught, so stopForeground and
        // stopSelf below always run.
        try {
            val store = ruleStore ?: FirewallRuleStore(this)
            VpnNotificationManager.startForegroundService(this, VpnNotificationManager.buildStatusNotification(
                this, store.isAdvancedModeEnabled(), 0L, 0L, store.isAdBlockEnabled(), store.getBlockedCount()
            ))
        } catch (e: Exception) {
            Log.w(TAG, "Could not enter the foreground: ${e.message}")
        }
        // The true argument removes the notification that was just posted.
        stopForeground(true)
        stopSelf()
    }

    /**
     * Returns the active network when it is not a VPN. For example, when the active network is
     * this tunnel, it instead scans all networks and returns the first non-VPN Wi-Fi, cellular or
     * Ethernet one. Returns null when none matches or a lookup throws.
     */
    private fun getPhysicalUnderlyingNetwork(cm: android.net.ConnectivityManager?): android.net.Network? {
        if (cm == null) return null
        return try {
            val active = cm.activeNetwork
            if (active != null) {
                val cap = cm.getNetworkCapabilities(active)
                if (cap != null && !cap.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) {
                    return active
                }
            }
            // Fallback: search all networks for a non-VPN Wi-Fi, cellular or Ethernet network
            for (n in cm.allNetworks) {
                val cap = cm.getNetworkCapabilities(n) ?: continue
                if (!cap.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) {
                    if (cap.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ||
                        cap.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        cap.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)
                    ) {
                        return n
                    }
                }
            }
            null
        } catch (t: Throwable) {
            null
        }
    }

    private fun updateUnderlyingNetworks() {
        try {
            val cm = getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
            if (cm != null) {
                val physical = getPhysicalUnderlyingNetwork(cm)
                // Passing null lets the system track its default network whenever no physical
                // network was found.
                setUnderlyingNetworks(if (physical != null) arrayOf(physical) else null)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "setUnderlyingNetworks error: ${t.message}")
        }
    }

    private fun registerNetworkCallback() {
        try {
            // A missing ConnectivityManager makes registration a silent no-op.
            val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            if (networkCallback == null) {
                networkCallback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: android.net.Network) {
                        updateUnderlyingNetworks()
                    }

                    override fun onLost(network: android.net.Network) {
                        updateUnderlyingNetworks()
                    }

                    override fun onCapabilitiesChanged(network: android.net.Network, networkCapabilities: android.net.NetworkCapabilities) {
                        updateUnderlyingNetworks()
                    }
                }
                // Every change to the default network, including its capabilities, picks the
                // physical network again for the tunnel.
                cm.registerDefaultNetworkCallback(networkCallback!!)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "registerNetworkCallback failed: ${t.message}")
        }
    }

    private fun unregisterNetworkCallback() {
        try {
            // Errors while unregistering are ignored, so teardown continues to the next step.
            networkCallback?.let {
                val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
                cm?.unregisterNetworkCallback(it)
                networkCallback = null
            }
        } catch (t: Throwable) {}
    }

    @Synchronized
    @JvmOverloads
    fun stopVpn(userExplicitStop: Boolean = true) {
        // The flags are cleared first, so isRunning and getUptimeSeconds report a stopped tunnel
        // while teardown is still in progress.
        sIsRunning = false
        sTunnelStartTime = 0L
        // Only an explicit stop writes the disabled flag. onDestroy passes false, so a stop that
        // the system forces keeps the stored enabled state.
        if (userExplicitStop) {
            ruleStore?.setVpnEnabled(false)
        }

        unregisterNetworkCallback()

        // Teardown order is watcher, engine, sinkhole, then the descriptor, so nothing is still
        // using the interface when it is closed.
        foregroundWatcher?.stop()
        foregroundWatcher = null

        tunnelEngine?.stop()
        tunnelEngine = null

        dnsSinkhole?.shutdown()
        dnsSinkhole = null
        trafficMeter = null
        pipeline.clearInterceptors()

        try {
            vpnInterface?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Error closing TUN interface: ${e.message}")
        }
        vpnInterface = null

        // Clears tracker history and the app alert so nothing stale remains after the tunnel is
        // gone.
        VpnNotificationManager.clearTrackerBlockedHistory(this)
        VpnNotificationManager.cancelAppBlockedAlert(this)
        stopForeground(true)
        stopSelf()
        Log.i(TAG, "🛑 Sentinel VPN Service stopped.")
        DiagnosticLogManager.logInfo(this, TAG, "Sentinel VPN Service stopped (explicit=$userExplicitStop).")
    }

    @Synchronized
    fun restartVpnTunnel() {
        // A restart only rebuilds a running tunnel; it never starts one.
        if (!sIsRunning) return
        Log.i(TAG, "🔄 Re-establishing TUN interface...")
        DiagnosticLogManager.logInfo(this, TAG, "Re-establishing TUN interface...")

        // Uses the same teardown as stopVpn but keeps the stored enabled flag, the notifications
        // and the service itself.
        unregisterNetworkCallback()

        foregroundWatcher?.stop()
        foregroundWatcher = null

        tunnelEngine?.stop()
        tunnelEngine = null

        dnsSinkhole?.shutdown()
        dnsSinkhole = null
        trafficMeter = null
        pipeline.clearInterceptors()

        try {
            vpnInterface?.close()
        } catch (_: Exception) {}
        vpnInterface = null

        // Clearing the flag lets startVpn rebuild the tunnel and set a new start time, so uptime
        // counts from the rebuilt tunnel.
        sIsRunning = false
        startVpn()
    }

    override fun onDestroy() {
        // userExplicitStop is false here because the system, not the user, ended the service.
        stopVpn(userExplicitStop = false)
        // Cleared only after teardown, so getInstance still returns this service while stopVpn
        // runs.
        sInstance = null
        DiagnosticLogManager.logInfo(this, TAG, "Sentinel VPN Service destroyed.")
        super.onDestroy()
    }
}
