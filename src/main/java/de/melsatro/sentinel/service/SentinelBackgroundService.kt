package de.melsatro.sentinel.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import de.melsatro.sentinel.scanner.NetworkProfileManager
import de.melsatro.sentinel.scanner.NetworkScanner
import de.melsatro.sentinel.scanner.SentinelScanStore
import de.melsatro.sentinel.sync.SentinelSyncManager
import de.melsatro.sentinel.ui.MainActivity

/**
 * Runs a subnet scan (the deep port audit when asked) off the UI, reports it to MainActivity,
 * stores it in the active network profile and queues the report for upload.
 */
class SentinelBackgroundService : Service() {

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val deep = intent?.getBooleanExtra(EXTRA_DEEP, false) ?: false
        Thread {
            try {
                NetworkScanner.scanWithListener(this, object : NetworkScanner.DiscoveryListener {
                    override fun onDeviceDiscovered(node: NetworkScanner.DiscoveredNode) {
                        mainHandler.post { MainActivity.instance?.postDeviceDiscovered(node) }
                    }

                    override fun onProgress(percent: Int, stepLabel: String, portsChecked: Int, totalPorts: Int, devicesCount: Int) {
                        mainHandler.post { MainActivity.instance?.postScanProgress(percent, stepLabel, portsChecked, totalPorts, devicesCount) }
                    }

                    override fun onComplete(allNodes: List<NetworkScanner.DiscoveredNode>?, summary: String?) {
                        val nodes = allNodes.orEmpty()
                        NetworkProfileManager.updateActiveProfileDevices(this@SentinelBackgroundService, nodes)
                        SentinelScanStore.enqueuePendingScan(this@SentinelBackgroundService, nodes, summary)
                        SentinelSyncManager.getInstance()?.triggerAutomaticSync()
                        mainHandler.post { MainActivity.instance?.postScanCompleted(summary) }
                    }
                }, deep)
            } finally {
                stopSelf(startId)
            }
        }.start()
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_DEEP_SCAN = "de.melsatro.sentinel.ACTION_DEEP_SCAN"
        const val EXTRA_DEEP = "deep"

        @JvmStatic
        fun startDeepScan(context: Context, deep: Boolean) {
            val intent = Intent(context, SentinelBackgroundService::class.java)
                .setAction(ACTION_DEEP_SCAN)
                .putExtra(EXTRA_DEEP, deep)
            context.startService(intent)
        }
    }
}
