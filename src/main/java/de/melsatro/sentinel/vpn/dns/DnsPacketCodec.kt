/*
 * Parses raw IPv4 or IPv6 packets carrying a UDP DNS query and builds raw IP/UDP reply packets
 * addressed back to the querying client. parseDnsQuery pulls the addresses, client port,
 * transaction ID, lowercased first question name and query type into a DnsQueryInfo. Both builders
 * take that record: buildSyntheticSinkholeResponse rereads the question from the same query buffer
 * and answers with an all-zero address, while wrapUpstreamDnsResponse puts an already received DNS
 * payload behind new headers. Each builder swaps source and destination so the reply comes from
 * the queried server on port 53, and fills in checksums only after every other byte is written.
 */
package de.melsatro.sentinel.vpn.dns

import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

object DnsPacketCodec {
    const val IP_PROTO_UDP = 17
    const val DNS_PORT = 53
    const val TYPE_A = 1
    const val TYPE_AAAA = 28

    /**
     * dnsPayloadOffset and dnsPayloadLength index into the packet array passed to parseDnsQuery,
     * so they are only meaningful together with that same buffer. The builders use the raw address
     * bytes first and fall back to the strings only when those bytes are null.
     */
    data class DnsQueryInfo(
        val transactionId: Int,
        val domain: String,
        val qType: Int,
        val clientIp: String,
        val clientPort: Int,
        val serverIp: String,
        val dnsPayloadOffset: Int,
        val dnsPayloadLength: Int,
        val isIpv6: Boolean,
        val rawClientIpBytes: ByteArray? = null,
        val rawServerIpBytes: ByteArray? = null
    )

    /**
     * Returns null for anything that is not a well-formed UDP query to port 53. The minimum of 28
     * bytes is a 20-byte IPv4 header plus the 8-byte UDP header.
     */
    fun parseDnsQuery(packet: ByteArray, length: Int): DnsQueryInfo? {
        if (length < 28) return null

        val versionAndLength = packet[0].toInt()
        /**
         * The high nibble is the IP version and the low nibble is the IPv4 header length in 32-bit
         * words. For example, 0x45 gives version 4 and a header of 5*4 = 20 bytes.
         */
        val version = (versionAndLength shr 4) and 0xF
        val isIpv6 = version == 6

        val ipHeaderLen: Int
        val proto: Int
        val clientIp: String
        val serverIp: String
        val rawClientIpBytes: ByteArray
        val rawServerIpBytes: ByteArray

        if (!isIpv6) {
            ipHeaderLen = (versionAndLength and 0xF) * 4
            if (length < ipHeaderLen + 8) return null
            proto = packet[9].toInt() and 0xFF
            clientIp = "${packet[12].toInt() and 0xFF}.${packet[13].toInt() and 0xFF}.${packet[14].toInt() and 0xFF}.${packet[15].toInt() and 0xFF}"
            serverIp = "${packet[16].toInt() and 0xFF}.${packet[17].toInt() and 0xFF}.${packet[18].toInt() and 0xFF}.${packet[19].toInt() and 0xFF}"
            rawClientIpBytes = packet.copyOfRange(12, 16)
            rawServerIpBytes = packet.copyOfRange(16, 20)
        } else {
            // IPv6 assumes the fixed 40-byte header with UDP as the direct next header. A packet
            // with extension headers fails the protocol check below.
            if (length < 48) return null
            ipHeaderLen = 40
            proto = packet[6].toInt() and 0xFF
            rawClientIpBytes = packet.copyOfRange(8, 24)
            rawServerIpBytes = packet.copyOfRange(24, 40)
            // If the address cannot be formatted, the string falls back to "::1". The raw bytes
            // are still kept for building replies.
            clientIp = try { InetAddress.getByAddress(rawClientIpBytes).hostAddress ?: "::1" } catch (e: Exception) { "::1" }
            serverIp = try { InetAddress.getByAddress(rawServerIpBytes).hostAddress ?: "::1" } catch (e: Exception) { "::1" }
        }

        if (proto != IP_PROTO_UDP) return null

        /**
         * UDP ports are big-endian and sit in the first four bytes after the IP header.
         */
        val srcPort = ((packet[ipHeaderLen].toInt() and 0xFF) shl 8) or (packet[ipHeaderLen + 1].toInt() and 0xFF)
        val destPort = ((packet[ipHeaderLen + 2].toInt() and 0xFF) shl 8) or (packet[ipHeaderLen + 3].toInt() and 0xFF)

        if (destPort != DNS_PORT) return null

        val dnsPayloadOffset = ipHeaderLen + 8
        val dnsPayloadLength = length - dnsPayloadOffset
        /**
         * Twelve bytes is the fixed DNS header, so shorter payloads cannot hold the ID, flags and
         * counts read below.
         */
        if (dnsPayloadLength < 12) return null

        val transactionId = ((packet[dnsPayloadOffset].toInt() and 0xFF) shl 8) or (packet[dnsPayloadOffset + 1].toInt() and 0xFF)
        val flags = ((packet[dnsPayloadOffset + 2].toInt() and 0xFF) shl 8) or (packet[dnsPayloadOffset + 3].toInt() and 0xFF)
        /**
         * The top flag bit is QR, so packets that are already responses are ignored.
         */
        val isResponse = (flags and 0x8000) != 0
        if (isResponse) return null

        val qdCount = ((packet[dnsPayloadOffset + 4].toInt() and 0xFF) shl 8) or (packet[dnsPayloadOffset + 5].toInt() and 0xFF)
        if (qdCount < 1) return null

        var qPos = dnsPayloadOffset + 12
        val sb = StringBuilder()
        while (qPos < length) {
            val labelLen = packet[qPos].toInt() and 0xFF
            qPos++
            if (labelLen == 0) break
            // Lengths above 63 include compression pointers (0xC0 and up), so those names are
            // rejected rather than followed.
            if (labelLen > 63) return null
            if (qPos + labelLen > length) return null
            if (sb.isNotEmpty()) sb.append(".")
            sb.append(String(packet, qPos, labelLen, Charsets.US_ASCII))
            qPos += labelLen
        }

        val domain = sb.toString().lowercase()
        /**
         * Four bytes must remain after the name for QTYPE and QCLASS; only QTYPE is read.
         */
        if (domain.isEmpty() || qPos + 4 > length) return null

        val qType = ((packet[qPos].toInt() and 0xFF) shl 8) or (packet[qPos + 1].toInt() and 0xFF)

        return DnsQueryInfo(
            transactionId = transactionId,
            domain = domain,
            qType = qType,
            clientIp = clientIp,
            clientPort = srcPort,
            serverIp = serverIp,
            dnsPayloadOffset = dnsPayloadOffset,
            dnsPayloadLength = dnsPayloadLength,
            isIpv6 = isIpv6,
            rawClientIpBytes = rawClientIpBytes,
            rawServerIpBytes = rawServerIpBytes
        )
    }

