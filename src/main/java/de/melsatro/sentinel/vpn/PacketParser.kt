/*
 * Turns a raw IP packet in a byte array into a PacketHeader. It reads the IPv4 or IPv6 addresses,
 * walks any IPv6 extension headers to the transport header, and reads the TCP or UDP ports. For
 * TCP it then hands the segment's offset to parseHttpPayload. That function reads up to 1 KB of
 * payload as text and fills the HTTP fields and the two flags only when the text starts with a
 * known request method. Errors there are swallowed, so HTTP fields can be left partly filled.
 */
package de.melsatro.sentinel.vpn

import java.util.Locale
import kotlin.math.min

object PacketParser {
    /**
     * Mutable result holder: any field the packet does not supply keeps its default of 0, null or
     * false.
     */
    class PacketHeader {
        @JvmField var ipVersion: Int = 0
        @JvmField var srcIp: String? = null
        @JvmField var dstIp: String? = null
        @JvmField var protocol: Int = 0
        @JvmField var srcPort: Int = 0
        @JvmField var dstPort: Int = 0
        @JvmField var httpMethod: String? = null
        @JvmField var httpHost: String? = null
        @JvmField var httpPath: String? = null
        @JvmField var httpUserAgent: String? = null
        @JvmField var httpPayloadPreview: String? = null
        @JvmField var hasSensitiveCleartextParam: Boolean = false
        @JvmField var hasCleartextTracking: Boolean = false

        // Filled from the HTTP Host header if not already set
        @JvmField var domain: String? = null

        override fun toString(): String {
            return "IP v$ipVersion [proto=$protocol, $srcIp:$srcPort -> $dstIp:$dstPort, domain=$domain]"
        }
    }

