/*
 * Stand-in for the TUN device and the kernel beside it (Robolectric shadows; there is no device here).
 * - VpnService.Builder: keeps the tunnel configuration the service asks for; establish() hands the
 *   service one end of a Unix socket pair as its TUN descriptor (or null while [TunDevice.consentGiven]
 *   is false, as on a device whose VPN consent was revoked). The test or run plays the other end
 *   with raw IP packets through [TunDevice.send] and [TunDevice.receive].
 * - VpnService.protect(DatagramSocket): this host has no VPN routing to exempt a socket from, so the
 *   socket is left as it is and true is returned (Robolectric's own shadow covers protect(Socket) only).
 * - ConnectivityManager.getConnectionOwnerUid: the kernel's socket-owner table; the side that sends a
 *   packet into the tunnel says which uid owns its source port ([TunDevice.owners]).
 * Needs the test JVM flag --add-opens java.base/sun.nio.ch=ALL-UNNAMED (the socket's descriptor).
 */
package de.melsatro.sentinel.stubs

import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowVpnService

object TunDevice {
    @Volatile var consentGiven = true
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()
    @Volatile var mtu = 0
    /** Source port of a connection -> uid of the app owning it. */
    val owners = ConcurrentHashMap<Int, Int>()

    private var peer: SocketChannel? = null
    private var serviceEnd: SocketChannel? = null
    private val pending = ByteBuffer.allocate(65536)

    fun reset() {
        close()
        consentGiven = true
        addresses.clear(); routes.clear(); dnsServers.clear(); disallowedApps.clear(); owners.clear()
        mtu = 0
    }

    /** Makes a fresh socket pair and returns the service's end as a ParcelFileDescriptor. */
    fun open(): ParcelFileDescriptor {
        close()
        val path = Files.createTempDirectory("tun").resolve("tun.sock")
        ServerSocketChannel.open(StandardProtocolFamily.UNIX).use { server ->
            server.bind(UnixDomainSocketAddress.of(path))
            val client = SocketChannel.open(UnixDomainSocketAddress.of(path))
            serviceEnd = server.accept()
            peer = client.apply { configureBlocking(false) }
        }
        Files.deleteIfExists(path)
        val getFd = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").apply { isAccessible = true }
        return ParcelFileDescriptor(getFd.invoke(serviceEnd) as FileDescriptor)
    }

    fun close() {
        try { peer?.close() } catch (_: Exception) {}
        try { serviceEnd?.close() } catch (_: Exception) {}
        peer = null; serviceEnd = null
        pending.clear()
    }

    /** Writes one IP packet into the tunnel, as an app's traffic would enter it. */
    fun send(packet: ByteArray) {
        val buf = ByteBuffer.wrap(packet)
        while (buf.hasRemaining()) peer!!.write(buf)
    }

    /** Reads the next IP packet the service wrote to the tunnel, or null after [timeoutMs]. */
    fun receive(timeoutMs: Long = 5000): ByteArray? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val have = pending.position()
            if (have >= 20) {
                val b = pending.array()
                val len = if ((b[0].toInt() shr 4) == 6) 40 + (((b[4].toInt() and 0xFF) shl 8) or (b[5].toInt() and 0xFF))
                          else ((b[2].toInt() and 0xFF) shl 8) or (b[3].toInt() and 0xFF)
                if (have >= len) {
                    val packet = b.copyOfRange(0, len)
                    pending.flip(); pending.position(len); pending.compact()
                    return packet
                }
            }
            if (peer!!.read(pending) <= 0) {
                if (System.currentTimeMillis() > deadline) return null
                Thread.sleep(10)
            }
        }
    }
}

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject lateinit var builder: VpnService.Builder

    @Implementation protected fun setSession(session: String): VpnService.Builder = builder
    @Implementation protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        TunDevice.addresses.add("$address/$prefixLength"); return builder
    }
    @Implementation protected fun addDnsServer(address: String): VpnService.Builder {
        TunDevice.dnsServers.add(address); return builder
    }
    @Implementation protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        TunDevice.routes.add("$address/$prefixLength"); return builder
    }
    @Implementation protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
        TunDevice.disallowedApps.add(packageName); return builder
    }
    @Implementation protected fun setMtu(mtu: Int): VpnService.Builder {
        TunDevice.mtu = mtu; return builder
    }
    @Implementation protected fun establish(): ParcelFileDescriptor? = if (TunDevice.consentGiven) TunDevice.open() else null
}

@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    @Implementation protected fun protect(socket: DatagramSocket): Boolean = true
}

@Implements(ConnectivityManager::class)
class ShadowTunConnectivityManager : ShadowConnectivityManager() {
    @Implementation protected fun getConnectionOwnerUid(protocol: Int, local: InetSocketAddress, remote: InetSocketAddress): Int =
        TunDevice.owners[local.port] ?: -1
}