    /**
     * Walks labels without bounds checks, so it expects a query that has already passed
     * parseDnsQuery.
     */
    fun buildSyntheticSinkholeResponse(queryPacket: ByteArray, queryLen: Int, queryInfo: DnsQueryInfo): ByteArray {
        var dnsPos = queryInfo.dnsPayloadOffset + 12
        while (dnsPos < queryLen) {
            val labelLen = queryPacket[dnsPos].toInt() and 0xFF
            if (labelLen == 0) break
            dnsPos += labelLen + 1
        }
        // The loop stops on the zero byte without stepping past it, hence 1 + 4. For example, the
        // name 1a2io0 starting at s moves s to s+2, then s+5, and breaks there; adding 5 gives
        // sectionLen = 10.
        dnsPos += 5 // Null byte + QTYPE (2) + QCLASS (2)
        val sectionLen = dnsPos - (queryInfo.dnsPayloadOffset + 12)

        val isV4 = queryInfo.qType == TYPE_A
        val isV6 = queryInfo.qType == TYPE_AAAA
        // Types other than A and AAAA get zero answers, giving an empty NOERROR reply.
        val rdataLen = when {
            isV4 -> 4
            isV6 -> 16
            else -> 0
        }
        val answerCount = if (rdataLen > 0) 1 else 0

        // For an A query with sectionLen 10 this gives 8 + 12 + 10 + 12 + 4 = 46, so an IPv4 reply
        // is 66 bytes.
        val udpLen = 8 + 12 + sectionLen + (if (answerCount > 0) 12 + rdataLen else 0)
        val ipHeaderLen = if (queryInfo.isIpv6) 40 else 20
        val respLen = ipHeaderLen + udpLen

        val resp = ByteArray(respLen)
        val buffer = ByteBuffer.wrap(resp).order(ByteOrder.BIG_ENDIAN)

        if (!queryInfo.isIpv6) {
            // 0x45 is version 4 with a 20-byte header, 0x4000 sets Don't Fragment, and the TTL is
            // 64. The identification field is a fixed value.
            resp[0] = 0x45.toByte()
            buffer.putShort(2, respLen.toShort())
            buffer.putShort(4, 0x1A2B.toShort())
            buffer.putShort(6, 0x4000.toShort())
            resp[8] = 64.toByte()
            resp[9] = IP_PROTO_UDP.toByte()

            // Source and destination are swapped relative to the query so the reply appears to
            // come from the server the client asked.
            val srcIpBytes = queryInfo.rawServerIpBytes ?: parseIpv4Bytes(queryInfo.serverIp)
            val dstIpBytes = queryInfo.rawClientIpBytes ?: parseIpv4Bytes(queryInfo.clientIp)
            srcIpBytes.copyInto(resp, 12, 0, 4)
            dstIpBytes.copyInto(resp, 16, 0, 4)

            // Computed after every IPv4 header byte is set, while bytes 10–11 are still zero.
            val ipCsum = computeIpChecksum(resp, 0, 20)
            resp[10] = (ipCsum shr 8).toByte()
            resp[11] = ipCsum.toByte()
        } else {
            // Sets version 6 with zero traffic class and flow label. The payload length is the UDP
            // length, byte 6 is the next header and byte 7 is the hop limit.
            buffer.putInt(0, 0x60000000)
            buffer.putShort(4, udpLen.toShort())
            resp[6] = IP_PROTO_UDP.toByte()
            resp[7] = 64.toByte()

            val srcIpBytes = queryInfo.rawServerIpBytes ?: ByteArray(16)
            val dstIpBytes = queryInfo.rawClientIpBytes ?: ByteArray(16)
            srcIpBytes.copyInto(resp, 8, 0, 16)
            dstIpBytes.copyInto(resp, 24, 0, 16)
        }

        val udpOffset = ipHeaderLen
        buffer.putShort(udpOffset, DNS_PORT.toShort())
        buffer.putShort(udpOffset + 2, queryInfo.clientPort.toShort())
        buffer.putShort(udpOffset + 4, udpLen.toShort())
        // The UDP checksum field must be zero while the checksum is summed; the real value is
        // written at the end.
        buffer.putShort(udpOffset + 6, 0)

        val dnsOffset = ipHeaderLen + 8
        buffer.putShort(dnsOffset, queryInfo.transactionId.toShort())
        // 0x8180 sets QR, RD and RA with RCODE 0. Only the first question is copied, which matches
        // QDCOUNT 1.
        buffer.putShort(dnsOffset + 2, 0x8180.toShort())
        buffer.putShort(dnsOffset + 4, 1)
        buffer.putShort(dnsOffset + 6, answerCount.toShort())
        buffer.putShort(dnsOffset + 8, 0)
        buffer.putShort(dnsOffset + 10, 0)

        queryPacket.copyInto(resp, dnsOffset + 12, queryInfo.dnsPayloadOffset + 12, queryInfo.dnsPayloadOffset + 12 + sectionLen)

        if (answerCount > 0) {
            val ansOffset = dnsOffset + 12 + sectionLen
            // 0xC00C is a name pointer to DNS offset 12, where the copied question name starts. It
            // is followed by class IN, a 60-second TTL and RDLENGTH.
            buffer.putShort(ansOffset, 0xC00C.toShort())
            buffer.putShort(ansOffset + 2, queryInfo.qType.toShort())
            buffer.putShort(ansOffset + 4, 1)
            buffer.putInt(ansOffset + 6, 60)
            buffer.putShort(ansOffset + 10, rdataLen.toShort())
            // Addresses zero bytes by default
        }

        // Runs last because the sum covers the DNS bytes written above.
        buffer.putShort(udpOffset + 6, computeUdpChecksum(resp, queryInfo.isIpv6, ipHeaderLen, udpLen).toShort())

        return resp
    }