    /**
     * Packet parser for IPv4/IPv6 headers.
     */
    @JvmStatic
    fun parsePacket(packet: ByteArray?, length: Int): PacketHeader? {
        // Twenty bytes is the minimum IPv4 header, so reading bytes 0 through 19 below stays
        // inside length.
        if (packet == null || length < 20) return null

        // Version is the high nibble of byte 0: 0x45 gives 4, 0x60 gives 6.
        val version = (packet[0].toInt() shr 4) and 0x0F
        val header = PacketHeader()
        header.ipVersion = version

        if (version == 4) {
            header.protocol = packet[9].toInt() and 0xFF
            // IHL counts 32-bit words, so a low nibble of 5 means a 20-byte header and 15 means 60
            // bytes.
            val ihl = (packet[0].toInt() and 0x0F) * 4
            // Ensures the four port bytes starting at ihl lie within length.
            if (length < ihl + 8) return null

            header.srcIp =
                "${(packet[12].toInt() and 0xFF)}.${(packet[13].toInt() and 0xFF)}.${(packet[14].toInt() and 0xFF)}.${(packet[15].toInt() and 0xFF)}"
            header.dstIp =
                "${(packet[16].toInt() and 0xFF)}.${(packet[17].toInt() and 0xFF)}.${(packet[18].toInt() and 0xFF)}.${(packet[19].toInt() and 0xFF)}"

            // TCP (6) and UDP (17) both start with big-endian source and destination ports, e.g.
            // bytes 0x01 0xBB give 443.
            if (header.protocol == 6 || header.protocol == 17) {
                header.srcPort = ((packet[ihl].toInt() and 0xFF) shl 8) or (packet[ihl + 1].toInt() and 0xFF)
                header.dstPort = ((packet[ihl + 2].toInt() and 0xFF) shl 8) or (packet[ihl + 3].toInt() and 0xFF)
            }

            // L7 HTTP Extraction
            if (header.protocol == 6 && length > ihl + 20) { // TCP
                parseHttpPayload(packet, length, ihl, header)
            }

        } else if (version == 6) {
            // Very basic IPv6 support
            if (length < 40) return null
            // Addresses are 16 bytes at offsets 8 and 24; a conversion failure leaves srcIp and
            // dstIp null while parsing goes on.
            try {
                val srcIp = ByteArray(16)
                val dstIp = ByteArray(16)
                System.arraycopy(packet, 8, srcIp, 0, 16)
                System.arraycopy(packet, 24, dstIp, 0, 16)
                header.srcIp = java.net.InetAddress.getByAddress(srcIp).hostAddress
                header.dstIp = java.net.InetAddress.getByAddress(dstIp).hostAddress
            } catch (e: Exception) { }

            // The fixed IPv6 header is 40 bytes and its next-header value sits in byte 6.
            var nh = packet[6].toInt() and 0xFF
            var offset = 40

            // Walk the extension header chain until a transport header is reached
            while (offset < length) {
                // Each branch either advances offset or returns; if offset reaches length the loop
                // exits and the header returns with protocol still 0.
                when (nh) {
                    IPPROTO_HOPOPTS, IPPROTO_ROUTING, IPPROTO_DSTOPTS -> {
                        if (offset + 2 > length) return header
                        val nextNhb = packet[offset].toInt() and 0xFF
                        // Length counts 8-byte units beyond the first 8, so a value of 0 means 8
                        // bytes and 2 means 24.
                        val extLen = ((packet[offset + 1].toInt() and 0xFF) + 1) * 8
                        nh = nextNhb
                        offset += extLen
                    }
                    IPPROTO_FRAGMENT -> {
                        // The fragment header has a fixed size of 8 bytes.
                        val extLen = 8
                        if (offset + extLen > length) return header
                        nh = packet[offset].toInt() and 0xFF
                        offset += extLen
                    }
                    IPPROTO_AH -> {
                        if (offset + 2 > length) return header
                        val nextNhb = packet[offset].toInt() and 0xFF
                        // AH length counts 4-byte units minus 2, so a value of 4 means 24 bytes.
                        val extLen = ((packet[offset + 1].toInt() and 0xFF) + 2) * 4
                        nh = nextNhb
                        offset += extLen
                    }
                    IPPROTO_ESP -> {
                        header.protocol = nh
                        // Nothing past ESP can be read, so ports stay 0.
                        return header // ESP payload is encrypted
                    }
                    6, 17 -> { // TCP/UDP
                        header.protocol = nh
                        // Ports are set only when all four port bytes are present.
                        if (offset + 4 <= length) {
                            header.srcPort = ((packet[offset].toInt() and 0xFF) shl 8) or (packet[offset + 1].toInt() and 0xFF)
                            header.dstPort = ((packet[offset + 2].toInt() and 0xFF) shl 8) or (packet[offset + 3].toInt() and 0xFF)
                        }
                        if (nh == 6 && length > offset + 20) { // TCP
                            parseHttpPayload(packet, length, offset, header)
                        }
                        return header
                    }
                    else -> {
                        // Any other next-header value ends the walk and is recorded as the
                        // protocol.
                        header.protocol = nh
                        return header
                    }
                }
            }
        } else {
            return null
        }

        return header
    }

    /**
     * IANA protocol numbers used as IPv6 next-header values.
     */
    private const val IPPROTO_HOPOPTS = 0
    private const val IPPROTO_FRAGMENT = 44
    private const val IPPROTO_ROUTING = 43
    private const val IPPROTO_DSTOPTS = 60
    private const val IPPROTO_ESP = 50
    private const val IPPROTO_AH = 51

