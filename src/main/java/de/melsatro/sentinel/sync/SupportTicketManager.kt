/*
 * Keeps a SharedPreferences cache of support tickets and an unread-reply counter, and uses
 * HttpURLConnection to submit tickets, fetch replies and acknowledge reads. All network work goes
 * to one single-thread executor, so submissions, fetches and read acknowledgements run one at a
 * time in the order they were queued, and their cache read-modify-write steps don't interleave
 * with each other. Fetched replies are parsed into SupportTicketReply and merged with the locally
 * created entries, server entries first. The result is written back to the cache as one JSON array
 * string. Callbacks run on the executor thread, except for the null-context failures, which are
 * reported on the caller's thread. A notification is posted only when the server's unread count
 * rises above the stored one.
 */
package de.melsatro.sentinel.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.app.NotificationCompat
import de.melsatro.sentinel.R
import de.melsatro.sentinel.auth.SessionManager
import de.melsatro.sentinel.logging.DiagnosticLogManager
import de.melsatro.sentinel.ui.MainActivity
import de.melsatro.sentinel.util.BatteryMetricsHelper
import de.melsatro.sentinel.util.DisplayMetadataHelper
import de.melsatro.sentinel.vpn.SentinelVpnService
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Submits support tickets to the server and fetches support replies,
 * keeping a local cache of known tickets.
 */
object SupportTicketManager {

    /**
     * One preferences file holds both the unread counter and the serialized ticket cache.
     */
    private const val PREFS_NAME = "sentinel_support_prefs"
    private const val KEY_UNREAD_COUNT = "support_unread_replies_count"
    private const val KEY_CACHED_TICKETS = "support_cached_tickets_json"
    private const val NOTIFICATION_CHANNEL_ID = "sentinel_support_replies"
    private const val NOTIFICATION_ID = 2002

    /**
     * The one worker thread runs tasks serially in the order they were submitted. A slow submit
     * therefore delays any later fetch or read acknowledgement until the submit finishes or times
     * out. Only this object can reach the executor, and it is never shut down.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Called exactly once per submitTicketAsync call. On success ticketId is the server's id or a
     * generated fallback, and batchId may be null. On failure both ids are null.
     */
    interface TicketCallback {
        fun onResult(success: Boolean, message: String, ticketId: String?, batchId: String?)
    }

    /**
     * On failure, replies holds the cached tickets and unreadCount holds the stored counter, so
     * the UI can still show the last known state.
     */
    interface RepliesCallback {
        fun onResult(success: Boolean, replies: List<SupportTicketReply>, unreadCount: Int)
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app's uid.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun getUnreadRepliesCount(context: Context): Int {
        // Returns 0 until a successful fetch or setUnreadRepliesCount has stored a value.
        return getPrefs(context).getInt(KEY_UNREAD_COUNT, 0)
    }

