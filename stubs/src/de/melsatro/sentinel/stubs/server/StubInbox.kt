// Stand-in (server side): the inbox desk of the server stand-in: diagnostics uploads, support tickets
// (stored in memory; replies are read from data/support_replies.json on every call, so a tester adds a
// reply by writing it there), the VoiceSafe family vault relay and duress alarms, and the offline
// scan-report uploads. Everything received is kept in memory and logged to stdout.
package de.melsatro.sentinel.stubs.server

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StubInbox(private val dataDir: File, private val accounts: StubAccounts) {

    val diagnosticsLog = ArrayList<Map<String, Any?>>()
    /** Tickets by id, in arrival order. */
    val tickets = LinkedHashMap<String, Map<String, Any?>>()
    private val readTickets = HashSet<String>()
    /** Family vaults by upper-case family code. */
    val vaults = HashMap<String, Map<String, Any?>>()
    val duressAlarms = ArrayList<Map<String, Any?>>()
    /** Scanned devices per engagement id or token, keyed by ip (or mac). */
    val scanDevices = HashMap<String, LinkedHashMap<String, Any?>>()
    val offlineReports = ArrayList<Map<String, Any?>>()

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())

    @Synchronized
    fun diagnostics(r: StubRequest): StubResponse {
        val body = r.json
        if (body.str("device_id") == null) return jsonReply(400, mapOf("status" to "error", "message" to "device_id fehlt"))
        diagnosticsLog.add(body)
        val n = body.list("logs").size
        return jsonReply(200, mapOf("status" to "ok", "message" to "Diagnose empfangen ($n Einträge).", "batch_id" to "DIAG-%05d".format(diagnosticsLog.size)))
    }

    @Synchronized
    fun submitTicket(r: StubRequest): StubResponse {
        val body = r.json
        if (body.str("device_id") == null || body.str("message").isNullOrBlank()) {
            return jsonReply(400, mapOf("status" to "error", "message" to "Gerät und Nachricht sind erforderlich."))
        }
        val id = "SUP-%06d".format(tickets.size + 1)
        tickets[id] = body + mapOf("ticket_id" to id, "created_at" to now())
        println("[stub-server] support ticket $id from ${body.str("device_id")}: ${body.str("subject")}")
        return jsonReply(200, mapOf("status" to "ok", "ticket_id" to id, "batch_id" to "TICKET-$id", "message" to "Ticket $id eingegangen."))
    }

    /** Replies written by a tester into data/support_replies.json: {"replies": [{"ticket_id", "reply_text", ...}]}. */
    private fun storedReplies(): List<Map<String, Any?>> {
        val f = File(dataDir, "support_replies.json")
        if (!f.exists()) return emptyList()
        return StubJson.parseObject(f.readText()).list("replies").mapNotNull { @Suppress("UNCHECKED_CAST") (it as? Map<String, Any?>) }
    }

    /** A reply belongs to the asking device when its ticket came from that device or engagement (or the reply names them). */
    private fun belongs(reply: Map<String, Any?>, deviceId: String?, engagementId: String?): Boolean {
        val owner = tickets[reply.str("ticket_id")] ?: reply
        return (deviceId != null && owner.str("device_id") == deviceId) ||
            (!engagementId.isNullOrEmpty() && owner.str("engagement_id") == engagementId)
    }

    @Synchronized
    fun replies(r: StubRequest): StubResponse {
        val deviceId = r.query["device_id"] ?: return jsonReply(400, mapOf("status" to "error", "message" to "device_id fehlt"))
        val mine = storedReplies().filter { belongs(it, deviceId, r.query["engagement_id"]) }.map { rep ->
            val id = rep.str("ticket_id")
            val ticket = tickets[id]
            linkedMapOf<String, Any?>(
                "ticket_id" to id,
                "subject" to (ticket?.str("subject") ?: rep.str("subject") ?: "Support-Anfrage"),
                "created_at" to (ticket?.str("created_at") ?: rep.str("created_at") ?: ""),
                "reply_text" to rep.str("reply_text").orEmpty(),
                "replied_at" to (rep.str("replied_at") ?: ""),
                "replied_by" to (rep.str("replied_by") ?: "Support"),
                "is_read" to (id in readTickets),
                "status" to (rep.str("status") ?: "answered")
            ).apply { rep.str("resolution_note")?.let { put("resolution_note", it) } }
        }
        return jsonReply(200, mapOf("status" to "ok", "unread_count" to mine.count { it["is_read"] != true }, "replies" to mine))
    }

    @Synchronized
    fun markRead(r: StubRequest): StubResponse {
        val body = r.json
        val id = body.str("ticket_id")
        val reply = storedReplies().firstOrNull { it.str("ticket_id") == id }
        if (id == null || reply == null || !belongs(reply, body.str("device_id"), body.str("engagement_id"))) {
            return jsonReply(404, mapOf("status" to "error", "message" to "Ticket nicht gefunden."))
        }
        readTickets.add(id)
        return jsonReply(200, mapOf("status" to "ok"))
    }

    @Synchronized
    fun vaultSync(r: StubRequest): StubResponse {
        val body = r.json
        val code = body.str("family_code")?.trim()?.uppercase(Locale.ROOT)
        if (code.isNullOrEmpty() || body.str("encrypted_payload").isNullOrEmpty()) {
            return jsonReply(400, mapOf("status" to "error", "message" to "family_code und encrypted_payload sind erforderlich."))
        }
        vaults[code] = body + mapOf("updated_at" to now())
        return jsonReply(200, mapOf("status" to "ok", "version" to body["version"]))
    }

    @Synchronized
    fun vaultGet(r: StubRequest, rawCode: String): StubResponse {
        val vault = vaults[rawCode.trim().uppercase(Locale.ROOT)]
            ?: return jsonReply(404, mapOf("status" to "error", "message" to "Familien-Code unbekannt."))
        println("[stub-server] vault ${rawCode} fetched by ${r.query["member_name"]} (${r.query["device_id"]})")
        return jsonReply(200, mapOf("status" to "ok", "encrypted_payload" to vault.str("encrypted_payload"), "version" to vault["version"]))
    }

    @Synchronized
    fun duress(r: StubRequest): StubResponse {
        val body = r.json
        duressAlarms.add(body + mapOf("received_at" to now()))
        println("[stub-server] DURESS alarm family=${body.str("family_code")} member=${body.str("member_name")} device=${body.str("device_id")}")
        return jsonReply(200, mapOf("status" to "ok"))
    }

    @Synchronized
    fun scanDevices(r: StubRequest, engagementOrToken: String): StubResponse {
        if (!accounts.isKnownEngagementOrToken(engagementOrToken)) {
            return jsonReply(404, mapOf("status" to "error", "message" to "Unbekannte Zuordnung."))
        }
        val body = r.json
        val store = scanDevices.getOrPut(engagementOrToken) { LinkedHashMap() }
        if (body.bool("replace_all")) store.clear()
        for (d in body.list("devices")) {
            val m = d as? Map<*, *> ?: continue
            val key = (m["ip"] ?: m["mac"] ?: continue).toString()
            store[key] = m
        }
        return jsonReply(200, mapOf("status" to "ok", "stored_devices" to store.size))
    }

    @Synchronized
    fun offlineReport(r: StubRequest): StubResponse {
        val body = r.json
        if (body.obj("payload") == null) return jsonReply(400, mapOf("status" to "error", "message" to "payload fehlt"))
        offlineReports.add(body)
        return jsonReply(200, mapOf("status" to "ok", "batch_id" to "OFFLINE-%05d".format(offlineReports.size)))
    }
}