    private fun parseHttpPayload(packet: ByteArray, length: Int, tcpOffset: Int, header: PacketHeader) {
        if (length < tcpOffset + 20) return
        try {
            // Data offset is the high nibble of TCP byte 12 in 32-bit words, so 0x50 gives 20
            // bytes of header.
            val tcpDataOffset = ((packet[tcpOffset + 12].toInt() and 0xFF) shr 4) * 4
            val payloadStart = tcpOffset + tcpDataOffset
            if (payloadStart >= length) return
            val payloadLen = length - payloadStart
            if (payloadLen <= 0) return

            val limit = min(payloadLen, 1024) // Only look at the first 1 KB
            // ISO-8859-1 maps each byte to exactly one char, so string positions equal byte
            // positions.
            val payload = String(packet, payloadStart, limit, Charsets.ISO_8859_1)

            var isHttp = false
            // The trailing space in each method name keeps, for example, "GETX" from matching.
            for (method in HTTP_METHODS) {
                if (payload.startsWith(method)) {
                    isHttp = true
                    break
                }
            }
            if (!isHttp) return

            // Splitting on both CRLF and bare LF tolerates either line ending.
            val lines = payload.split("\r\n", "\n")
            val requestLine = lines.firstOrNull() ?: ""
            val parts = requestLine.split(" ")
            // For "GET /a?b=1 HTTP/1.1" this gives method GET and path /a?b=1.
            if (parts.size >= 2) {
                header.httpMethod = parts[0]
                header.httpPath = parts[1]
            }

            // Every line is scanned, including body lines. A later Host line overwrites httpHost,
            // but domain is set only while it is still null.
            for (line in lines) {
                val lower = line.lowercase(Locale.ROOT)
                if (lower.startsWith("host:")) {
                    header.httpHost = line.substring(5).trim()
                    // The domain leaves out a port, e.g. "example.com:8080" gives "example.com".
                    if (header.domain == null) header.domain = header.httpHost?.replace(HOST_PORT_SUFFIX, "")
                } else if (lower.startsWith("user-agent:")) {
                    header.httpUserAgent = line.substring(11).trim()
                }
            }

            // Payload preview (truncated body or query string)
            var bodyStart = payload.indexOf("\r\n\r\n")
            // The body begins after the blank line, four characters past the CRLFCRLF match.
            if (bodyStart != -1) bodyStart += 4

            // A body that is only whitespace leaves the preview null; with no blank line the query
            // string is used instead.
            if (bodyStart != -1 && bodyStart < payload.length) {
                val body = payload.substring(bodyStart).trim()
                if (body.isNotEmpty()) {
                    header.httpPayloadPreview = body.take(256)
                }
            } else if (header.httpPath?.contains("?") == true) {
                // Query string as payload preview if no body
                header.httpPayloadPreview = header.httpPath?.substringAfter("?")?.take(256)
            }

            val lowerPayload = payload.lowercase(Locale.ROOT)
            for (key in SENSITIVE_KEYS) {
                // This is a plain substring test on the lowercased payload, matching key= or a
                // quoted "key" anywhere in it.
                if (lowerPayload.contains("$key=") || lowerPayload.contains("\"${key}\"")) {
                    header.hasSensitiveCleartextParam = true
                    break
                }
            }

            val lowerPath = header.httpPath?.lowercase(Locale.ROOT) ?: ""
            val lowerHost = header.httpHost?.lowercase(Locale.ROOT) ?: ""

            for (path in TRACKING_PATHS) {
                // The flag is set if the path contains any listed path, or if the host contains
                // analytics, tracker or telemetry.
                if (lowerPath.contains(path) || lowerHost.contains("analytics") ||
                    lowerHost.contains("tracker") || lowerHost.contains("telemetry")
                ) {
                    header.hasCleartextTracking = true
                    break
                }
            }

        } catch (e: Exception) {
            // Ignore parsing errors
        }
    }

    private val HTTP_METHODS: List<String> =
        listOf("GET ", "POST ", "PUT ", "DELETE ", "HEAD ", "OPTIONS ", "PATCH ")
    private val SENSITIVE_KEYS: List<String> = listOf(
        "token", "auth", "password", "pwd", "lat", "lon", "location", "gps",
        "device_id", "imei", "android_id", "email", "phone"
    )
    private val TRACKING_PATHS: List<String> =
        listOf("/telemetry", "/analytics", "/track", "/event", "/log", "/stats", "/collect")
    /**
     * Strips a trailing colon and digits, turning "host:8080" into "host".
     */
    private val HOST_PORT_SUFFIX = Regex(":\\d+$")
}
