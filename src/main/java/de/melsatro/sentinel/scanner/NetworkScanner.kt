package de.melsatro.sentinel.scanner

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Subnet CIDR /24 discovery: finds the hosts of the active network (its IPv4 prefix, at most a
 * /24), probes their TCP ports, reads their MAC from the kernel ARP table and classifies each
 * host with [CveAuditor]. Blocking; listener callbacks arrive on the calling thread or a worker.
 */
object NetworkScanner {
    private const val TAG = "NetworkScanner"
    private const val CONNECT_TIMEOUT_MS = 400
    private const val BANNER_TIMEOUT_MS = 600

    /** Gateway ports named on the auditor card: HTTP, HTTPS, SSH, Telnet, UPnP, TR-069. */
    private val QUICK_PORTS = listOf(80, 443, 22, 23, 1900, 7547)

    /** The deep audit adds the service ports [CveAuditor] classifies by. */
    private val DEEP_PORTS = QUICK_PORTS + listOf(
        21, 53, 139, 445, 554, 1883, 2001, 3000, 5000, 6667, 6668, 8001, 8008, 8060, 8080, 8443,
        9999, 16021, 20002, 38899, 54321, 55443, 58867
    )

    /** Plain-text admin services that hand a LAN attacker the device. */
    private val CRITICAL_PORTS = setOf(23, 7547)
    private val WARNING_PORTS = setOf(21, 80, 445, 1900, 8080)

    /** The kernel's neighbour table (IP → MAC). */
    @JvmStatic
    var arpTable: File = File("/proc/net/arp")

    interface DiscoveryListener {
        fun onDeviceDiscovered(node: DiscoveredNode)
        fun onProgress(percent: Int, stepLabel: String, portsChecked: Int, totalPorts: Int, devicesCount: Int)
        fun onComplete(allNodes: List<DiscoveredNode>?, summary: String?)
    }

