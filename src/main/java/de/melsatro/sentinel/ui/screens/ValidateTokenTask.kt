/*
 * Checks a token against the server's portal permissions endpoint, then stores a session or
 * reports a device limit or an error through the callbacks. doInBackground sends a GET with the
 * bearer token and device headers, parses the body as JSON and keeps the HTTP status in
 * responseCode. onPostExecute runs afterwards on the UI thread, clears loading and picks one of
 * three branches. Login succeeds only for a 2xx status whose body signals success and has no
 * device-limit marker.
 */
package de.melsatro.sentinel.ui.screens

import android.os.AsyncTask
import android.os.Build
import de.melsatro.sentinel.R
import de.melsatro.sentinel.auth.SessionManager
import de.melsatro.sentinel.logging.SentinelTelemetryManager
import de.melsatro.sentinel.sync.ServerConfig
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class ValidateTokenTask(
    private val context: android.content.Context,
    private val token: String,
    private val onLoginSuccess: () -> Unit,
    private val setLoading: (Boolean) -> Unit,
    private val setLimitInfo: (JSONObject?) -> Unit,
    private val setPendingMessage: (String) -> Unit,
    private val setError: (String?) -> Unit
) : AsyncTask<Void, Void, JSONObject?>() {

    /**
     * doInBackground writes this and onPostExecute reads it. The catch resets it to 0, which the
     * error branch treats as a connection failure.
     */
    private var responseCode: Int = 0

    override fun doInBackground(vararg params: Void?): JSONObject? {
        var connection: HttpURLConnection? = null
        try {
            val serverUrl = ServerConfig.getServerUrl(context)
            val url = URL("$serverUrl/api/security/portal/permissions")
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 8000
            connection.readTimeout = 8000

            val deviceId = SentinelTelemetryManager.getOrCreateDeviceId(context)
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("X-Device-Id", deviceId)
            connection.setRequestProperty("X-Device-Name", Build.MODEL)
            connection.setRequestProperty("X-Device-Platform", "android")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "AiaSentinelArmor/Compose")

            responseCode = connection.responseCode
            // Statuses from 200 to 399 read the normal body and others read errorStream, so a 403
            // with a JSON message still reaches onPostExecute.
            val stream = if (responseCode in 200..399) connection.inputStream else connection.errorStream

            if (stream != null) {
                val reader = BufferedReader(InputStreamReader(stream))
                val responseBuilder = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    responseBuilder.append(line)
                }
                reader.close()
                // A body that is not JSON throws here and lands in the catch, which discards the
                // real status by setting it to 0.
                return JSONObject(responseBuilder.toString())
            }
            return null
        } catch (e: Exception) {
            responseCode = 0
            return null
        } finally {
            connection?.disconnect()
        }
    }

    override fun onPostExecute(result: JSONObject?) {
        val statusCode = responseCode
        setLoading(false)

        val statusStr = result?.optString("status", "") ?: ""
        val errorCode = result?.optString("error_code", "") ?: ""
        
        // Either marker forces the limit branch even for a 2xx response; for example, a 200 body
        // listing active_devices does not log in.
        val isErrorStatus = errorCode == "DEVICE_LIMIT_EXCEEDED" || (result?.has("active_devices") == true)

        // Success can come from any of four status strings (case-insensitive) or three boolean
        // flags. For 2xx responses only, a permissions, user_role or client_name key also counts.
        val isExplicitSuccess = statusStr.equals("ok", true) ||
                statusStr.equals("success", true) ||
                statusStr.equals("active", true) ||
                statusStr.equals("valid", true) ||
                result?.optBoolean("ok", false) == true ||
                result?.optBoolean("success", false) == true ||
                result?.optBoolean("valid", false) == true ||
                (statusCode in 200..299 && (result?.has("permissions") == true || result?.has("user_role") == true || result?.has("client_name") == true))

        if (statusCode in 200..299 && isExplicitSuccess && result != null && !isErrorStatus) {
            // A top-level value wins, then the engagement object's value, then the defaults Tenant
            // and user.
            val clientName = result.optString(
                "client_name",
                result.optJSONObject("engagement")?.optString("client_name", null) ?: "Tenant"
            )

            val userRole = result.optString(
                "user_role",
                result.optJSONObject("engagement")?.optString("user_role", null) ?: "user"
            )

            val permissions = result.optJSONObject("permissions")
            // An engagement id that is missing or empty falls back to the top-level engagement_id,
            // and then to an empty string.
            val engagementId = result.optJSONObject("engagement")?.optString("id")?.takeIf { it.isNotEmpty() }
                ?: result.optString("engagement_id", "")

            val formattedPermissions = permissions?.toString() ?: "{}"
            
            // This is null when the body has neither an engagement nor a portal object.
            val engagementString = result.optJSONObject("engagement")?.toString()
                ?: result.optJSONObject("portal")?.toString()

            // Save active session
            SessionManager.saveSession(
                context,
                token,
                clientName,
                engagementId,
                userRole,
                formattedPermissions,
                engagementString
            )

            onLoginSuccess()
        } else if (isErrorStatus && result != null) {
            setLimitInfo(result)
            // This callback receives the token itself, not a message text.
            setPendingMessage(token)
            setError(result.optString("message", "Geräte-Limit für diesen Token erreicht."))
        } else {
            when (statusCode) {
                401, 403 -> {
                    setError(context.getString(R.string.login_error_invalid))
                }
                // Only the catch block sets 0, so this means the request or the parsing failed.
                0 -> {
                    setError(context.getString(R.string.error_connection_msg))
                }
                else -> {
                    // A server message wins. Without one, a 500 gives the Serverfehler text and a
                    // 404 gives the invalid-login string.
                    val fallback = if (result != null && result.has("message")) {
                        result.optString("message")
                    } else if (statusCode >= 500) {
                        "Serverfehler ($statusCode). Bitte versuche es später erneut."
                    } else {
                        context.getString(R.string.login_error_invalid)
                    }
                    setError(fallback)
                }
            }
        }
    }
}
