/*
 * Checks the active network's DNS for tampering by resolving two probe names on a background
 * thread and delivering the result to a callback on the main thread. inspectWifiDns checks the
 * feature flag, then queues performInspection on a single-thread executor. performInspection
 * gathers the resolver addresses from the active network's link properties. It resolves a name
 * under the .invalid suffix that should never answer, and a public name whose answer must not fall
 * in a private IPv4 range. It then folds both outcomes into one DnsIntegrityReport, with
 * isRfc1918ClassB narrowing the 172 prefix test to its second octet.
 */
package de.melsatro.sentinel.scanner

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import de.melsatro.sentinel.vpn.config.VpnFeatureConfig

import java.net.InetAddress
import java.util.concurrent.Executors

object WifiDnsIntegrityScanner {
    private const val TAG = "WifiDnsIntegrity"
    
    /**
     * One worker thread, so overlapping calls to inspectWifiDns run their blocking lookups one at
     * a time, in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Reports are posted through the main looper, so callbacks can update UI directly.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * anomalyDetected carries the combined result of the hijack and spoofing probes, not only the
     * hijack probe. testedHost is the reference domain, or "none" when the feature is off.
     */
    data class DnsIntegrityReport(
        val isSecure: Boolean,
        val localDnsServers: List<String>,
        val testedHost: String,
        val anomalyDetected: Boolean,
        val message: String
    )

    /**
     * Scans the current active Wi-Fi or cellular connection for DNS spoofing and active DNS hijacking.
     */
    fun inspectWifiDns(context: Context, callback: (DnsIntegrityReport) -> Unit) {
        // With the shield off, the callback runs at once on the caller's own thread rather than
        // through mainHandler, and the report says secure.
        if (!VpnFeatureConfig.isWifiDnsShieldEnabled) {
            callback(DnsIntegrityReport(true, emptyList(), "none", false, "Feature is disabled in VpnFeatureConfig"))
            return
        }

        executor.execute {
            val report = performInspection(context)
            mainHandler.post {
                callback(report)
            }
        }
    }

    /**
     * Runs on the executor thread because each getAllByName call blocks until the lookup finishes
     * or fails.
     */
    private fun performInspection(context: Context): DnsIntegrityReport {
        // A missing service, active network or link properties all leave localDnsServers empty
        // instead of throwing.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetwork = cm?.activeNetwork
        val linkProperties = if (cm != null && activeNetwork != null) cm.getLinkProperties(activeNetwork) else null
        
        val localDnsServers = mutableListOf<String>()
        linkProperties?.dnsServers?.forEach { dns ->
            dns.hostAddress?.let { localDnsServers.add(it) }
        }

        // 1. Hijacking check: Query a highly random domain (which should NEVER resolve in a clean network)
        val invalidTestDomain = "sentinel-nx-probe-${System.currentTimeMillis()}.invalid"
        var anomalyDetected = false
        var spoofingDetected = false
        var hijackedIp: String? = null
        var legitIpResolved: String? = null

        try {
            // Resolves to some address only if the resolver redirects unknown domains
            val addresses = InetAddress.getAllByName(invalidTestDomain)
            // Any answer at all counts as hijacking; only the first address is kept, for the
            // message text.
            if (addresses.isNotEmpty()) {
                anomalyDetected = true
                hijackedIp = addresses[0].hostAddress
            }
        } catch (e: Exception) {
            // Success: Unknown host exception means DNS is NOT hijacked for invalid domains
            anomalyDetected = false
        }

        // 2. Spoofing check: Query a well-known, safe public DNS domain
        val testDomain = "one.one.one.one"
        try {
            val addresses = InetAddress.getAllByName(testDomain)
            if (addresses.isNotEmpty()) {
                legitIpResolved = addresses[0].hostAddress
                // If it resolves to a private/local network (192.168.x.x / 10.x.x.x / 172.16-31.x.x),
                // it's a spoofing or transparent proxy redirect.
                val resolved = legitIpResolved ?: ""
                val isLocalResolved = resolved.startsWith("192.168.") || resolved.startsWith("10.") ||
                        (resolved.startsWith("172.") && isRfc1918ClassB(resolved))
                
                if (isLocalResolved) {
                    spoofingDetected = true
                }
            }
        } catch (e: Exception) {
            // A failed reference lookup is only logged and spoofingDetected stays false, so a
            // resolver that answers nothing does not by itself mark the network insecure.
            Log.w(TAG, "Reference resolution failed: ${e.message}")
        }

        val detected = anomalyDetected || spoofingDetected
        val isSecure = !detected
        
        // Hijacking takes precedence over spoofing when both fired. An empty server list changes
        // only the message, never isSecure.
        val diagnosticMessage = when {
            anomalyDetected -> "DNS-Hijacking erkannt: Unbekannte Domains werden auf $hijackedIp umgeleitet."
            spoofingDetected -> "DNS-Spoofing erkannt: Öffentliche Adressen lösen auf private IP ($legitIpResolved) auf."
            localDnsServers.isEmpty() -> "Keine lokalen DNS-Server über DHCP ermittelt."
            else -> "DNS-Integrität verifiziert: Keine Manipulationen oder Wildcard-Umleitungen festgestellt."
        }

        return DnsIntegrityReport(
            isSecure = isSecure,
            localDnsServers = localDnsServers,
            testedHost = testDomain,
            anomalyDetected = detected,
            message = diagnosticMessage
        )
    }

    private fun isRfc1918ClassB(ip: String): Boolean {
        val parts = ip.split(".")
        if (parts.size >= 2) {
            val b = parts[1].toIntOrNull() ?: return false
            return b in 16..31
        }
        return false
    }
}
