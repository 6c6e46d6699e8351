/*
 * Asks the configured server with a GET whether guest access is enabled and passes the answer to
 * onResult. doInBackground makes the request and parses the JSON away from the main thread.
 * onPostExecute then hands the Boolean to the callback. A non-200 status, a timeout, unparsable
 * JSON or a missing key all become false, so callers only ever see enabled or not enabled.
 */
package de.melsatro.sentinel.ui.screens

import android.os.AsyncTask
import de.melsatro.sentinel.sync.ServerConfig
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class GuestStatusTask(
    private val context: android.content.Context,
    private val onResult: (Boolean) -> Unit
) : AsyncTask<Void, Void, Boolean>() {

    override fun doInBackground(vararg params: Void?): Boolean {
        var connection: HttpURLConnection? = null
        try {
            val serverUrl = ServerConfig.getServerUrl(context)
            val url = URL("$serverUrl/api/security/guest/status")
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Both timeouts are 4 seconds, so an unreachable server yields false after roughly
            // that long.
            connection.connectTimeout = 4000
            connection.readTimeout = 4000

            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val responseBuilder = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    responseBuilder.append(line)
                }
                reader.close()
                val jsonResponse = JSONObject(responseBuilder.toString())
                return jsonResponse.optBoolean("guest_access_enabled", false)
            }
            return false
        } catch (e: Exception) {
            return false
        } finally {
            // This runs on every path, including both returns and the catch, so the connection is
            // released whatever the outcome.
            connection?.disconnect()
        }
    }

    override fun onPostExecute(result: Boolean) {
        onResult(result)
    }
}
