/*
 * Reports which apps are in the foreground by replaying the last 30 seconds of usage events. The
 * check only runs when usage access is granted and the screen is on and unlocked.
 * getActiveForegroundPackages first checks hasUsageStatsPermission, then those device gates, then
 * folds the events into per-package latest resume and exit times. It returns an empty set on any
 * failed gate or thrown error. getActiveForegroundPackage takes the first element of that ordered
 * set, and nothing is cached between calls.
 */
package de.melsatro.sentinel.system

import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.PowerManager
import android.util.Log

object ForegroundAppDetector {
    private const val TAG = "ForegroundAppDetector"
    /**
     * A package whose latest exit came less than this many ms before the query end still counts,
     * e.g. an exit 2,000 ms ago counts but one 3,000 ms ago does not.
     */
    private const val FOREGROUND_GRACE_PERIOD_MS = 2500L

    @JvmStatic
    fun hasUsageStatsPermission(context: Context?): Boolean {
        if (context == null) return false
        return try {
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
                ?: return false
            // If myUid throws, the check falls back to the system uid; any mode other than
            // MODE_ALLOWED, including the default mode, yields false.
            val uid = try { android.os.Process.myUid() } catch (_: Throwable) { android.os.Process.SYSTEM_UID }
            val packageName = try { context.packageName ?: "de.melsatro.sentinel" } catch (_: Throwable) { "de.melsatro.sentinel" }
            appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, packageName) == AppOpsManager.MODE_ALLOWED
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to check usage stats permission: ${e.message}")
            false
        }
    }

    @JvmStatic
    fun getActiveForegroundPackages(context: Context?): Set<String> {
        if (context == null) return emptySet()

        if (!hasUsageStatsPermission(context)) {
            return emptySet()
        }

        return try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // A null PowerManager skips this gate rather than failing it.
            if (powerManager != null && !powerManager.isInteractive) {
                return emptySet()
            }

            // Nothing counts as foreground while the device is locked
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            if (keyguardManager != null && keyguardManager.isKeyguardLocked) {
                return emptySet()
            }

            val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
                ?: return emptySet()
            val end = System.currentTimeMillis()
            // Only events inside this window are read, so an app resumed more than 30 s ago with
            // no newer events never appears.
            val events = usageStatsManager.queryEvents(end - 30_000, end) ?: return emptySet()

            val lastResumeByPackage = mutableMapOf<String, Long>()
            val lastExitByPackage = mutableMapOf<String, Long>()
            // One Event instance is reused, and getNextEvent overwrites it each time, so its
            // fields are read before the next call.
            val event = UsageEvents.Event()
            while (events.hasNextEvent()) {
                events.getNextEvent(event)
                val packageName = event.packageName ?: continue
                if (packageName.isEmpty()) continue
                val timestamp = event.timeStamp

                when (event.eventType) {
                    // Keeps only the newest resume per package, whatever order the events arrive
                    // in.
                    UsageEvents.Event.ACTIVITY_RESUMED -> {
                        val previous = lastResumeByPackage[packageName]
                        if (previous == null || timestamp > previous) {
                            lastResumeByPackage[packageName] = timestamp
                        }
                    }
                    // Pauses, end of day, screen off and keyguard shown all count as an exit for
                    // the package they carry.
                    UsageEvents.Event.ACTIVITY_PAUSED,
                    UsageEvents.Event.END_OF_DAY,
                    UsageEvents.Event.SCREEN_NON_INTERACTIVE,
                    UsageEvents.Event.KEYGUARD_SHOWN -> {
                        val previous = lastExitByPackage[packageName]
                        if (previous == null || timestamp > previous) {
                            lastExitByPackage[packageName] = timestamp
                        }
                    }
                }
            }

            // mutableSetOf keeps insertion order, which preserves the sort below.
            val activePackages = mutableSetOf<String>()
            // Latest resume first, so the app in front comes first.
            for ((packageName, lastResumeTs) in lastResumeByPackage.entries.sortedByDescending { it.value }) {
                val lastExitTs = lastExitByPackage[packageName]
                // With no exit recorded the gap is Long.MAX_VALUE, so the package gets in only
                // through resumedAfterLastExit, which is then true.
                val exitGap = if (lastExitTs != null) end - lastExitTs else Long.MAX_VALUE
                // A resume at the same millisecond as the exit is not after it, e.g. resume
                // end-5000 with exit end-1000 fails here but passes on the 1,000 ms gap.
                val resumedAfterLastExit = lastExitTs == null || lastResumeTs > lastExitTs

                // A recent exit is still treated as foreground for a short grace period
                if (resumedAfterLastExit || exitGap < FOREGROUND_GRACE_PERIOD_MS) {
                    activePackages.add(packageName)
                }
            }

            activePackages
        } catch (e: Throwable) {
            Log.w(TAG, "Error getting active foreground packages: ${e.message}")
            emptySet()
        }
    }

    /**
     * Returns null whenever the set is empty, whether from missing permission, an off or locked
     * screen, an error or no recent resumes.
     */
    @JvmStatic
    fun getActiveForegroundPackage(context: Context?): String? {
        // The set is ordered by latest resume, so its first package is the one in front.
        return getActiveForegroundPackages(context).firstOrNull()
    }
}