    class DiscoveredNode(
        var ip: String = "",
        var hostname: String = "",
        var mac: String = "",
        var isGateway: Boolean = false
    ) {
        var openPorts: MutableList<Int> = mutableListOf()
        var type: String = ""
        var icon: String = ""
        var manufacturer: String = ""
        var model: String = ""
        var name: String = ""
        var detailsDe: String = ""
        var detailsEn: String = ""
        var status: String = ""

        fun toJson(): JSONObject = JSONObject().apply {
            put("ip", ip)
            put("hostname", hostname)
            put("mac", mac)
            put("is_gateway", isGateway)
            put("open_ports", JSONArray(openPorts))
            put("type", type)
            put("icon", icon)
            put("manufacturer", manufacturer)
            put("model", model)
            put("name", name)
            put("details_de", detailsDe)
            put("details_en", detailsEn)
            put("status", status)
        }

        companion object {
            @JvmStatic
            fun fromJson(obj: JSONObject?): DiscoveredNode? {
                val ip = obj?.optString("ip").orEmpty()
                if (ip.isEmpty()) return null
                return DiscoveredNode(ip, obj!!.optString("hostname"), obj.optString("mac"), obj.optBoolean("is_gateway")).apply {
                    val ports = obj.optJSONArray("open_ports")
                    if (ports != null) for (i in 0 until ports.length()) openPorts.add(ports.optInt(i))
                    type = obj.optString("type")
                    icon = obj.optString("icon")
                    manufacturer = obj.optString("manufacturer")
                    model = obj.optString("model")
                    name = obj.optString("name")
                    detailsDe = obj.optString("details_de")
                    detailsEn = obj.optString("details_en")
                    status = obj.optString("status")
                }
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun scanWithListener(context: Context, listener: DiscoveryListener, deep: Boolean = false) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val lp = cm?.activeNetwork?.let { cm.getLinkProperties(it) }
        val link = lp?.linkAddresses?.firstOrNull { it.address is Inet4Address && !it.address.isLinkLocalAddress }
        if (link == null) {
            listener.onComplete(emptyList(), "Kein aktives IPv4-Netzwerk gefunden.")
            return
        }
        val gateway = lp.routes.lastOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway?.hostAddress
        // The network's own prefix, narrowed to a /24 at most (and at least a /30).
        val prefix = link.prefixLength.coerceIn(24, 30)
        val hosts = subnetHosts(link.address, prefix)
        val ports = if (deep) DEEP_PORTS else QUICK_PORTS
        val totalProbes = hosts.size * ports.size
        val probesDone = AtomicInteger()
        val macs = readArpTable()
        val found = java.util.Collections.synchronizedList(mutableListOf<DiscoveredNode>())

        val pool = Executors.newFixedThreadPool(32)
        for (host in hosts) {
            pool.execute {
                val ip = host.hostAddress ?: return@execute
                val open = ports.filter { port ->
                    val isOpen = isPortOpen(ip, port)
                    val done = probesDone.incrementAndGet()
                    // One report per percent step, not per probe.
                    if (done * 100 / totalProbes != (done - 1) * 100 / totalProbes) {
                        listener.onProgress(done * 100 / totalProbes, ip, done, totalProbes, found.size)
                    }
                    isOpen
                }
                val mac = macs[ip].orEmpty()
                if (open.isEmpty() && mac.isEmpty() && ip != gateway && !isReachable(host)) return@execute
                val name = host.canonicalHostName.takeIf { it != ip }.orEmpty()
                val node = DiscoveredNode(ip, name, mac, ip == gateway)
                node.openPorts.addAll(open)
                node.status = when {
                    open.any { it in CRITICAL_PORTS } -> "CRITICAL"
                    open.any { it in WARNING_PORTS } -> "WARNING"
                    else -> ""
                }
                CveAuditor.classifyAndEnrich(node, open.joinToString(" ") { grabBanner(ip, it) }, context)
                found.add(node)
                listener.onDeviceDiscovered(node)
            }
        }
        pool.shutdown()
        pool.awaitTermination(10, TimeUnit.MINUTES)

        val nodes = found.sortedBy { ipSortKey(it.ip) }
        val exposed = nodes.count { it.status.isNotEmpty() }
        listener.onComplete(nodes, "${nodes.size} Geräte im Netz ${link.address.hostAddress}/$prefix gefunden, $exposed mit riskanten offenen Ports.")
    }

    /** Every host address of the /[prefix] network around [address]. */
    private fun subnetHosts(address: InetAddress, prefix: Int): List<InetAddress> {
        val ip = ipToInt(address)
        val mask = -1 shl (32 - prefix)
        val network = ip and mask
        val size = 1 shl (32 - prefix)
        return (1 until size - 1).map { intToIp(network + it) }
    }

    private fun isPortOpen(ip: String, port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS); true }
    } catch (e: Exception) {
        false
    }

    private fun isReachable(host: InetAddress): Boolean = try {
        host.isReachable(CONNECT_TIMEOUT_MS)
    } catch (e: Exception) {
        false
    }

    /** First line a service sends (SSH, Telnet, FTP) or, on web ports, its Server header. */
    private fun grabBanner(ip: String, port: Int): String = try {
        Socket().use { s ->
            s.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
            s.soTimeout = BANNER_TIMEOUT_MS
            val web = port == 80 || port == 8080 || port == 8008 || port == 5000
            if (web) s.getOutputStream().write("HEAD / HTTP/1.0\r\nHost: $ip\r\n\r\n".toByteArray())
            val lines = s.getInputStream().bufferedReader().lineSequence().take(20).toList()
            if (web) lines.firstOrNull { it.lowercase(Locale.ROOT).startsWith("server:") }?.substringAfter(':')?.trim().orEmpty()
            else lines.firstOrNull().orEmpty().trim()
        }
    } catch (e: Exception) {
        ""
    }

    private fun readArpTable(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        try {
            arpTable.readLines().drop(1).forEach { line ->
                val cols = line.trim().split(Regex("\\s+"))
                if (cols.size >= 4 && cols[2] != "0x0" && cols[3] != "00:00:00:00:00:00") map[cols[0]] = cols[3].uppercase(Locale.ROOT)
            }
        } catch (e: Exception) {
            Log.w(TAG, "ARP table not readable: ${e.message}")
        }
        return map
    }

    private fun ipToInt(address: InetAddress): Int =
        address.address.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }

    private fun intToIp(value: Int): InetAddress =
        InetAddress.getByAddress(byteArrayOf((value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte()))

    private fun ipSortKey(ip: String): Long =
        ip.split('.').fold(0L) { acc, part -> acc * 256 + (part.toLongOrNull() ?: 0L) }
}
