/*
 * Collects screen size, density, font scale, night mode, orientation and device build fields into
 * one flat JSONObject with fixed snake_case keys. All reads sit in one try block with an empty
 * catch. If an exception occurs, the object is returned with only the keys put before the failure.
 */
package de.melsatro.sentinel.util

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import org.json.JSONObject

object DisplayMetadataHelper {
    fun getDisplayMetadata(context: Context): JSONObject {
        val json = JSONObject()
        try {
            val resources = context.resources
            val displayMetrics = resources.displayMetrics
            val config = resources.configuration

            // Pixel and dpi values come from the current display metrics; the dp sizes below come
            // from the configuration.
            json.put("screen_width_px", displayMetrics.widthPixels)
            json.put("screen_height_px", displayMetrics.heightPixels)
            json.put("density_dpi", displayMetrics.densityDpi)
            json.put("density_scale", displayMetrics.density)
            json.put("scaled_density_font", displayMetrics.scaledDensity)
            json.put("font_scale", config.fontScale)

            val uiMode = config.uiMode
            // Only the night bits of uiMode are compared, so both night-no and undefined report
            // light.
            val theme = if ((uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                "dark"
            } else {
                "light"
            }
            json.put("ui_theme", theme)

            // Any orientation other than landscape, including undefined, reports portrait.
            val orientation = if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                "landscape"
            } else {
                "portrait"
            }
            json.put("orientation", orientation)

            json.put("smallest_screen_width_dp", config.smallestScreenWidthDp)
            json.put("screen_width_dp", config.screenWidthDp)
            json.put("screen_height_dp", config.screenHeightDp)

            // Build fields are static and do not depend on the context.
            json.put("device_manufacturer", Build.MANUFACTURER)
            json.put("device_model", Build.MODEL)
            json.put("android_version", Build.VERSION.RELEASE)
            json.put("sdk_int", Build.VERSION.SDK_INT)
        } catch (e: Exception) {
        }
        return json
    }
}
