/*
 * Tracks which packages are in the foreground and derives from the rule store a set of sink
 * packages, reporting changes through the optional callback. start registers screen on, off and
 * unlock broadcasts and evaluates state once. Each evaluation decides whether a one-second polling
 * task runs on a single daemon thread. It runs only while the feature is on, the display is
 * interactive and unlocked, foreground-only rules exist and usage-stats permission is granted.
 * Both package sets live in AtomicReferences, so readers like isPackageBlocked need no lock. stop
 * unregisters the receiver, shuts down the thread and empties both sets.
 */
package de.melsatro.sentinel.vpn.firewall

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.util.Log
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.system.ForegroundAppDetector
import de.melsatro.sentinel.vpn.config.VpnFeatureConfig
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Polls the foreground packages to enforce foreground-only rules,
 * based on screen state (on and unlocked vs. off or locked).
 */
class ForegroundAppWatcher(
    private val context: Context,
    private val ruleStore: FirewallRuleStore,
    private val onSinkPackagesChanged: ((Set<String>) -> Unit)? = null,
) {
    companion object {
        private const val TAG = "ForegroundAppWatcher"
        /**
         * Used as both the initial delay and the gap between the end of one tick and the start of
         * the next.
         */
        private const val POLL_INTERVAL_MS = 1_000L
    }

    private var scheduler: ScheduledExecutorService? = null
    private var pollingFuture: ScheduledFuture<*>? = null
    private var screenReceiver: BroadcastReceiver? = null
    /**
     * Checked by refresh, evaluation and each tick, so work that arrives after stop does nothing.
     */
    private val isRunning = AtomicBoolean(false)

    private val activeForegroundPackagesRef = AtomicReference<Set<String>>(emptySet())
    private val activeSinkPackagesRef = AtomicReference<Set<String>>(emptySet())

    val activeForegroundPackages: Set<String>
        get() = activeForegroundPackagesRef.get()

    val activeSinkPackages: Set<String>
        get() = activeSinkPackagesRef.get()

    @Synchronized
    fun start() {
        // getAndSet makes repeated start calls no-ops until stop runs.
        if (isRunning.getAndSet(true)) return

        scheduler =
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "sentinel-fg-watcher").apply { isDaemon = true }
            }

        registerScreenReceiver()
        // Runs on the caller's thread, so the sink set reflects the current screen state before
        // start returns.
        evaluateStateAndRefresh()

        Log.i(TAG, "ForegroundAppWatcher started.")
    }

    @Synchronized
    fun stop() {
        if (!isRunning.getAndSet(false)) return

        unregisterScreenReceiver()
        stopPolling()

        // Interrupts a tick that is still running; stopPolling above only cancels future runs
        // without interrupting.
        scheduler?.shutdownNow()
        scheduler = null

        activeForegroundPackagesRef.set(emptySet())
        // These are cleared directly, so the callback is not told that the sink set became empty.
        activeSinkPackagesRef.set(emptySet())

        Log.i(TAG, "ForegroundAppWatcher stopped.")
    }

    fun refreshSinkPackages() {
        if (!isRunning.get()) return
        // execute returns Unit, so the inline fallback runs only when scheduler is null.
        scheduler?.execute { evaluateStateAndRefresh() } ?: evaluateStateAndRefresh()
    }

    fun isPackageBlocked(packageName: String): Boolean {
        // Returns false for every package before the first evaluation and after stop.
        return activeSinkPackagesRef.get().contains(packageName)
    }

    private fun registerScreenReceiver() {
        if (screenReceiver != null) return

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                when (intent?.action) {
                    // These broadcasts arrive on the main thread. The synchronized evaluation
                    // keeps them from interleaving with evaluations started by start or a tick.
                    Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT -> {
                        evaluateStateAndRefresh()
                    }
                }
            }
        }

        val filter =
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
            }

        try {
            // If registration fails, it is only logged. Screen changes are then noticed only by
            // polling ticks.
            context.registerReceiver(receiver, filter)
            screenReceiver = receiver
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to register screen receiver: ${t.message}")
        }
    }

    private fun unregisterScreenReceiver() {
        screenReceiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (_: Throwable) {
            }
            screenReceiver = null
        }
    }

    private fun isDisplayInteractiveAndUnlocked(): Boolean {
        return try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // A missing PowerManager counts as interactive and a missing KeyguardManager as
            // unlocked. Any exception returns false, which stops polling.
            val interactive = pm?.isInteractive ?: true
            if (!interactive) return false

            val km = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            val locked = km?.isKeyguardLocked ?: false
            !locked
        } catch (t: Throwable) {
            false
        }
    }

    @Synchronized
    private fun evaluateStateAndRefresh() {
        if (!isRunning.get()) return

        val featureEnabled = VpnFeatureConfig.isForegroundAppWatcherEnabled
        val unlockedAndInteractive = isDisplayInteractiveAndUnlocked()
        val hasForegroundOnlyRules = ruleStore.getForegroundOnlyCount() > 0
        val permissionGranted = ForegroundAppDetector.hasUsageStatsPermission(context)

        // Example: the feature is on, the screen is unlocked and permission is granted, but there
        // are zero foreground-only rules. Polling stops, yet the foreground packages are still
        // read once and the sinks are resolved.
        if (featureEnabled && unlockedAndInteractive) {
            if (hasForegroundOnlyRules && permissionGranted) {
                ensurePolling()
            } else {
                stopPolling()
            }

            val fgPackages =
                if (permissionGranted) {
                    ForegroundAppDetector.getActiveForegroundPackages(context)
                } else {
                    emptySet()
                }
            activeForegroundPackagesRef.set(fgPackages)
            updateSinkPackages(fgPackages, permissionGranted)
        } else {
            stopPolling()
            activeForegroundPackagesRef.set(emptySet())
            // The sinks are resolved from an empty foreground set, but the real permission state
            // is still passed.
            updateSinkPackages(emptySet(), permissionGranted)
        }
    }

    @Synchronized
    private fun ensurePolling() {
        // Keeps at most one live task. A finished future, whether cancelled or failed, gets
        // replaced.
        if (pollingFuture != null && !pollingFuture!!.isDone) return

        val executor = scheduler ?: return
        // The catch keeps one failing tick from cancelling all later runs, which an uncaught
        // exception in scheduleWithFixedDelay would do.
        pollingFuture = executor.scheduleWithFixedDelay({
            try {
                pollForegroundApp()
            } catch (t: Throwable) {
                Log.w(TAG, "Error in foreground polling tick: ${t.message}")
            }
        }, POLL_INTERVAL_MS, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    private fun stopPolling() {
        pollingFuture?.cancel(false)
        pollingFuture = null
    }

    private fun pollForegroundApp() {
        // If the screen turned off or locked since the last tick, the full evaluation stops
        // polling and clears the foreground set.
        if (!isRunning.get() || !isDisplayInteractiveAndUnlocked()) {
            evaluateStateAndRefresh()
            return
        }

        val permissionGranted = ForegroundAppDetector.hasUsageStatsPermission(context)
        val fgPackages =
            if (permissionGranted) {
                ForegroundAppDetector.getActiveForegroundPackages(context)
            } else {
                emptySet()
            }

        val previousPackages = activeForegroundPackagesRef.get()
        // Only a changed foreground set reaches the rule store. If the tick returns the same {a,
        // b} again, no resolution happens.
        if (fgPackages != previousPackages) {
            activeForegroundPackagesRef.set(fgPackages)
            updateSinkPackages(fgPackages, permissionGranted)
        }
    }

    private fun updateSinkPackages(fgPackages: Set<String>, usagePermissionGranted: Boolean) {
        val activeSinks = ruleStore.resolveActiveSinkPackages(fgPackages, usagePermissionGranted)
        // The callback runs on whichever thread triggered the update. That can be start's caller,
        // the main thread or the watcher thread.
        val previousSinks = activeSinkPackagesRef.getAndSet(activeSinks)

        if (activeSinks != previousSinks) {
            Log.d(TAG, "Sink packages updated: ${activeSinks.size} blocked apps.")
            onSinkPackagesChanged?.invoke(activeSinks)
        }
    }
}
