/*
 * Checks the device's TCP and TCP6 socket tables for listening sockets bound to every interface
 * and links each one to the app that owns it. A caller starts a check with auditListeningPorts,
 * which runs performAudit on a background thread and hands the finished report back on the main
 * thread. performAudit reads both /proc tables through parseProcNetTcp, which keeps only
 * wildcard-bound listeners and names their owners through resolveUidInfo. The result is collected
 * into one InboundAuditReport, whose message depends on what was found and on whether both tables
 * could be read.
 */
package de.melsatro.sentinel.scanner

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import de.melsatro.sentinel.vpn.config.VpnFeatureConfig
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * InboundPortAuditor - LAN-Shield.
 * Scant das Betriebssystem auf lauschende TCP/TCP6-Sockets, die auf allen
 * Netzwerk-Schnittstellen gebunden sind, und ordnet sie den zugehörigen Apps zu.
 */
object InboundPortAuditor {
    private const val TAG = "InboundPortAuditor"
    private const val TCP_STATE_LISTEN = "0A"

    /**
     * One worker thread runs audits one after another, so two requests made close together never
     * scan the tables at the same time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Reports are posted through this handler so that callbacks always run on the main thread,
     * even though the scan runs on the worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    data class InboundAuditReport(
        val isClean: Boolean,
        val exposedPorts: List<ExposedPort>,
        val totalListening: Int,
        val message: String
    )

    data class ExposedPort(
        val port: Int,
        val protocol: String,
        val uid: Int,
        val packageName: String?,
        val appName: String?,
        val isSystem: Boolean
    )

    /**
     * Scant die lauschenden Netzwerk-Sockets asynchron.
     */
    fun auditListeningPorts(context: Context, callback: (InboundAuditReport) -> Unit) {
        // When the feature is off, the callback runs at once on the caller's thread, unlike the
        // posted result of a real scan.
        if (!VpnFeatureConfig.isInboundPortShieldEnabled) {
            callback(
                InboundAuditReport(
                    isClean = true,
                    exposedPorts = emptyList(),
                    totalListening = 0,
                    message = "Feature is disabled in VpnFeatureConfig"
                )
            )
            return
        }

        executor.execute {
            val report = performAudit(context)
            mainHandler.post { callback(report) }
        }
    }

    private fun performAudit(context: Context): InboundAuditReport {
        val exposed = mutableListOf<ExposedPort>()
        // The lambdas passed below increment this counter for every LISTEN row, including sockets
        // bound only to loopback, so it can be larger than exposed.size.
        var totalListenCount = 0

        // TCP und TCP6 parsen
        val tcpRead = parseProcNetTcp(File("/proc/net/tcp"), "TCP", context, exposed) { totalListenCount++ }
        val tcp6Read = parseProcNetTcp(File("/proc/net/tcp6"), "TCP6", context, exposed) { totalListenCount++ }

        // A table that could not be read leaves the device unchecked, so it is not reported clean.
        val isClean = exposed.isEmpty() && tcpRead && tcp6Read
        // The branch order decides which message wins. With two exposed app ports and an
        // unreadable tcp6 table, the app warning is shown. With only system ports and an
        // unreadable table, the unreadable message is shown. The final branch is reached only when
        // both tables were read and every exposed port belongs to the system.
        val message = when {
            isClean -> "Keine ungeschützten Listening-Ports auf 0.0.0.0 gefunden. Gerät ist gegen LAN-Inbound-Zugriffe geschützt."
            exposed.count { !it.isSystem } > 0 -> "Warnung: ${exposed.count { !it.isSystem }} App(s) haben offene Server-Ports für alle Netzwerkteilnehmer freigegeben!"
            !tcpRead || !tcp6Read -> "Socket-Tabellen (/proc/net/tcp, tcp6) sind nicht lesbar. Keine vollständige Prüfung möglich."
            else -> "Hinweis: ${exposed.size} System-Dienst(e) lauschen auf allen Netzwerk-Schnittstellen."
        }

        return InboundAuditReport(
            isClean = isClean,
            exposedPorts = exposed,
            totalListening = totalListenCount,
            message = message
        )
    }

