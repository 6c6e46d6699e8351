// Stand-in (server side): the sign-in desk of the server stand-in. A plain stand-in, not a licence
// check: it knows the access tokens of data/accounts.json (re-read on every call, so edits apply at
// once), counts the devices using each token against max_devices, revokes devices, reports
// REVOKED/EXPIRED engagements, and issues guest tokens while the file's guest switch is on.
package de.melsatro.sentinel.stubs.server

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class StubAccounts(private val dataDir: File) {

    /** Devices that use a token: token -> (device id -> device entry), oldest first. */
    private val devices = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()

    /** Guest tokens issued by this run: token -> requesting device id. */
    private val guestTokens = LinkedHashMap<String, String>()

    private fun file(): Map<String, Any?> = StubJson.parseObject(File(dataDir, "accounts.json").readText())

    /** The account of a token: one of the file's accounts, or a guest account built from the guest template. */
    @Synchronized
    fun account(token: String?): Map<String, Any?>? {
        if (token == null) return null
        val f = file()
        f.list("accounts").map { @Suppress("UNCHECKED_CAST") (it as Map<String, Any?>) }.firstOrNull { it.str("token") == token }?.let { return it }
        if (token !in guestTokens) return null
        val guest = f.obj("guest") ?: return null
        return guest + mapOf(
            "token" to token,
            "engagement" to (guest.obj("engagement") ?: emptyMap()) + mapOf("id" to "GUEST-" + token.takeLast(8).uppercase(Locale.ROOT))
        )
    }

    /** Known engagement ids and tokens (the offline scan upload is addressed by either). */
    @Synchronized
    fun isKnownEngagementOrToken(id: String): Boolean =
        account(id) != null || file().list("accounts").any { (it as? Map<*, *>)?.let { a -> (a["engagement"] as? Map<*, *>)?.get("id") } == id }

    @Synchronized
    fun permissions(r: StubRequest): StubResponse {
        val token = r.bearer
        val acc = account(token) ?: return jsonReply(401, mapOf("status" to "error", "message" to "Ungültiger Zugangs-Token."))
        val engagement = acc.obj("engagement") ?: emptyMap()
        val status = engagement.str("status") ?: "ACTIVE"
        if (status.equals("REVOKED", true) || status.equals("EXPIRED", true)) {
            val msg = if (status.equals("EXPIRED", true)) "Zugang abgelaufen." else "Zugang widerrufen."
            return jsonReply(403, mapOf("status" to "error", "error_code" to "ENGAGEMENT_${status.uppercase(Locale.ROOT)}", "message" to msg, "engagement" to engagement))
        }
        val deviceId = r.header("X-Device-Id") ?: r.query["device_id"]
            ?: return jsonReply(400, mapOf("status" to "error", "message" to "Geräte-ID fehlt."))
        val maxDevices = engagement.int("max_devices", 1)
        val used = devices.getOrPut(token!!) { LinkedHashMap() }
        if (deviceId !in used && used.size >= maxDevices) {
            return jsonReply(403, mapOf(
                "status" to "error",
                "error_code" to "DEVICE_LIMIT_EXCEEDED",
                "message" to "Geräte-Limit für diesen Token erreicht ($maxDevices).",
                "max_devices" to maxDevices,
                "active_devices" to used.values.toList()
            ))
        }
        used[deviceId] = mapOf(
            "device_id" to deviceId,
            "device_name" to (r.header("X-Device-Name") ?: r.query["device_name"] ?: deviceId),
            "platform" to (r.header("X-Device-Platform") ?: r.query["platform"] ?: "android"),
            "last_seen" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())
        )
        return jsonReply(200, mapOf(
            "status" to "ok",
            "client_name" to acc.str("client_name"),
            "user_role" to acc.str("user_role"),
            "permissions" to (acc.obj("permissions") ?: emptyMap<String, Any?>()),
            "engagement" to engagement + mapOf(
                "status" to status,
                "max_devices" to maxDevices,
                "client_name" to acc.str("client_name"),
                "user_role" to acc.str("user_role"),
                "active_devices" to used.values.toList()
            )
        ))
    }

    @Synchronized
    fun revoke(r: StubRequest): StubResponse {
        val token = r.bearer
        account(token) ?: return jsonReply(401, mapOf("status" to "error", "message" to "Ungültiger Zugangs-Token."))
        val target = r.json.str("target_device_id")?.trim().orEmpty()
        val used = devices[token!!]
        if (target.isEmpty() || used?.remove(target) == null) {
            return jsonReply(404, mapOf("status" to "error", "message" to "Gerät nicht gefunden."))
        }
        return jsonReply(200, mapOf("status" to "ok", "message" to "Gerät $target getrennt."))
    }

    @Synchronized
    fun guestStatus(): StubResponse = jsonReply(200, mapOf("guest_access_enabled" to file().bool("guest_access_enabled")))

    @Synchronized
    fun guestToken(r: StubRequest): StubResponse {
        val f = file()
        val guest = f.obj("guest")
        if (!f.bool("guest_access_enabled") || guest == null) {
            return jsonReply(403, mapOf("status" to "error", "message" to "Gastzugang ist deaktiviert."))
        }
        val deviceId = r.json.str("device_id") ?: "unknown"
        // The same device gets its earlier guest token back.
        val token = guestTokens.entries.firstOrNull { it.value == deviceId }?.key
            ?: ("guest-" + UUID.randomUUID().toString().replace("-", "")).also { guestTokens[it] = deviceId }
        val acc = account(token)!!
        return jsonReply(200, mapOf(
            "status" to "ok",
            "token" to token,
            "client_name" to acc.str("client_name"),
            "user_role" to acc.str("user_role"),
            "permissions" to (acc.obj("permissions") ?: emptyMap<String, Any?>()),
            "engagement_id" to acc.obj("engagement")?.str("id")
        ))
    }
}