    /**
     * The payload is copied unchanged, including its transaction ID. Only the IP and UDP headers
     * are built here, mirroring the query's addresses and port.
     */
    fun wrapUpstreamDnsResponse(dnsResponsePayload: ByteArray, payloadLen: Int, queryInfo: DnsQueryInfo): ByteArray {
        val udpLen = 8 + payloadLen
        val ipHeaderLen = if (queryInfo.isIpv6) 40 else 20
        val respLen = ipHeaderLen + udpLen

        val resp = ByteArray(respLen)
        val buffer = ByteBuffer.wrap(resp).order(ByteOrder.BIG_ENDIAN)

        if (!queryInfo.isIpv6) {
            resp[0] = 0x45.toByte()
            buffer.putShort(2, respLen.toShort())
            buffer.putShort(4, 0x2A3B.toShort())
            buffer.putShort(6, 0x4000.toShort())
            resp[8] = 64.toByte()
            resp[9] = IP_PROTO_UDP.toByte()

            val srcIpBytes = queryInfo.rawServerIpBytes ?: parseIpv4Bytes(queryInfo.serverIp)
            val dstIpBytes = queryInfo.rawClientIpBytes ?: parseIpv4Bytes(queryInfo.clientIp)
            srcIpBytes.copyInto(resp, 12, 0, 4)
            dstIpBytes.copyInto(resp, 16, 0, 4)

            val ipCsum = computeIpChecksum(resp, 0, 20)
            resp[10] = (ipCsum shr 8).toByte()
            resp[11] = ipCsum.toByte()
        } else {
            buffer.putInt(0, 0x60000000)
            buffer.putShort(4, udpLen.toShort())
            resp[6] = IP_PROTO_UDP.toByte()
            resp[7] = 64.toByte()

            val srcIpBytes = queryInfo.rawServerIpBytes ?: ByteArray(16)
            val dstIpBytes = queryInfo.rawClientIpBytes ?: ByteArray(16)
            srcIpBytes.copyInto(resp, 8, 0, 16)
            dstIpBytes.copyInto(resp, 24, 0, 16)
        }

        val udpOffset = ipHeaderLen
        buffer.putShort(udpOffset, DNS_PORT.toShort())
        buffer.putShort(udpOffset + 2, queryInfo.clientPort.toShort())
        buffer.putShort(udpOffset + 4, udpLen.toShort())
        buffer.putShort(udpOffset + 6, 0)

        dnsResponsePayload.copyInto(resp, ipHeaderLen + 8, 0, payloadLen)

        buffer.putShort(udpOffset + 6, computeUdpChecksum(resp, queryInfo.isIpv6, ipHeaderLen, udpLen).toShort())

        return resp
    }

