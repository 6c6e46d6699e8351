/*
 * Sends a DNS query payload over UDP to several servers at once and hands back the first usable
 * reply. forwardQueryAsync copies the query and returns at once. A pool task then builds the race
 * list from the active network's DNS servers and the configured upstreams, and starts one task per
 * server, each on its own socket protected from the VPN. A shared atomic flag lets only the first
 * reply of at least 12 bytes reach the callback, while slower or failed servers are logged and
 * ignored.
 */
package de.melsatro.sentinel.vpn.dns

import android.content.Context
import android.net.VpnService
import android.util.Log
import de.melsatro.sentinel.vpn.config.VpnFeatureConfig
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.Executors

/**
 * Upstream DNS forwarder.
 * Races each query against the system DNS servers and the configured upstream servers in parallel.
 */
class DnsUpstreamForwarder(
    private val vpnService: VpnService,
    private val context: Context? = null
) {
    companion object {
        private const val TAG = "DnsForwarder"
        /**
         * receive truncates replies longer than this, since DatagramPacket keeps only as many
         * bytes as its buffer holds.
         */
        private const val BUFFER_SIZE = 1500
    }

    // A cached thread pool to handle multiple parallel upstream queries
    private val executor = Executors.newCachedThreadPool()

    /**
     * Forward a DNS query to all upstream servers in parallel.
     * Only the first valid response is delivered to [onResponse].
     */
    fun forwardQueryAsync(
        dnsPayload: ByteArray,
        payloadOffset: Int,
        payloadLength: Int,
        onResponse: (responseDnsPayload: ByteArray, responseLength: Int) -> Unit
    ) {
        // Copied so the caller's buffer can change while the race runs. Offset plus length must
        // lie inside dnsPayload, or arraycopy throws on the caller's thread.
        val queryBytes = ByteArray(payloadLength)
        System.arraycopy(dnsPayload, payloadOffset, queryBytes, 0, payloadLength)

        executor.execute {
            resolveUpstream(queryBytes, onResponse)
        }
    }

    private fun resolveUpstream(queryBytes: ByteArray, onResponse: (ByteArray, Int) -> Unit) {
        val customUpstreams = VpnFeatureConfig.upstreamDnsServers
        val systemDns = getSystemDnsServers()
        
        // Combined race list: system DNS servers first, then the configured upstream servers
        val raceList = (systemDns + customUpstreams).distinct()
        val timeoutMs = VpnFeatureConfig.dnsTimeoutMs
        val firstSuccess = java.util.concurrent.atomic.AtomicBoolean(false)
        
        val latch = java.util.concurrent.CountDownLatch(raceList.size)

        // With an empty list no task starts and onResponse is never called.
        for (dnsServerIp in raceList) {
            executor.execute {
                var socket: DatagramSocket? = null
                try {
                    socket = DatagramSocket()
                    // protect makes this socket bypass the VPN so the query is not routed back
                    // into the tunnel. If it fails, this server drops out of the race.
                    if (!vpnService.protect(socket)) {
                        Log.w(TAG, "Failed to protect DatagramSocket for $dnsServerIp")
                        return@execute
                    }

                    // receive below throws once this many milliseconds pass without a reply, and
                    // the catch logs it.
                    socket.soTimeout = timeoutMs
                    val upstreamAddr = InetAddress.getByName(dnsServerIp)
                    val requestPacket = DatagramPacket(queryBytes, queryBytes.size, upstreamAddr, DnsPacketCodec.DNS_PORT)
                    socket.send(requestPacket)

                    val responseBuffer = ByteArray(BUFFER_SIZE)
                    val responsePacket = DatagramPacket(responseBuffer, BUFFER_SIZE)
                    socket.receive(responsePacket)

                    // A DNS message needs at least its 12-byte header
                    val dnsResponseLength = responsePacket.length
                    // Only the first reply of at least 12 bytes wins. With three servers, if the
                    // second answers first, its reply is delivered and later replies are discarded
                    // even when valid. onResponse runs on this pool thread.
                    if (dnsResponseLength >= 12 && firstSuccess.compareAndSet(false, true)) {
                        onResponse(responseBuffer, dnsResponseLength)
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "Upstream DNS query to $dnsServerIp timed out or failed: ${e.message}")
                } finally {
                    try {
                        socket?.close()
                    } catch (_: Exception) {}
                    latch.countDown()
                }
            }
        }
    }

    private fun getSystemDnsServers(): List<String> {
        val dnsList = mutableListOf<String>()
        try {
            // With a null context, no active network or no link properties, the list stays empty
            // and only the configured upstreams race. Any exception is swallowed with the same
            // result.
            val cm = context?.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
            if (cm != null) {
                val activeNetwork = cm.activeNetwork
                if (activeNetwork != null) {
                    val linkProperties = cm.getLinkProperties(activeNetwork)
                    if (linkProperties != null) {
                        for (dns in linkProperties.dnsServers) {
                            val ip = dns.hostAddress
                            // Loopback addresses, wildcard addresses and addresses with the
                            // 10.1.10. or fd00:1:10: prefixes are left out of the race.
                            if (!ip.isNullOrEmpty() && !ip.startsWith("10.1.10.") && !ip.startsWith("fd00:1:10:") && !dns.isLoopbackAddress && !dns.isAnyLocalAddress) dnsList.add(ip)
                        }
                    }
                }
            }
        } catch (_: Exception) {}
        return dnsList
    }

    /**
     * Queued and running upstream queries are abandoned, so their callbacks may never fire.
     */
    fun shutdown() {
        try {
            executor.shutdownNow()
        } catch (_: Exception) {}
    }
}
