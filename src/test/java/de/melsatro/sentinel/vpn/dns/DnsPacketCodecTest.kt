package de.melsatro.sentinel.vpn.dns

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class DnsPacketCodecTest {
    @Test
    fun sinkholeAnswerForAQueryIsZeroAddressWithValidChecksums() {
        val query = TestPackets.dnsQuery("ads.example.com")
        val info = DnsPacketCodec.parseDnsQuery(query, query.size)
        assertNotNull(info)

        assertEquals("ads.example.com", info!!.domain.lowercase())
        val answer = DnsPacketCodec.buildSyntheticSinkholeResponse(query, query.size, info)

        // A header whose stored checksum is right sums to 0xFFFF over its 20 bytes.
        assertEquals(0xFFFF, TestPackets.onesSum(answer.copyOfRange(0, 20)))
        val udp = answer.copyOfRange(20, answer.size)
        // UDP pseudo-header: source and destination address, a zero byte, protocol 17 and the UDP
        // length.
        val pseudo = answer.copyOfRange(12, 20) + byteArrayOf(0, 17, (udp.size shr 8).toByte(), udp.size.toByte())
        assertEquals(0xFFFF, TestPackets.onesSum(pseudo + udp))
        // reply goes back to the client port, one answer, rdata 0.0.0.0
        assertEquals(40000, ((udp[2].toInt() and 0xFF) shl 8) or (udp[3].toInt() and 0xFF))
        // udp[15] is the low byte of ANCOUNT: DNS starts at UDP offset 8, and ANCOUNT is at DNS
        // bytes 6 and 7.
        assertEquals(1, udp[8 + 7].toInt())
        assertEquals(listOf(0, 0, 0, 0), answer.copyOfRange(answer.size - 4, answer.size).map { it.toInt() })
    }
}
