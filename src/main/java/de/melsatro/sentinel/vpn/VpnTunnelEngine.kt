/*
 * Moves packets between a VPN tunnel file descriptor and a packet pipeline on one background
 * thread. start opens the shared output stream and launches run. run reads packets from the
 * descriptor into a reused buffer and hands each one to the pipeline, along with a callback that
 * writes replies back through writePacketToTun. Writes are serialized by writeLock, and stop holds
 * the same lock while closing the stream, so a write never overlaps the close.
 */
package de.melsatro.sentinel.vpn

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log

import de.melsatro.sentinel.logging.DiagnosticLogManager
import de.melsatro.sentinel.vpn.meter.TrafficMeterInterceptor
import de.melsatro.sentinel.vpn.pipeline.VpnPacketPipeline

import java.io.FileInputStream
import java.io.FileOutputStream

class VpnTunnelEngine(
    private val pfd: ParcelFileDescriptor,
    private val pipeline: VpnPacketPipeline,
    private val trafficMeter: TrafficMeterInterceptor? = null,
    private val context: Context? = null
) : Runnable {

    companion object {
        private const val TAG = "VpnTunnelEngine"
        private const val MTU = 32767
    }

    /**
     * The worker loop and writer threads read this flag. It is volatile so that stop's false is
     * seen without locking.
     */
    @Volatile
    private var isRunning = false

    private var workerThread: Thread? = null
    private var tunOut: FileOutputStream? = null
    private val writeLock = Any()

    fun start() {
        // A second start while already running is ignored, which keeps one worker thread and one
        // output stream per run.
        if (isRunning) return
        isRunning = true
        tunOut = FileOutputStream(pfd.fileDescriptor)
        workerThread = Thread(this, "Sentinel-TunWorker").apply {
            priority = Thread.NORM_PRIORITY + 1
            start()
        }
        Log.i(TAG, "🟢 TUN Engine worker started.")
        DiagnosticLogManager.logInfo(context, TAG, "TUN Engine worker started.")
    }

    fun writePacketToTun(packet: ByteArray) {
        // Empty packets and packets written after stop are dropped silently.
        if (!isRunning || packet.isEmpty()) return
        try {
            synchronized(writeLock) {
                tunOut?.write(packet)
            }
            // Bytes are recorded as received only when the write call returned without throwing.
            trafficMeter?.recordRxBytes(packet.size)
        } catch (e: Exception) {
            // Errors after stop are expected while the stream is closing, so only errors raised
            // while running are logged.
            if (isRunning) {
                Log.w(TAG, "Error writing packet to TUN: ${e.message}")
            }
        }
    }

    override fun run() {
        // This single buffer is reused for every read, so its contents are overwritten by the next
        // read and bytes past the read length are stale.
        val buffer = ByteArray(MTU)
        var inStream: FileInputStream? = null

        try {
            inStream = FileInputStream(pfd.fileDescriptor)

            while (isRunning && !Thread.currentThread().isInterrupted) {
                try {
                    val length = inStream.read(buffer)

                    if (length > 0) {
                        pipeline.processPacket(buffer, length, { packet ->
                            writePacketToTun(packet)
                        })
                    } else {
                        // No data available (read returned 0 or -1): pause briefly and read again.
                        try {
                            Thread.sleep(10)
                        } catch (e: InterruptedException) {
                            break
                        }
                    }
                } catch (e: Exception) {
                    // Exceptions after stop or an interrupt end the loop instead of being retried.
                    if (!isRunning || Thread.currentThread().isInterrupted) break
                    // Log transient read errors and retry after a short pause.
                    val msg = e.message ?: e.javaClass.simpleName
                    Log.w(TAG, "Transient TUN read error: $msg")
                    try {
                        Thread.sleep(50)
                    } catch (interruptedEx: InterruptedException) {
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Only failures outside the per-read handler reach this point, such as opening the
            // input stream.
            if (isRunning) {
                Log.e(TAG, "TUN worker read terminated: ${e.message}", e)
                DiagnosticLogManager.logWarn(context, TAG, "TUN worker read terminated: ${e.message}")
            }
        } finally {
            try {
                inStream?.close()
            } catch (ignore: Exception) {}
            Log.i(TAG, "🛑 TUN Engine worker loop stopped.")
            DiagnosticLogManager.logInfo(context, TAG, "TUN Engine worker loop stopped.")
        }
    }

    fun stop() {
        // Clearing the flag first halts both the read loop and writePacketToTun. The interrupt
        // wakes a worker that is sleeping. The worker is not joined, so it may still be finishing
        // when stop returns.
        isRunning = false
        workerThread?.interrupt()
        workerThread = null
        synchronized(writeLock) {
            try {
                tunOut?.close()
            } catch (ignore: Exception) {}
            tunOut = null
        }
    }
}
