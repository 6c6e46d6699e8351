/*
 * Holds one firewall or traffic log entry, and turns a JSON array string into a filtered list of
 * such entries with a size cap. parseListFromJson walks the array in order and reads each object's
 * fields with fallback defaults. It then applies either a caller-supplied predicate or an index
 * filter, and stops once the cap is reached. Any exception during parsing yields an empty list,
 * not a partial one.
 */
package de.melsatro.sentinel.ui.screens.firewall

import org.json.JSONArray
import org.json.JSONObject

/**
 * A nullable field is null when its JSON key is missing or holds an empty string, and a dstPort of
 * 0 likewise means no port was given.
 */
data class ConnectionLogItem(
    val appName: String,
    val packageName: String,
    val reason: String,
    val count: Int,
    val timestamp: Long,
    val isBlocked: Boolean,
    val dstIp: String? = null,
    val dstPort: Int = 0,
    val protocol: String? = null,
    val domain: String? = null,
    val httpMethod: String? = null,
    val httpPath: String? = null,
    val httpHost: String? = null,
    val httpUserAgent: String? = null,
    val httpPayloadPreview: String? = null,
    val hasSensitiveCleartextParam: Boolean = false,
    val hasCleartextTracking: Boolean = false,
    val eventType: String = "firewall"
) {
    companion object {
        /**
         * maxLimit caps the number of returned items, not the number of entries scanned. A
         * maxLimit of zero or less breaks on the first pass, so the result is empty.
         */
        fun parseListFromJson(
            jsonStr: String,
            maxLimit: Int = 50,
            filterIndex: Int = 0,
            filterPredicate: ((JSONObject) -> Boolean)? = null
        ): List<ConnectionLogItem> {
            if (jsonStr.isBlank()) return emptyList()
            try {
                val jsonArray = JSONArray(jsonStr)
                val results = mutableListOf<ConnectionLogItem>()
                // Entries are read until maxLimit of them pass the filter, so matching entries
                // later in the array are found too.
                for (j in 0 until jsonArray.length()) {
                    if (results.size >= maxLimit) break
                    // getJSONObject throws if an element is not an object, which sends control to
                    // the catch and discards the entries already collected.
                    val obj = jsonArray.getJSONObject(j)
                    val packageName = obj.optString("package_name", "com.app")
                    // appName falls back to packageName, which itself falls back to "com.app", so
                    // an entry with neither key shows "com.app" for both.
                    val appName = obj.optString("app_name", packageName)
                    val reason = obj.optString("reason", "Firewall: Blockiert")
                    val count = obj.optInt("count", 1)
                    // A missing timestamp becomes the time of parsing, so such entries look recent
                    // and differ between repeated parses.
                    val timestamp = obj.optLong("last_blocked_at", System.currentTimeMillis())
                    val isBlocked = obj.optBoolean("is_blocked", true)
                    // Using "" as the default and then ifEmpty maps both a missing key and an
                    // explicit empty string to null.
                    val dstIp = obj.optString("dst_ip", "").ifEmpty { null }
                    val dstPort = obj.optInt("dst_port", 0)
                    val protocol = obj.optString("protocol", "").ifEmpty { null }
                    val domain = obj.optString("domain", "").ifEmpty { null }
                    val httpMethod = obj.optString("http_method", "").ifEmpty { null }
                    val httpPath = obj.optString("http_path", "").ifEmpty { null }
                    val httpHost = obj.optString("http_host", "").ifEmpty { null }
                    val httpUserAgent = obj.optString("http_user_agent", "").ifEmpty { null }
                    val httpPayloadPreview = obj.optString("http_payload_preview", "").ifEmpty { null }
                    val hasSensitiveCleartextParam = obj.optBoolean("has_sensitive_cleartext_param", false)
                    val hasCleartextTracking = obj.optBoolean("has_cleartext_tracking", false)
                    // Without an event_type key, blocked entries get "firewall" and allowed ones
                    // get "traffic". An explicit value is kept even if it disagrees with
                    // is_blocked.
                    val eventType = obj.optString("event_type", if (isBlocked) "firewall" else "traffic")

                    // A predicate overrides the index filter: 1 keeps blocked entries, 2 keeps allowed ones
                    val passesFilter = if (filterPredicate != null) {
                        // The predicate sees the raw JSONObject, so it can test keys that are
                        // never copied into the item.
                        filterPredicate(obj)
                    } else {
                        // Any other filterIndex, such as the default 0 or 3, keeps every entry.
                        when (filterIndex) {
                            1 -> isBlocked
                            2 -> !isBlocked
                            else -> true
                        }
                    }

                    if (passesFilter) {
                        results.add(
                            ConnectionLogItem(
                                appName = appName,
                                packageName = packageName,
                                reason = reason,
                                count = count,
                                timestamp = timestamp,
                                isBlocked = isBlocked,
                                dstIp = dstIp,
                                dstPort = dstPort,
                                protocol = protocol,
                                domain = domain,
                                httpMethod = httpMethod,
                                httpPath = httpPath,
                                httpHost = httpHost,
                                httpUserAgent = httpUserAgent,
                                httpPayloadPreview = httpPayloadPreview,
                                hasSensitiveCleartextParam = hasSensitiveCleartextParam,
                                hasCleartextTracking = hasCleartextTracking,
                                eventType = eventType
                            )
                        )
                    }
                }
                return results
            } catch (e: Exception) {
                return emptyList()
            }
        }
    }
}
