package de.melsatro.sentinel.vpn.dns

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.system.OsConstants
import android.util.Log
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves the owning app of a connection via UID lookup.
 *
 * Requires API 29 (Android 10) or higher.
 * Uses [ConnectivityManager.getConnectionOwnerUid] to identify
 * the UID of the process that owns the connection.
 */
class AndroidAppUidResolver(private val context: Context) : AppUidResolver {

    private val connectivityManager: ConnectivityManager? =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private val packageManager: PackageManager = context.packageManager

    /**
     * Keyed by UID and never evicted; only the package and label lookup is cached, while the
     * per-connection UID lookup always runs.
     */
    private val appCache = ConcurrentHashMap<Int, ResolvedApp>()

    override fun resolveApp(
        protocol: Int,
        srcIp: InetAddress,
        srcPort: Int,
        dstIp: InetAddress,
        dstPort: Int
    ): ResolvedApp? {
        // UID lookup via getConnectionOwnerUid is available from Android 10 / API 29
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null

        // Without the connectivity service no lookup is possible, so every connection stays
        // unattributed.
        val cm = connectivityManager ?: return null
        return try {
            val localAddr = InetSocketAddress(srcIp, srcPort)
            val remoteAddr = InetSocketAddress(dstIp, dstPort)
            // 17 is UDP; everything else is looked up as TCP
            val ipProtocol = if (protocol == DnsPacketCodec.IP_PROTO_UDP) OsConstants.IPPROTO_UDP else OsConstants.IPPROTO_TCP
            val uid = cm.getConnectionOwnerUid(ipProtocol, localAddr, remoteAddr)

            // UIDs up to 1000 (root and system) are not attributed to an app; this also covers the
            // -1 returned when no owner is found.
            if (uid <= 1000) {
                // System process — skip
                return null
            }

            // Check cache
            val cached = appCache[uid]
            if (cached != null) return cached

            // Resolve package(s)
            val packages = packageManager.getPackagesForUid(uid)
            if (packages.isNullOrEmpty()) return null

            // A shared UID can map to several packages; only the first is reported, and that
            // result is cached for the whole UID.
            val pkgName = packages[0]
            val appName = try {
                val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getApplicationInfo(
                        pkgName,
                        PackageManager.ApplicationInfoFlags.of(0)
                    )
                } else {
                    @Suppress("DEPRECATION")
                    packageManager.getApplicationInfo(pkgName, 0)
                }
                packageManager.getApplicationLabel(appInfo).toString()
            } catch (_: Exception) {
                // A missing or unreadable label falls back to the package name, so the connection
                // is still attributed.
                pkgName
            }

            val resolved = ResolvedApp(packageName = pkgName, appName = appName, uid = uid)
            appCache[uid] = resolved
            resolved
        } catch (e: Exception) {
            // A failed lookup means this connection cannot be attributed to an app.
            Log.d(TAG, "UID lookup not determined: ${e.message}")
            null
        }
    }

    companion object {
        private const val TAG = "AppUidResolver"
    }
}
