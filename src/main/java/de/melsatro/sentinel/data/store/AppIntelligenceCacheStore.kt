package de.melsatro.sentinel.data.store

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class AppIntelligenceCacheStore(
    context: Context?,
    customPrefs: SharedPreferences? = null
) : AppIntelligenceCacheProvider {

    /**
     * One-argument constructor that always builds its preferences from the context.
     */
    constructor(context: Context) : this(context, null)

    /**
     * customPrefs wins when given, and context is then never touched and may be null.
     */
    private val prefs: SharedPreferences = customPrefs ?: run {
        // The application context is preferred so the store does not keep a shorter-lived context
        // alive. It falls back to the given context if that is null.
        val ctx = context?.applicationContext ?: context
        // Throws NullPointerException when both customPrefs and context are null.
        ctx!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    override var appIntelligenceCache: String
        @Synchronized
        get() {
            // Returns "{}" when nothing is stored, so readers always get a JSON object. The elvis
            // operator covers a null from the platform call.
            return prefs.getString(KEY_APP_INTELLIGENCE_CACHE, "{}") ?: "{}"
        }
        @Synchronized
        set(json) {
            // The core-ktx edit block applies by default, so the value is visible at once but
            // written to disk asynchronously.
            prefs.edit {
                putString(KEY_APP_INTELLIGENCE_CACHE, json)
            }
        }

    override var appIntelligenceEtag: String
        @Synchronized
        get() {
            return prefs.getString(KEY_APP_INTELLIGENCE_ETAG, "") ?: ""
        }
        @Synchronized
        set(etag) {
            prefs.edit {
                putString(KEY_APP_INTELLIGENCE_ETAG, etag)
            }
        }

    override var isTelemetrySharingEnabled: Boolean
        @Synchronized
        get() {
            // Telemetry sharing is off until it is explicitly enabled.
            return prefs.getBoolean(KEY_TELEMETRY_SHARING_ENABLED, false)
        }
        @Synchronized
        set(enabled) {
            prefs.edit {
                putBoolean(KEY_TELEMETRY_SHARING_ENABLED, enabled)
            }
        }

    override var lastTelemetrySyncTimestamp: Long
        @Synchronized
        get() {
            // 0L means no value has been stored yet. The same applies to the other timestamp keys.
            return prefs.getLong(KEY_LAST_TELEMETRY_SYNC, 0L)
        }
        @Synchronized
        set(timestamp) {
            prefs.edit {
                putLong(KEY_LAST_TELEMETRY_SYNC, timestamp)
            }
        }

    override var nextTelemetryDueTimestamp: Long
        @Synchronized
        get() {
            return prefs.getLong(KEY_NEXT_TELEMETRY_DUE, 0L)
        }
        @Synchronized
        set(timestamp) {
            prefs.edit {
                putLong(KEY_NEXT_TELEMETRY_DUE, timestamp)
            }
        }

    override var lastAppIntelligenceFetchTimestamp: Long
        @Synchronized
        get() {
            return prefs.getLong(KEY_LAST_APP_INTEL_FETCH, 0L)
        }
        @Synchronized
        set(timestamp) {
            prefs.edit {
                putLong(KEY_LAST_APP_INTEL_FETCH, timestamp)
            }
        }

    @Synchronized
    override fun saveAppIntelligenceCache(json: String?) {
        // A null json leaves the existing cache untouched instead of clearing it. The nested
        // setter reuses this monitor, because the lock is reentrant.
        if (json != null) {
            appIntelligenceCache = json
        }
    }

    companion object {
        /**
         * These names are persisted on disk. Renaming any of them leaves previously stored values
         * unread.
         */
        private const val PREF_NAME = "sentinel_firewall_rules"
        private const val KEY_APP_INTELLIGENCE_CACHE = "app_intelligence_cache_json"
        private const val KEY_APP_INTELLIGENCE_ETAG = "app_intelligence_etag"
        private const val KEY_TELEMETRY_SHARING_ENABLED = "telemetry_sharing_enabled"
        private const val KEY_LAST_TELEMETRY_SYNC = "telemetry_last_sync_timestamp"
        private const val KEY_NEXT_TELEMETRY_DUE = "telemetry_next_due_timestamp"
        private const val KEY_LAST_APP_INTEL_FETCH = "app_intel_last_fetch_timestamp"
    }
}
