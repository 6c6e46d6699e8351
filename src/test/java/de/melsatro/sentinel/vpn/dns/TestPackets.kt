/*
 * Builds raw IPv4/UDP DNS queries for the tunnel and computes the one's-complement sums that tests
 * use to verify reply checksums.
 */
package de.melsatro.sentinel.vpn.dns

import java.io.ByteArrayOutputStream

/** Crafts IPv4/UDP DNS query packets as an app would send them into the tunnel. */
object TestPackets {
    fun dnsQuery(domain: String, qType: Int = DnsPacketCodec.TYPE_A, txId: Int = 0x1234,
                 client: ByteArray = byteArrayOf(10, 1, 10, 1), server: ByteArray = byteArrayOf(10, 1, 10, 2),
                 clientPort: Int = 40000): ByteArray {
        val dns = ByteArrayOutputStream()
        // Header: id, flags 0x0100 (recursion desired), one question, and zero answer, authority
        // and additional counts.
        dns.write(byteArrayOf((txId shr 8).toByte(), txId.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        domain.split('.').forEach { dns.write(it.length); dns.write(it.toByteArray()) }
        dns.write(byteArrayOf(0, (qType shr 8).toByte(), qType.toByte(), 0, 1))
        val payload = dns.toByteArray()
        val udpLen = 8 + payload.size
        val total = 20 + udpLen
        // 0x45 is version 4 with a 5-word, 20-byte header; TTL is 64 and protocol 17. The IP and
        // UDP checksums are left zero.
        val ip = byteArrayOf(0x45, 0, (total shr 8).toByte(), total.toByte(), 0, 0, 0, 0, 64, 17, 0, 0) + client + server
        val udp = byteArrayOf((clientPort shr 8).toByte(), clientPort.toByte(), 0, 53, (udpLen shr 8).toByte(), udpLen.toByte(), 0, 0)
        return ip + udp + payload
    }

    /** One's-complement sum over [data] as 16-bit words, as IP and UDP checksums use it. */
    fun onesSum(data: ByteArray, start: Long = 0): Int {
        var sum = start
        var i = 0
        while (i < data.size) {
            val hi = data[i].toInt() and 0xFF
            // An odd trailing byte is padded with a zero low byte.
            val lo = if (i + 1 < data.size) data[i + 1].toInt() and 0xFF else 0
            sum += (hi shl 8) or lo
            i += 2
        }
        // Folds the carries back in: 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF.
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum.toInt()
    }
}