    /**
     * Parts that are missing or not numeric become 0. Values above 255 wrap through toByte, so 256
     * becomes 0.
     */
    private fun parseIpv4Bytes(ipStr: String): ByteArray {
        val parts = ipStr.split(".")
        val out = ByteArray(4)
        for (i in 0 until minOf(4, parts.size)) {
            out[i] = (parts[i].toIntOrNull() ?: 0).toByte()
        }
        return out
    }

    /**
     * Ones'-complement sum of 16-bit words; it reads pairs, so the length must be even (20 here).
     * Carries are folded back in, so 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF.
     */
    private fun computeIpChecksum(data: ByteArray, offset: Int, length: Int): Int {
        var sum = 0
        var i = offset
        while (i < offset + length) {
            val high = (data[i].toInt() and 0xFF) shl 8
            val low = data[i + 1].toInt() and 0xFF
            sum += high or low
            i += 2
        }
        while (sum shr 16 > 0) {
            sum = (sum and 0xFFFF) + (sum shr 16)
        }
        return sum.inv() and 0xFFFF
    }

    /**
     * The sum starts with the pseudo-header: the source and destination addresses, the protocol
     * number and the UDP length. For IPv6 the length is added as two 16-bit halves. A trailing odd
     * byte is padded with a zero low byte.
     */
    private fun computeUdpChecksum(packet: ByteArray, isIpv6: Boolean, ipHeaderLen: Int, udpLen: Int): Int {
        var sum = 0
        if (!isIpv6) {
            for (i in 12..19 step 2) {
                sum += ((packet[i].toInt() and 0xFF) shl 8) or (packet[i + 1].toInt() and 0xFF)
            }
            sum += IP_PROTO_UDP // Protocol UDP
            sum += udpLen // UDP length in the pseudo header
        } else {
            for (i in 8..39 step 2) {
                sum += ((packet[i].toInt() and 0xFF) shl 8) or (packet[i + 1].toInt() and 0xFF)
            }
            sum += (udpLen shr 16) and 0xFFFF
            sum += udpLen and 0xFFFF
            sum += IP_PROTO_UDP // Next header UDP
        }

        var i = ipHeaderLen
        val endOfUdp = ipHeaderLen + udpLen
        while (i < endOfUdp - 1) {
            sum += ((packet[i].toInt() and 0xFF) shl 8) or (packet[i + 1].toInt() and 0xFF)
            i += 2
        }
        if (i < endOfUdp) {
            sum += (packet[i].toInt() and 0xFF) shl 8
        }
        while (sum shr 16 > 0) {
            sum = (sum and 0xFFFF) + (sum shr 16)
        }
        val checksum = sum.inv() and 0xFFFF
        // A computed zero is sent as 0xFFFF because a zero UDP checksum means no checksum.
        return if (checksum == 0) 0xFFFF else checksum
    }
}
