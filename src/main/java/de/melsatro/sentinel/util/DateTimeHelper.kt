/*
 * Reads and stores the user's date/time display choice in the shared preference file and formats
 * timestamps and durations to match it. Each timestamp formatter first maps millis <= 0 to an
 * empty string, then branches on the stored value. For 24h and 12h it uses fixed US-locale
 * patterns. For system or any unrecognized value it uses Android's locale-dependent DateFormat,
 * and if that throws it falls back to a fixed SimpleDateFormat pattern. The duration formatter
 * does not read the preference.
 */
package de.melsatro.sentinel.util

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Zentraler Helper für alle benutzerorientierten Datums- und Zeitangaben.
 *
 * Unterstützte Formate: "system" (locale-abhängig), "24h", "12h".
 */
object DateTimeHelper {

    /**
     * FontSizeHelper uses the same file name; the two helpers keep separate keys in it.
     */
    const val PREFS_NAME = "sentinel_prefs"
    const val KEY_DATETIME = "sentinel_pref_datetime"

    const val FORMAT_SYSTEM = "system"
    const val FORMAT_24H = "24h"
    const val FORMAT_12H = "12h"

    @JvmStatic
    fun getDateTimePreference(context: Context?): String {
        // With no context, or no stored value, callers get the system format.
        if (context == null) return FORMAT_SYSTEM
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_DATETIME, FORMAT_SYSTEM) ?: FORMAT_SYSTEM
    }

    @JvmStatic
    fun setDateTimePreference(context: Context?, format: String?) {
        if (context == null) return
        // A null format removes the key, so the next read returns FORMAT_SYSTEM; apply() writes
        // asynchronously.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_DATETIME, format).apply()
    }

    /**
     * Formatiert einen Zeitstempel (Millis seit Epoch) als vollständiges Datum+Uhrzeit.
     * Format 24h: "dd.MM.yyyy HH:mm:ss"
     * Format 12h: "MM/dd/yyyy hh:mm:ss a"
     */
    @JvmStatic
    fun formatDateTime(context: Context?, millis: Long): String {
        // Zero and negative timestamps are treated as unset and render as empty text.
        if (millis <= 0) return ""
        val date = Date(millis)
        // Values other than 24h and 12h, including stale or misspelled ones, take the system
        // branch.
        when (getDateTimePreference(context)) {
            // Locale.US keeps the digits and the AM/PM marker independent of the device language.
            FORMAT_24H -> return SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(date)
            FORMAT_12H -> return SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US).format(date)
            else -> {
                return try {
                    // Date and time follow the device locale and its 12/24-hour setting, and are
                    // joined with a space.
                    val dateFormat = android.text.format.DateFormat.getDateFormat(context)
                    val timeFormat = android.text.format.DateFormat.getTimeFormat(context)
                    dateFormat.format(date) + " " + timeFormat.format(date)
                } catch (e: Exception) {
                    // Reached when the platform formatters throw; it uses year-first order in the
                    // default locale.
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date)
                }
            }
        }
    }

    /**
     * Formatiert einen Zeitstempel als Kurzformat Datum+Uhrzeit ohne Sekunden.
     * Format 24h: "dd.MM. HH:mm"
     * Format 12h: "MM/dd hh:mm a"
     */
    @JvmStatic
    fun formatShortDateTime(context: Context?, millis: Long): String {
        if (millis <= 0) return ""
        val date = Date(millis)
        when (getDateTimePreference(context)) {
            FORMAT_24H -> return SimpleDateFormat("dd.MM. HH:mm", Locale.US).format(date)
            FORMAT_12H -> return SimpleDateFormat("MM/dd hh:mm a", Locale.US).format(date)
            else -> {
                // This system branch is the same as in formatDateTime, so in system mode the short
                // and full forms give the same text; only the fallback pattern differs.
                return try {
                    val dateFormat = android.text.format.DateFormat.getDateFormat(context)
                    val timeFormat = android.text.format.DateFormat.getTimeFormat(context)
                    dateFormat.format(date) + " " + timeFormat.format(date)
                } catch (e: Exception) {
                    SimpleDateFormat("dd.MM. HH:mm", Locale.getDefault()).format(date)
                }
            }
        }
    }

    /**
     * Formatiert nur die Uhrzeit.
     * Format 24h: "HH:mm:ss"
     * Format 12h: "hh:mm:ss a"
     */
    @JvmStatic
    fun formatTimeOnly(context: Context?, millis: Long): String {
        if (millis <= 0) return ""
        val date = Date(millis)
        when (getDateTimePreference(context)) {
            FORMAT_24H -> return SimpleDateFormat("HH:mm:ss", Locale.US).format(date)
            FORMAT_12H -> return SimpleDateFormat("hh:mm:ss a", Locale.US).format(date)
            else -> {
                return try {
                    // This branch formats the time only, following the device's 12/24-hour
                    // setting.
                    android.text.format.DateFormat.getTimeFormat(context).format(date)
                } catch (e: Exception) {
                    SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date)
                }
            }
        }
    }

    /**
     * Formatiert eine Dauer in Millisekunden als zusammengesetzte Dauer für UI-Anzeige.
     * Beispiel: 125000 ms -> "02:05 min"
     */
    @JvmStatic
    fun formatDurationMinutesSeconds(durationMs: Long): String {
        // Zero or negative durations print as 00:00 min.
        if (durationMs <= 0) {
            return "00:00 min"
        }
        // Leftover milliseconds are truncated, so 999 ms still shows 00:00 min.
        val totalSeconds = durationMs / 1000
        // Minutes do not roll over into hours: 3725000 ms gives 3725 s and "62:05 min".
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return String.format(Locale.getDefault(), "%02d:%02d min", minutes, seconds)
    }
}
