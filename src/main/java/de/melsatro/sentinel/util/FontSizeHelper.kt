/*
 * Stores the user's font size choice in the shared preference file and turns it into a scale
 * factor. A named preset maps to a fixed factor. System, an unrecognized code or a missing context
 * instead passes the caller's system font scale through a clamp between MIN_FONT_SCALE and
 * MAX_SAFE_SYSTEM_FONT_SCALE.
 */
package de.melsatro.sentinel.util

import android.content.Context
import kotlin.math.max
import kotlin.math.min

object FontSizeHelper {

    /**
     * DateTimeHelper uses the same preference file, under its own key.
     */
    const val PREFS_NAME = "sentinel_prefs"
    const val KEY_FONT_SCALE = "sentinel_pref_font_scale"

    const val SCALE_SYSTEM = "system"
    const val SCALE_SMALL = "small"
    const val SCALE_NORMAL = "normal"
    const val SCALE_LARGE = "large"
    const val SCALE_EXTRA_LARGE = "extra_large"

    /**
     * These bounds apply only to the system branch; presets such as 1.30f for extra_large are not
     * clamped.
     */
    const val MIN_FONT_SCALE = 0.85f
    const val MAX_SAFE_SYSTEM_FONT_SCALE = 1.25f

    @JvmStatic
    fun getFontScalePreference(context: Context?): String {
        if (context == null) return SCALE_SYSTEM
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_FONT_SCALE, SCALE_SYSTEM) ?: SCALE_SYSTEM
    }

    @JvmStatic
    fun setFontScalePreference(context: Context?, scaleCode: String?) {
        if (context == null) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A null code removes the key, so later reads fall back to SCALE_SYSTEM.
        prefs.edit().putString(KEY_FONT_SCALE, scaleCode).apply()
    }

    @JvmStatic
    fun getEffectiveFontScale(context: Context?, systemFontScale: Float = 1.0f): Float {
        // In the clamp branch, a system scale of 1.5 becomes 1.25 and 0.7 becomes 0.85; values
        // inside the range pass unchanged.
        return when (getFontScalePreference(context)) {
            SCALE_SMALL -> 0.85f
            SCALE_NORMAL -> 1.0f
            SCALE_LARGE -> 1.15f
            SCALE_EXTRA_LARGE -> 1.30f
            else -> min(max(systemFontScale, MIN_FONT_SCALE), MAX_SAFE_SYSTEM_FONT_SCALE)
        }
    }
}
