/*
 * Builds a telemetry JSON preview when sharing is enabled and publishes it, plus an indented
 * string form, into Compose states on the main thread. When sharing is disabled, it clears both
 * states.
 */
package de.melsatro.sentinel.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import de.melsatro.sentinel.logging.SentinelTelemetryManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun loadTelemetryPreview(
    context: Context,
    isSharingEnabled: MutableState<Boolean>,
    previewJson: MutableState<JSONObject?>,
    formattedString: MutableState<String>
) {
    // Sharing is read once here, so when it is off no telemetry preview is built.
    if (isSharingEnabled.value) {
        val json = SentinelTelemetryManager.buildCurrentTelemetryPreview(context)
        // Pretty-print when possible, otherwise fall back to the compact form
        val formatted = try { json.toString(2) } catch (e: Exception) { json.toString() }
        withContext(Dispatchers.Main) {
            previewJson.value = json
            formattedString.value = formatted
        }
    } else {
        // Null JSON with an empty string is the cleared state when sharing is disabled.
        withContext(Dispatchers.Main) {
            previewJson.value = null
            formattedString.value = ""
        }
    }
}
