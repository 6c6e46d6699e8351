/*
 * Builds a one-shot battery and power snapshot for the current tunnel session. The sticky battery
 * broadcast supplies level, charging state and temperature, and BatteryManager fills in the level
 * if the broadcast gave none. PowerManager adds the power-save and optimization-exemption flags,
 * and calculateDrainRate turns the start and current level into a percent-per-hour figure. Each
 * source is read in its own try block, so a failure leaves that field at its default (-1, false,
 * -1.0 or 0.0) instead of aborting the snapshot.
 */
package de.melsatro.sentinel.util

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import kotlin.math.round

object BatteryMetricsHelper {

    /**
     * Fields use -1 for an unknown level, -1.0 for an unknown temperature and 0.0 when no drain
     * rate could be computed.
     */
    data class BatterySnapshot(
        val batteryLevelPercent: Int,
        val isCharging: Boolean,
        val isPowerSaveMode: Boolean,
        val isIgnoringBatteryOptimizations: Boolean,
        val batteryTemperatureCelsius: Double,
        val drainRatePerHour: Double
    )

    // Drain-Rate wird nur berechnet wenn genug Datenbasis vorhanden ist.
    private const val MIN_UPTIME_SECONDS = 300L   // mindestens 5 Min Tunnel
    private const val MIN_DRAIN_PERCENTAGE = 0L    // mindestens 1% Drain

    /**
     * Sammelt einen vollständigen Akku-Snapshot.
     *
     * @param context Context (null liefert einen leeren Snapshot)
     * @param tunnelUptimeSeconds Laufzeit der aktuellen Tunnel-Session
     * @param tunnelStartBatteryPct Akkustand beim Tunnel-Start (-1 = unbekannt)
     */
    @JvmStatic
    fun getBatterySnapshot(
        context: Context?,
        tunnelUptimeSeconds: Long = 0,
        tunnelStartBatteryPct: Int = -1
    ): BatterySnapshot {
        if (context == null) {
            // A null context gives the same values as an unreadable battery, with all flags false.
            return BatterySnapshot(-1, false, false, false, -1.0, 0.0)
        }

        val applicationContext = context.applicationContext
        var level = -1
        var charging = false
        var temp = -1.0

        try {
            // Registering a null receiver does not subscribe to anything; it only returns the last
            // sticky ACTION_BATTERY_CHANGED intent, or null if there is none.
            val intent = applicationContext.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )

            if (intent != null) {
                val rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                if (rawLevel >= 0 && scale > 0) {
                    // Integer division scales the level to percent: 45 on a scale of 50 gives 90,
                    // and 2 of 3 truncates to 66.
                    level = rawLevel * 100 / scale
                }

                val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                // FULL also counts as charging, so a full, plugged-in device gets a drain rate of
                // 0.0.
                charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL

                // Temperatur kommt in Zehntelgrad, auf eine Nachkommastelle gerundet
                val rawTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)
                if (rawTemp > 0) {
                    // A raw 315 gives 31.5 °C; a raw value of 0 or below keeps -1.0.
                    temp = round(rawTemp / 10.0 * 10.0) / 10.0
                }
            }
        } catch (_: Throwable) {}

        // The fallback is used only when the broadcast gave no usable level. Charging is ORed so
        // that a true from the broadcast is kept.
        if (level < 0) {
            try {
                val batteryManager =
                    applicationContext.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
                if (batteryManager != null) {
                    level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                    charging = charging || batteryManager.isCharging
                }
            } catch (_: Throwable) {}
        }

        var powerSave = false
        var ignoringOptimization = false

        try {
            val powerManager =
                applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
            if (powerManager != null) {
                powerSave = powerManager.isPowerSaveMode
                ignoringOptimization =
                    powerManager.isIgnoringBatteryOptimizations(applicationContext.packageName)
            }
        } catch (_: Throwable) {}

        // This also runs when the level stayed -1; calculateDrainRate then returns 0.0 because
        // currentPct <= 0.
        val drainRate = calculateDrainRate(
            tunnelStartBatteryPct, level, tunnelUptimeSeconds, charging
        )

        return BatterySnapshot(level, charging, powerSave, ignoringOptimization, temp, drainRate)
    }

    /**
     * Berechnet die Drain-Rate in Prozent pro Stunde.
     * Erst ab 5 Minuten Laufzeit und 1% Drain wird ein Wert geliefert.
     *
     * @return Drain-Rate in %/h, oder 0.0 wenn nicht berechenbar
     */
    @JvmStatic
    fun calculateDrainRate(
        startPct: Int,
        currentPct: Int,
        uptimeSeconds: Long,
        isCharging: Boolean
    ): Double {
        // Charging, an unknown start (-1), a current level of 0 or below, or less than 300 s of
        // uptime all yield 0.0.
        if (isCharging || startPct <= 0 || currentPct <= 0
            || uptimeSeconds < MIN_UPTIME_SECONDS
        ) return 0.0

        // A rise in level gives a negative drain and also returns 0.0 below.
        val drain = startPct - currentPct
        if (drain <= MIN_DRAIN_PERCENTAGE) return 0.0

        val hours = uptimeSeconds / 3600.0
        // The result is rounded to one decimal. For example, start 80 and current 74 over 1800 s
        // give 6 / 0.5 h = 12.0 %/h.
        return round(drain / hours * 10.0) / 10.0
    }
}
