package de.melsatro.sentinel.vpn.dns

import java.net.InetAddress

/**
 * Maps a connection's endpoints to its owning app. Null means unattributed, and the Android
 * implementation reports caught lookup failures as null.
 */
interface AppUidResolver {
    /**
     * Resolves the app that owns a connection.
     *
     * @param protocol IP protocol (17 = UDP, 6 = TCP)
     * @param srcIp The connection's source IP
     * @param srcPort The connection's source port
     * @param dstIp The connection's destination IP
     * @param dstPort The connection's destination port
     * @return Package name + app name, or null if not determinable.
     */
    fun resolveApp(
        protocol: Int,
        srcIp: InetAddress,
        srcPort: Int,
        dstIp: InetAddress,
        dstPort: Int
    ): ResolvedApp?
}
