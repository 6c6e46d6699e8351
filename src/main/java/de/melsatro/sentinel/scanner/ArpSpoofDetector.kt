package de.melsatro.sentinel.scanner

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import de.melsatro.sentinel.vpn.config.VpnFeatureConfig
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.net.Inet4Address
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Analyzes the local Android ARP cache (`/proc/net/arp`) and network link path layers to detect local man-in-the-middle (MitM) / ARP spoofing attacks.
 */
object ArpSpoofDetector {
    private const val TAG = "ArpSpoofDetector"
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // Stores known Gateway MACs per gateway IP to detect mid-session shifts
    private val knownGatewayMacs = ConcurrentHashMap<String, String>()

    data class ArpSecurityReport(
        val isSecure: Boolean,
        val gatewayIp: String?,
        val gatewayMac: String?,
        val totalNeighbors: Int,
        val duplicateMacCount: Int,
        val message: String
    )

    /**
     * Inspects the local kernel ARP table for suspicious activities.
     */
    fun inspectArpTable(context: Context, callback: (ArpSecurityReport) -> Unit) {
        if (!VpnFeatureConfig.isArpMitmShieldEnabled) {
            // When disabled, the callback runs synchronously on the caller's thread, not posted to
            // the main thread.
            callback(ArpSecurityReport(true, null, null, 0, 0, "Feature is disabled in VpnFeatureConfig"))
            return
        }

        // The single-thread executor runs inspections one at a time, so each read and update of
        // knownGatewayMacs sees the previous call's baseline; the result is posted to the main
        // thread.
        executor.execute {
            val result = performInspection(context)
            mainHandler.post { callback(result) }
        }
    }

    private fun performInspection(context: Context): ArpSecurityReport {
        var duplicateCount = 0
        var isSecure = true

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetwork = cm?.activeNetwork
        val linkProperties = if (activeNetwork != null) cm?.getLinkProperties(activeNetwork) else null

        var gatewayIp: String? = null
        var gatewayMac: String? = null

        // 1. Discover the current default gateway IP
        val routes = linkProperties?.routes
        if (routes != null) {
            for (route in routes) {
                // If several IPv4 default routes exist, the last one wins. /proc/net/arp lists
                // IPv4 neighbours only, so an IPv6 gateway would never be found there.
                if (route.isDefaultRoute && route.gateway is Inet4Address) {
                    gatewayIp = route.gateway?.hostAddress
                }
            }
        }

        // 2. Read and parse /proc/net/arp
        val arpMap = mutableMapOf<String, String>() // IP -> MAC
        val macToIps = mutableMapOf<String, MutableList<String>>()
        var arpTableRead = false

        try {
            val file = File("/proc/net/arp")
            if (file.exists()) {
                BufferedReader(FileReader(file)).use { reader ->
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        val lineTrimmed = line?.trim() ?: continue
                        val columns = lineTrimmed.split(Regex("\\s+"))
                        // The header row also splits into at least four columns, but its flags
                        // column never equals "0x2", so it is dropped.
                        if (columns.size >= 4) {
                            val ip = columns[0]
                            val flags = columns[2]
                            // Uppercasing keeps the stored MAC comparison independent of case.
                            val mac = columns[3].uppercase(Locale.ROOT)

                            // Flags: 0x2 means ATF_COM (complete entry), 0x0 means incomplete
                            if ("0x2" == flags && mac != "00:00:00:00:00:00") {
                                arpMap[ip] = mac
                                macToIps.getOrPut(mac) { mutableListOf() }.add(ip)
                            }
                        }
                    }
                }
                arpTableRead = true
            }
        } catch (e: Exception) {
            // A failed read leaves the map empty; the report below then says nothing was checked.
            Log.w(TAG, "Failed to read /proc/net/arp: ${e.message}")
        }

        // 3. Resolve Gateway MAC from cache
        if (gatewayIp != null) {
            gatewayMac = arpMap[gatewayIp]
        }

        // 4. Duplicate MAC Detection (Signature of ARP Spoofing poisoning)
        var multipleIpsSameMac = false
        for ((_, ips) in macToIps) {
            if (ips.size > 1) {
                // Multiple IPs on the same local subnet sharing an identical MAC address is highly suspicious
                if (gatewayIp != null && ips.contains(gatewayIp)) {
                    multipleIpsSameMac = true
                    duplicateCount++
                }
            }
        }

        // 5. Shift Detection check
        var shiftDetected = false
        var msg: String

        if (gatewayIp != null && gatewayMac != null) {
            val previousMac = knownGatewayMacs[gatewayIp]
            // The first sighting of a gateway IP only records a baseline and cannot flag a shift.
            // After a shift, the new MAC becomes the baseline, so the next call reports secure
            // unless the MAC changes again.
            if (previousMac != null && previousMac != gatewayMac) {
                shiftDetected = true
                isSecure = false
            }
            
            // Save current MAC for session consistency verification
            knownGatewayMacs[gatewayIp] = gatewayMac
        }

        // A shift takes priority over a shared MAC in the message.
        if (shiftDetected) {
            msg = "Warnung: Gateway-MAC hat sich während der Verbindung unerwartet geändert (Möglicher MitM-Angriff)!"
        } else if (multipleIpsSameMac) {
            isSecure = false
            msg = "Warnung: Gateway-MAC wird von mehreren IP-Adressen geteilt (Verdacht auf ARP-Poisoning)!"
        } else if (!arpTableRead) {
            // Nothing was inspected, so the network is not reported as secure.
            isSecure = false
            msg = "ARP-Tabelle (/proc/net/arp) ist nicht lesbar. Keine Prüfung möglich."
        } else if (gatewayMac == null && gatewayIp != null) {
            msg = "Gateway $gatewayIp erreichbar, aber noch kein ARP-Eintrag im Kernel-Cache."
        } else if (gatewayMac != null) {
            msg = "Gateway $gatewayIp ($gatewayMac) verifiziert. Keine ARP-Anomalien im Netzwerk."
        } else {
            msg = "Kein aktives Standard-Gateway ermittelt."
        }

        return ArpSecurityReport(
            isSecure = isSecure,
            gatewayIp = gatewayIp,
            gatewayMac = gatewayMac,
            totalNeighbors = arpMap.size,
            duplicateMacCount = duplicateCount,
            message = msg
        )
    }
}
