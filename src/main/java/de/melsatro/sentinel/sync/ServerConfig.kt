/*
 * Stores and reads the server base URL in private SharedPreferences, falling back to
 * DEFAULT_SERVER_URL when no context is given or no value is saved.
 */
package de.melsatro.sentinel.sync

import android.content.Context

object ServerConfig {
    private const val PREF_NAME = "sentinel_prefs"
    private const val KEY_SERVER_URL = "server_url"
    const val DEFAULT_SERVER_URL = "https://sentinel-server.example"

    @JvmStatic
    fun getServerUrl(context: Context?): String {
        if (context == null) return DEFAULT_SERVER_URL
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL
    }

    @JvmStatic
    fun setServerUrl(context: Context?, url: String?) {
        if (context == null) return
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // apply writes asynchronously; a null url removes the key, so getServerUrl then returns
        // the default again.
        prefs.edit().putString(KEY_SERVER_URL, url).apply()
    }
}