    private fun parseProcNetTcp(
        file: File,
        protocol: String,
        context: Context,
        outputList: MutableList<ExposedPort>,
        onListenFound: () -> Unit
    ): Boolean {
        // A missing file (no such address family) has nothing to check; only a failed read
        // returns false.
        if (!file.exists()) return true

        try {
            BufferedReader(FileReader(file)).use { reader ->
                reader.readLine() // Kopfzeile überspringen
                var line = reader.readLine()
                while (line != null) {
                    // Rows are padded with spaces, so the line is trimmed and split on runs of
                    // whitespace. Column 1 holds the local address, column 3 the state and column
                    // 7 the owning UID.
                    val parts = line.trim().split(Regex("\\s+"))
                    if (parts.size >= 8) {
                        val localAddressHex = parts[1] // z.B. 00000000:1F90 (0.0.0.0:8080)
                        val state = parts[3] // 0A ist LISTEN
                        // A UID that does not parse becomes -1, and resolveUidInfo then labels the
                        // row as a system UID.
                        val uid = parts[7].toIntOrNull() ?: -1

                        if (state.equals(TCP_STATE_LISTEN, ignoreCase = true)) {
                            // The row is counted before its address is checked, which is why
                            // loopback listeners also add to the total.
                            onListenFound()
                            val addrParts = localAddressHex.split(":")
                            if (addrParts.size == 2) {
                                val hexIp = addrParts[0]
                                val hexPort = addrParts[1]
                                // The port is hexadecimal. For example, "1F90" gives 8080. A port
                                // that does not parse becomes 0 and is dropped by the check below.
                                val port = hexPort.toIntOrNull(16) ?: 0

                                // Prüfen ob Bind-Adresse ungeschützt ist (0.0.0.0 für IPv4 oder :: für IPv6)
                                val isExposed = isWildcardHexAddress(hexIp)
                                if (isExposed && port > 0) {
                                    val (pkgName, appLabel, isSys) = resolveUidInfo(context, uid)
                                    outputList.add(
                                        ExposedPort(
                                            port = port,
                                            protocol = protocol,
                                            uid = uid,
                                            packageName = pkgName,
                                            appName = appLabel,
                                            isSystem = isSys
                                        )
                                    )
                                }
                            }
                        }
                    }
                    line = reader.readLine()
                }
            }
            return true
        } catch (e: Exception) {
            Log.w(TAG, "Error parsing ${file.path}: ${e.message}")
            return false
        }
    }

    /**
     * This returns true for any address made only of zeros. That covers both the 8-character IPv4
     * form and the 32-character IPv6 form.
     */
    private fun isWildcardHexAddress(hexIp: String): Boolean {
        // IPv4 0.0.0.0 ist 00000000 in Reverse-Hex
        if (hexIp == "00000000") return true
        // IPv6 :: ist 00000000000000000000000000000000
        if (hexIp.all { it == '0' }) return true
        return false
    }

    private fun resolveUidInfo(context: Context, uid: Int): Triple<String?, String?, Boolean> {
        // Any UID below the first app UID is reported as a system daemon without asking
        // PackageManager.
        if (uid < android.os.Process.FIRST_APPLICATION_UID) {
            // Android-interne System-UIDs
            return Triple("android.system", "Android System / Daemon (UID $uid)", true)
        }

        val pm: PackageManager = context.packageManager
        val pkgName: String? = try {
            // Several packages can share one UID. Only the first package returned is reported, and
            // a failed or empty lookup gives null.
            pm.getPackagesForUid(uid)?.firstOrNull()
        } catch (e: Exception) {
            null
        }

        if (pkgName == null) {
            // An app UID with no package behind it is reported with null names and is not treated
            // as a system UID.
            return Triple(null, null, false)
        }

        // When the label cannot be loaded, the package name is used as the display name.
        val label: String = try {
            val info = pm.getApplicationInfo(pkgName, 0)
            pm.getApplicationLabel(info).toString()
        } catch (e: Exception) {
            pkgName
        }

        return Triple(pkgName, label, false)
    }
}