    @JvmStatic
    fun setUnreadRepliesCount(context: Context, count: Int) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // The value is stored as given without any range check, which is why markRepliesReadAsync
        // clamps it itself.
        getPrefs(context).edit().putInt(KEY_UNREAD_COUNT, count).apply()
    }

    // --- Ticket JSON cache serialization and state utilities ---

    data class SupportTicketReply(
        val ticketId: String,
        val subject: String,
        val createdAt: String,
        val replyText: String,
        val repliedAt: String,
        val repliedBy: String,
        val isRead: Boolean,
        val status: String = "open",
        val resolutionNote: String? = null
    )

    /**
     * Reads the cache format written by serializeTicketsToJson. Null or blank input gives an empty
     * list.
     */
    @JvmStatic
    fun deserializeTicketsFromJson(rawJson: String?): List<SupportTicketReply> {
        if (rawJson.isNullOrBlank()) return emptyList()
        /**
         * Any malformed element, such as a non-object entry, throws, and the whole list is
         * discarded rather than partly returned.
         */
        try {
            val arr = JSONArray(rawJson)
            val list = ArrayList<SupportTicketReply>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // isNull is true for a missing key and for JSON null, so both become "" here and
                // are then dropped by the takeIf filter below.
                val resNote = if (obj.isNull("resolution_note")) {
                    ""
                } else {
                    obj.optString("resolution_note", "").trim()
                }
                
                // reply_text and replied_by get the same null, missing and literal "null" cleanup.
                // A missing is_read counts as read in cached data. Example:
                // {"ticket_id":"A","reply_text":" hi "} yields replyText "hi", repliedBy
                // "Support", isRead true, status "open" and resolutionNote null.
                list.add(
                    SupportTicketReply(
                        ticketId = obj.optString("ticket_id"),
                        subject = obj.optString("subject"),
                        createdAt = obj.optString("created_at"),
                        replyText = if (obj.isNull("reply_text")) "" else obj.optString("reply_text", "").trim().let { if (it == "null") "" else it },
                        repliedAt = obj.optString("replied_at"),
                        repliedBy = if (obj.isNull("replied_by")) "Support" else obj.optString("replied_by", "Support").trim().let { if (it.isEmpty() || it == "null") "Support" else it },
                        isRead = obj.optBoolean("is_read", true),
                        status = obj.optString("status", "open"),
                        resolutionNote = resNote.takeIf { it.isNotEmpty() && it != "null" && it != "None" }
                    )
                )
            }
            // Elements keep their array order, which is the order the cache was saved in.
            return list
        } catch (e: Exception) {
            // Any parse failure gives an empty cache view instead of an error for the caller.
            return emptyList()
        }
    }

    /**
     * Writes the same keys that deserializeTicketsFromJson reads, so a save followed by a load
     * keeps every field. resolution_note is left out when null, and a load then reads it back as
     * null.
     */
    @JvmStatic
    fun serializeTicketsToJson(tickets: List<SupportTicketReply>): String {
        val arr = JSONArray()
        for (t in tickets) {
            val obj = JSONObject()
            obj.put("ticket_id", t.ticketId)
            obj.put("subject", t.subject)
            obj.put("created_at", t.createdAt)
            obj.put("reply_text", t.replyText)
            obj.put("replied_at", t.repliedAt)
            obj.put("replied_by", t.repliedBy)
            // isRead is stored so that read marks set by markRepliesReadAsync survive restarts
            // until a fetch brings the server's value for the same ticket id.
            obj.put("is_read", t.isRead)
            obj.put("status", t.status)
            if (t.resolutionNote != null) {
                obj.put("resolution_note", t.resolutionNote)
            }
            arr.put(obj)
        }
        return arr.toString()
    }

    /**
     * Returns a new list and leaves the input untouched. A matching ticketId is replaced in place,
     * keeping its position. Otherwise the ticket is put first. Example: [B, C] plus A gives [A, B,
     * C], and [A, B] plus B' gives [A, B'].
     */
    @JvmStatic
    fun updateTicketInList(current: List<SupportTicketReply>, ticket: SupportTicketReply): List<SupportTicketReply> {
        val newList = current.toMutableList()
        val idx = newList.indexOfFirst { it.ticketId == ticket.ticketId }
        if (idx >= 0) {
            newList[idx] = ticket
        } else {
            newList.add(0, ticket)
        }
        return newList
    }

    /**
     * The server copy wins for any id present in both lists, including its isRead and status.
     * Local-only tickets are appended in their local order. Example: local [X, A-old] and server
     * [A-new, B] give [A-new, B, X]. Duplicate ids inside serverReplies all stay in the result.
     */
    @JvmStatic
    fun mergeTicketLists(local: List<SupportTicketReply>, serverReplies: List<SupportTicketReply>): List<SupportTicketReply> {
        val byId = serverReplies.associateBy { it.ticketId }
        val merged = ArrayList<SupportTicketReply>(serverReplies)
        for (localTicket in local) {
            if (!byId.containsKey(localTicket.ticketId)) {
                merged.add(localTicket)
            }
        }
        return merged
    }

    /**
     * A null context or a failed preference read falls through to the empty-list case of
     * deserializeTicketsFromJson.
     */
    @JvmStatic
    fun getLocalCachedTickets(context: Context?): List<SupportTicketReply> {
        if (context == null) return emptyList()
        val json = try {
            getPrefs(context).getString(KEY_CACHED_TICKETS, null)
        } catch (e: Exception) {
            null
        }
        return deserializeTicketsFromJson(json)
    }

    /**
     * Replaces the whole cache string. If serializing or writing throws, the previous cache stays
     * as it was, and the caller is not told.
     */
    @JvmStatic
    fun saveLocalCachedTickets(context: Context?, tickets: List<SupportTicketReply>) {
        if (context == null) return
        try {
            val json = serializeTicketsToJson(tickets)
            getPrefs(context).edit().putString(KEY_CACHED_TICKETS, json).apply()
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * The load, update and save are three separate steps with no lock of their own. Here it is
     * called only from an executor task, which keeps those steps serial with the other cache
     * writers in this object.
     */
    @JvmStatic
    fun addOrUpdateLocalTicket(context: Context?, ticket: SupportTicketReply) {
        if (context == null) return
        val current = getLocalCachedTickets(context)
        val updated = updateTicketInList(current, ticket)
        saveLocalCachedTickets(context, updated)
    }

    /**
     * Without a context, the server list is returned unmerged and nothing is saved. Otherwise the
     * merged list becomes the new cache.
     */
    @JvmStatic
    fun mergeServerRepliesWithLocalCache(context: Context?, serverReplies: List<SupportTicketReply>): List<SupportTicketReply> {
        if (context == null) return serverReplies
        val local = getLocalCachedTickets(context)
        val merged = mergeTicketLists(local, serverReplies)
        saveLocalCachedTickets(context, merged)
        return merged
    }

    /**
     * Builds a JSON report of the device, app, session and battery state, plus optional logs and a
     * screenshot, and POSTs it. Success is decided by the response body, not the HTTP code. On
     * success a local "open" ticket entry is cached.
     */
    @JvmStatic
    fun submitTicketAsync(
        context: Context?,
        subject: String?,
        message: String?,
        includeDiagnostics: Boolean,
        screenshotBase64: String? = null,
        callback: TicketCallback?
    ) {
        // Reported synchronously on the caller's thread. The executor is never involved in this
        // case.
        if (context == null) {
            if (callback != null) {
                callback.onResult(false, "Context is null", null, null)
            }
            return
        }

        // The queued task holds only the application context, so it does not keep a short-lived
        // Activity alive while the request waits in the queue.
        val appCtx = context.getApplicationContext()
        executor.execute(Runnable {
            var conn: HttpURLConnection? = null
            // Every path below reassigns this before the status check after the try block, so an
            // empty object never reaches that check.
            var responseJson = JSONObject()
            try {
                val deviceId = DiagnosticLogManager.getAnonymousDeviceId(appCtx)
                val clientName = Build.MANUFACTURER + " " + Build.MODEL + " (AIA Armor)"
                // Unix time in whole seconds.
                val timestamp = System.currentTimeMillis() / 1000
                // A random UUID with its dashes removed gives 32 hex characters.
                val nonce = UUID.randomUUID().toString().replace("-", "")

                val payload = JSONObject()
                payload.put("device_id", deviceId)
                payload.put("client_name", clientName)
                payload.put("app_version", UpdateManager.CURRENT_VERSION_NAME)
                payload.put("build_number", UpdateManager.CURRENT_VERSION_CODE)
                payload.put("os_version", Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")")
                payload.put("manufacturer", Build.MANUFACTURER)
                payload.put("model", Build.MODEL)
                payload.put("vpn_active", SentinelVpnService.isRunning())
                // A null or blank subject is replaced by a fixed default. The local ticket entry
                // below uses the same rule, so the two subjects match.
                payload.put("subject", if (subject == null || subject.trim().isEmpty()) "Support-Anfrage" else subject.trim())
                // A null message is sent as an empty string.
                payload.put("message", message?.trim() ?: "")
                payload.put("timestamp", timestamp)
                payload.put("nonce", nonce)
                payload.put("website_hp", "")
                payload.put("include_diagnostics", includeDiagnostics)

                // Display metadata is attached only together with a non-blank screenshot.
                if (!screenshotBase64.isNullOrBlank()) {
                    payload.put("screenshot_base64", screenshotBase64)
                    payload.put("display_metadata", DisplayMetadataHelper.getDisplayMetadata(appCtx))
                }

                // Attach session credentials if available
                val authToken = SessionManager.getSavedToken(appCtx)
                // Here the token travels in the JSON body. The fetch and mark-read requests send
                // it as a Bearer header instead.
                if (authToken.isNotBlank()) {
                    payload.put("engagement_token", authToken.trim())
                }
                val engagementId = SessionManager.getSavedEngagementId(appCtx)
                if (engagementId.isNotBlank()) {
                    payload.put("engagement_id", engagementId.trim())
                }

                // Transport probe; its result is not used
                try {
                    val cm = appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    if (cm != null) {
                        val network = cm.activeNetwork
                        val capabilities = cm.getNetworkCapabilities(network)
                        if (capabilities != null
                            && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        ) {
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        }
                    }
                } catch (e: Exception) {
                    // ignore
                }

                // Collect battery metrics
                val snapshot = BatteryMetricsHelper.getBatterySnapshot(
                    appCtx, 
                    SentinelVpnService.getUptimeSeconds(), 
                    SentinelVpnService.getTunnelStartBatteryPct()
                )
                // Battery fields are sent on every submission, whatever the includeDiagnostics
                // setting.
                payload.put("battery_level_percent", snapshot.batteryLevelPercent)
                payload.put("is_charging", snapshot.isCharging)
                payload.put("is_power_save_mode", snapshot.isPowerSaveMode)
                payload.put("is_ignoring_battery_optimizations", snapshot.isIgnoringBatteryOptimizations)
                payload.put("battery_temperature_celsius", snapshot.batteryTemperatureCelsius)
                payload.put("battery_drain_rate_per_hour", snapshot.drainRatePerHour)

                // The count field always equals the number of log entries put in the array.
                if (includeDiagnostics) {
                    val entries = DiagnosticLogManager.getAllEntries(appCtx)
                    val logsArray = JSONArray()
                    for (entry in entries) {
                        logsArray.put(entry.toJson())
                    }
                    val diagnosticsObj = JSONObject()
                    diagnosticsObj.put("logs", logsArray)
                    diagnosticsObj.put("count", entries.size)
                    payload.put("diagnostics", diagnosticsObj)
                }

                // This endpoint sits under a different path prefix than the support-replies
                // endpoints used by fetch and mark-read.
                val endpoint = ServerConfig.getServerUrl(appCtx) + "/api/v1/sentinel/support/tickets"
                val url = URL(endpoint)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.setRequestProperty("User-Agent", "AiaSentinelArmor/" + UpdateManager.CURRENT_VERSION_NAME)
                // Timeouts are in milliseconds: 12 s to connect and 15 s per read.
                conn.connectTimeout = 12000
                conn.readTimeout = 15000
                conn.doOutput = true

                val postBytes = payload.toString().toByteArray(StandardCharsets.UTF_8)
                // The body size is known in advance, so the request is sent with a Content-Length
                // and is not buffered a second time by the connection.
                conn.setFixedLengthStreamingMode(postBytes.size)

                conn.outputStream.use { out ->
                    out.write(postBytes)
                    out.flush()
                }

                // Reading responseCode completes the request. Network failures throw here and land
                // in the outer catch.
                val code = conn.responseCode
                // Non-2xx responses read errorStream. If that is null, the inputStream fallback
                // can throw for error codes, and that exception is handled by the outer catch.
                val stream = if (code in 200..299) {
                    conn.inputStream
                } else {
                    conn.errorStream ?: conn.inputStream
                }

                // readLine drops line breaks. Joining the lines without separators still leaves
                // valid JSON.
                val respBody = StringBuilder()
                if (stream != null) {
                    BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { reader ->
                        var line: String?
                        while ((reader.readLine().also { line = it }) != null) {
                            respBody.append(line)
                        }
                    }
                }

                // A body that isn't JSON becomes an error whose message is the raw body, even on a
                // 2xx. An empty body becomes an error with message "HTTP <code>", for example
                // "HTTP 502".
                if (respBody.isNotBlank()) {
                    try {
                        responseJson = JSONObject(respBody.toString())
                    } catch (e: Exception) {
                        responseJson = JSONObject()
                        responseJson.put("status", "error")
                        responseJson.put("message", respBody.toString())
                    }
                } else {
                    responseJson = JSONObject()
                    responseJson.put("status", "error")
                    responseJson.put("message", "HTTP $code")
                }

            } catch (e: Exception) {
                // Uses the exception message when there is one, otherwise the exception's
                // toString.
                responseJson = JSONObject()
                responseJson.put("status", "error")
                responseJson.put("message", if (e.message != null) e.message else e.toString())
            } finally {
                // Runs on every path, so the connection is released even after an exception.
                conn?.disconnect()
            }

            // Only a body with status "ok" counts as success. A 200 reply carrying
            // {"status":"error"} takes the failure branch.
            if (responseJson.optString("status") == "ok") {
                val ticketId = if (responseJson.has("ticket_id")) responseJson.optString("ticket_id") else null
                val batchId = if (responseJson.has("batch_id")) responseJson.optString("batch_id") else null
                val messageSuccess = responseJson.optString("message", "Support-Ticket erfolgreich übermittelt.")

                // Clear diagnostic logs on successful submission
                if (includeDiagnostics) {
                    DiagnosticLogManager.clearLogs(appCtx)
                }

                // Create local ticket entry so the ticket is listed right away
                val actualTicketId = if (!ticketId.isNullOrEmpty()) ticketId else "SUP-" + UUID.randomUUID().toString().take(6).uppercase(Locale.ROOT)
                // The timestamp is in the device's local time zone and has no zone marker.
                val dateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                val activeSubject = if (subject == null || subject.trim().isEmpty()) "Support-Anfrage" else subject.trim()
                val activeMessage = "Ticket eingegangen und in Prüfung."
                
                // The entry is marked read so it doesn't look like an unread reply. As a new id,
                // it is placed first in the cache.
                addOrUpdateLocalTicket(
                    appCtx,
                    SupportTicketReply(
                        ticketId = actualTicketId,
                        subject = activeSubject,
                        createdAt = dateFmt,
                        replyText = activeMessage,
                        repliedAt = dateFmt,
                        repliedBy = "System",
                        isRead = true,
                        status = "open"
                    )
                )

                // Called on the executor thread. A UI caller must switch threads itself.
                if (callback != null) {
                    callback.onResult(true, messageSuccess, actualTicketId, batchId)
                }
            } else {
                // The generic fallback text is used only when the error object has no message key.
                val msgError = responseJson.optString("message", "Verbindungsfehler")
                if (callback != null) {
                    callback.onResult(false, msgError, null, null)
                }
            }
        })
    }

    /**
     * GETs the replies for this device and session, stores the server's unread count, and merges
     * the replies into the cache. It may post a notification, then reports the merged list. Every
     * failure reports the cached state instead.
     */
    @JvmStatic
    fun fetchTicketRepliesAsync(context: Context?, callback: RepliesCallback? = null) {
        // Reported synchronously with an empty list and a count of 0, without reading the cache.
        if (context == null) {
            if (callback != null) {
                callback.onResult(false, emptyList<SupportTicketReply>(), 0)
            }
            return
        }

        val appCtx = context.applicationContext
        executor.execute(Runnable {
            var conn: HttpURLConnection? = null
            try {
                val deviceId = DiagnosticLogManager.getAnonymousDeviceId(appCtx)
                val engagementId = SessionManager.getSavedEngagementId(appCtx)
                val token = SessionManager.getSavedToken(appCtx)
                
                // engagement_id is added only when present and is URL-encoded.
                val endpoint = ServerConfig.getServerUrl(appCtx) + "/api/security/sentinel/support-replies?device_id=" + deviceId
                val urlStr = StringBuilder(endpoint)
                if (engagementId.isNotBlank()) {
                    urlStr.append("&engagement_id=").append(URLEncoder.encode(engagementId, "UTF-8"))
                }
                
                val url = URL(urlStr.toString())
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.setRequestProperty("User-Agent", "AiaSentinelArmor/" + UpdateManager.CURRENT_VERSION_NAME)
                if (token.isNotBlank()) {
                    // The Authorization header is sent only when a token is saved.
                    conn.setRequestProperty("Authorization", "Bearer " + token)
                }
                // Shorter timeouts than the submit: 8 s to connect and 10 s per read.
                conn.connectTimeout = 8000
                conn.readTimeout = 10000

                val code = conn.responseCode
                // On a non-2xx code the stored counter and the cache stay untouched.
                // return@Runnable still runs the finally block, so the connection is disconnected.
                if (code !in 200..299) {
                    if (callback != null) {
                        val cached = getLocalCachedTickets(appCtx)
                        callback.onResult(false, cached, getUnreadRepliesCount(appCtx))
                    }
                    return@Runnable
                }

                val respBody = StringBuilder()
                conn.inputStream.bufferedReader(StandardCharsets.UTF_8).use { reader ->
                    var line: String?
                    while ((reader.readLine().also { line = it }) != null) {
                        respBody.append(line)
                    }
                }

                // A non-JSON body throws here and reaches the catch block, which gives the same
                // cached fallback as a non-2xx code.
                val resultObj = JSONObject(respBody.toString())
                val unreadCount = resultObj.optInt("unread_count", 0)
                // A missing replies array is treated as empty. The merge then returns only the
                // cached local-only tickets.
                val repliesArray = resultObj.optJSONArray("replies") ?: JSONArray()

                val repliesList = ArrayList<SupportTicketReply>()
                for (i in 0 until repliesArray.length()) {
                    val r = repliesArray.getJSONObject(i)
                    // Same cleanup rules as deserializeTicketsFromJson, except that is_read
                    // defaults to false here. A server reply without the flag counts as unread,
                    // while a cached entry without it counts as read.
                    val resNote = if (r.isNull("resolution_note")) {
                        ""
                    } else {
                        r.optString("resolution_note", "").trim()
                    }
                    
                    val parsedReply = SupportTicketReply(
                        ticketId = r.optString("ticket_id"),
                        subject = r.optString("subject"),
                        createdAt = r.optString("created_at"),
                        replyText = if (r.isNull("reply_text")) "" else r.optString("reply_text", "").trim().let { if (it == "null") "" else it },
                        repliedAt = r.optString("replied_at"),
                        repliedBy = if (r.isNull("replied_by")) "Support" else r.optString("replied_by", "Support").trim().let { if (it.isEmpty() || it == "null") "Support" else it },
                        isRead = r.optBoolean("is_read", false),
                        status = r.optString("status", "open"),
                        resolutionNote = resNote.takeIf { it.isNotEmpty() && it != "null" && it != "None" }
                    )
                    repliesList.add(parsedReply)
                }

                // The old value is read before it is overwritten so that an increase can be
                // detected below.
                val prevUnread = getUnreadRepliesCount(appCtx)
                // The server's count replaces the stored one even when it is lower, for example
                // after reads made on another device.
                setUnreadRepliesCount(appCtx, unreadCount)

                // Merge with local cache so locally created tickets stay visible
                val merged = mergeServerRepliesWithLocalCache(appCtx, repliesList)

                // Send local alert if new replies landed
                if (unreadCount > 0 && unreadCount > prevUnread) {
                    // Server entries come first in merged, so this is the first unread server
                    // reply. If nothing is unread it is null, and the notification uses generic
                    // text.
                    val latestUnread = merged.firstOrNull { !it.isRead }
                    showReplyNotification(appCtx, unreadCount, latestUnread)
                }

                if (callback != null) {
                    callback.onResult(true, merged, unreadCount)
                }

            } catch (e: Exception) {
                if (callback != null) {
                    val cached = getLocalCachedTickets(appCtx)
                    callback.onResult(false, cached, getUnreadRepliesCount(appCtx))
                }
            } finally {
                conn?.disconnect()
            }
        })
    }

    /**
     * Fire-and-forget with no callback. A null context or a blank ticket id does nothing.
     */
    @JvmStatic
    fun markRepliesReadAsync(context: Context?, ticketId: String?) {
        if (context == null || ticketId.isNullOrBlank()) return

        val appCtx = context.applicationContext
        executor.execute(Runnable {
            var conn: HttpURLConnection? = null
            try {
                val deviceId = DiagnosticLogManager.getAnonymousDeviceId(appCtx)
                val engagementId = SessionManager.getSavedEngagementId(appCtx)
                val token = SessionManager.getSavedToken(appCtx)
                
                val endpoint = ServerConfig.getServerUrl(appCtx) + "/api/security/sentinel/support-replies/read"
                val url = URL(endpoint)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.setRequestProperty("User-Agent", "AiaSentinelArmor/" + UpdateManager.CURRENT_VERSION_NAME)
                if (token.isNotBlank()) {
                    conn.setRequestProperty("Authorization", "Bearer " + token)
                }
                conn.connectTimeout = 6000
                conn.readTimeout = 6000
                conn.doOutput = true

                // engagement_id is included only when one is saved. The token goes in the header
                // above, not in the body.
                val payload = JSONObject()
                payload.put("ticket_id", ticketId)
                payload.put("device_id", deviceId)
                if (engagementId.isNotBlank()) {
                    payload.put("engagement_id", engagementId)
                }

                val postBytes = payload.toString().toByteArray(StandardCharsets.UTF_8)
                conn.setFixedLengthStreamingMode(postBytes.size)

                // Closing the stream flushes the fixed-length body.
                conn.outputStream.use { out ->
                    out.write(postBytes)
                }

                val code = conn.responseCode
                // Local state changes only on a 2xx. Failures leave the counter and the cache as
                // they were.
                if (code in 200..299) {
                    // Decrement unread count locally
                    val current = getUnreadRepliesCount(appCtx)
                    // Each acknowledgement lowers the counter by exactly one, however many replies
                    // the ticket has, clamped at zero: 2 becomes 1, and 0 stays 0. The next
                    // successful fetch replaces it with the server's count.
                    setUnreadRepliesCount(appCtx, (current - 1).coerceAtLeast(0))
                    
                    // Mark the ticket as read in the local cache
                    val cached = getLocalCachedTickets(appCtx)
                    // Only entries with the same id change, and copy keeps all their other fields.
                    // If the id isn't cached, the same list is written back unchanged.
                    val updated = cached.map { 
                        if (it.ticketId == ticketId) it.copy(isRead = true) else it
                    }
                    saveLocalCachedTickets(appCtx, updated)
                }
            } catch (e: Exception) {
                // Silently ignore read acknowledgment failures
            } finally {
                conn?.disconnect()
            }
        })
    }

    /**
     * Posts or replaces the single support-reply notification that opens MainActivity. All
     * failures, including a missing NotificationManager, are swallowed.
     */
    private fun showReplyNotification(context: Context, unreadCount: Int, latestReply: SupportTicketReply?) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            if (nm == null) return

            // NotificationChannel needs API 26 or higher. Creating a channel whose id already
            // exists doesn't reset the importance the user has chosen for it.
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Support Antworten",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = "Benachrichtigungen über Antworten des AIA Support-Teams"
            nm.createNotificationChannel(channel)

            val intent = Intent(context, MainActivity::class.java)
            // NEW_TASK is needed because the activity is started from an application context.
            // CLEAR_TOP reuses an existing MainActivity instance in that task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent.
            // FLAG_IMMUTABLE is required from API 31 on.
            val pending = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The count appears in the title only when more than one reply is unread.
            val titleText = if (unreadCount > 1) "$unreadCount Antworten vom Support" else "Antwort vom Support"
            val replyTxt = latestReply?.replyText
            // The collapsed text is cut to 100 characters, and the big-text style shows the full
            // reply. The generic sentence is used only when latestReply is null. An empty
            // replyText gives empty text.
            val descText = replyTxt?.take(100) ?: "Das Support-Team hat auf Ihr Ticket geantwortet."

            val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("💬 $titleText")
                .setContentText(descText)
                .setStyle(NotificationCompat.BigTextStyle().bigText(latestReply?.replyText ?: descText))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()

            // A fixed id means each new alert replaces the previous one instead of stacking.
            nm.notify(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            // ignore
        }
    }
}
