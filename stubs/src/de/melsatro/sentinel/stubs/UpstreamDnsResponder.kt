/*
 * Stand-in for the upstream DNS servers the sinkhole forwards to (1.1.1.1, 8.8.8.8, 1.0.0.1 in the
 * code): a small DNS responder on 127.0.0.1:53 (the port the forwarder uses; binding it needs root)
 * that answers A queries from its own table of name -> IPv4 address and NXDOMAIN for any other
 * name. Point VpnFeatureConfig.upstreamDnsServers at listOf("127.0.0.1").
 */
package de.melsatro.sentinel.stubs

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

class UpstreamDnsResponder(private val table: Map<String, String>) : AutoCloseable {
    private val socket = DatagramSocket(53, InetAddress.getByName("127.0.0.1"))
    /** Names asked, in order. */
    val queries = CopyOnWriteArrayList<String>()

    init {
        Thread({
            val buf = ByteArray(1500)
            while (!socket.isClosed) {
                try {
                    val req = DatagramPacket(buf, buf.size)
                    socket.receive(req)
                    val reply = answer(buf.copyOf(req.length))
                    socket.send(DatagramPacket(reply, reply.size, req.socketAddress))
                } catch (_: Exception) {}
            }
        }, "upstream-dns").apply { isDaemon = true; start() }
    }

    private fun answer(q: ByteArray): ByteArray {
        // Question: labels from offset 12 up to the zero byte, then QTYPE and QCLASS.
        var i = 12
        val labels = mutableListOf<String>()
        while (q[i].toInt() != 0) {
            val n = q[i].toInt()
            labels.add(String(q, i + 1, n, Charsets.US_ASCII)); i += n + 1
        }
        val questionEnd = i + 5
        val name = labels.joinToString(".").lowercase()
        queries.add(name)
        val qtype = ((q[i + 1].toInt() and 0xFF) shl 8) or (q[i + 2].toInt() and 0xFF)
        val ip = table[name]
        val out = ByteArrayOutputStream()
        out.write(q, 0, 2)                                                  // id
        out.write(0x81); out.write(if (ip != null) 0x80 else 0x83)          // response, RA; NOERROR or NXDOMAIN
        out.write(byteArrayOf(0, 1, 0, if (ip != null && qtype == 1) 1 else 0, 0, 0, 0, 0))
        out.write(q, 12, questionEnd - 12)
        if (ip != null && qtype == 1) {
            out.write(byteArrayOf(0xC0.toByte(), 0x0C, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4))
            out.write(InetAddress.getByName(ip).address)
        }
        return out.toByteArray()
    }

    override fun close() = socket.close()
}
