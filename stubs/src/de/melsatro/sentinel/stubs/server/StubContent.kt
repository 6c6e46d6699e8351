// Stand-in (server side): the content desk of the server stand-in: the unified blocklist (built from
// data/blocklist/<category>.txt with ETag), the mini-cortex snapshot (data/mini_cortex.json, hashed),
// the OUI vendor table (data/oui.txt), the update release (data/update/release.json and the file it
// names), telemetry intake (stored in memory; answers adaptive domains from data/adaptive_domains.txt
// and the cortex level/XP it computes) and app intelligence (reputations from
// data/app_reputations.json joined with the swarm statistics of the app lists devices send).
package de.melsatro.sentinel.stubs.server

import java.io.File
import java.util.Locale

class StubContent(private val dataDir: File) {

    companion object {
        const val DOWNLOAD_PATH = "/api/v1/sentinel/system/updates/download"
    }

    /** Telemetry bodies as received, oldest first. */
    val telemetryLog = ArrayList<Map<String, Any?>>()

    /** Server-side cortex XP total per telemetry device id. */
    private val totalXp = HashMap<String, Int>()

    /** Latest app list per device: device id -> (package -> app entry). */
    private val appLists = HashMap<String, Map<String, Map<String, Any?>>>()

    private fun lines(name: String): List<String> =
        File(dataDir, name).takeIf { it.exists() }?.readLines()?.map { it.trim() }?.filter { it.isNotEmpty() && !it.startsWith("#") } ?: emptyList()

    private fun etagMatches(r: StubRequest, tag: String) =
        r.header("If-None-Match")?.split(',')?.any { it.trim().removePrefix("W/").trim('"') == tag } == true

    fun blocklist(r: StubRequest): StubResponse {
        val files = File(dataDir, "blocklist").listFiles { f -> f.name.endsWith(".txt") }?.sortedBy { it.name } ?: emptyList()
        val text = buildString {
            append("# Sentinel unified blocklist (server stand-in)\n")
            for (f in files) {
                append("# category: ").append(f.name.removeSuffix(".txt")).append('\n')
                for (d in f.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) append("0.0.0.0 ").append(d).append('\n')
            }
        }.toByteArray(Charsets.UTF_8)
        val tag = sha256Hex(text).take(32)
        if (etagMatches(r, tag)) return StubResponse(304, headers = mapOf("ETag" to "\"$tag\""))
        return StubResponse(200, text, "text/plain; charset=utf-8", mapOf("ETag" to "\"$tag\""))
    }

    /** The snapshot with its hash (over the file's content). */
    private fun cortex(): Map<String, Any?> {
        val raw = File(dataDir, "mini_cortex.json").readText()
        return StubJson.parseObject(raw).filterKeys { !it.startsWith("_") } + mapOf("hash" to sha256Hex(raw.toByteArray(Charsets.UTF_8)).take(16))
    }

    fun miniCortex(r: StubRequest): StubResponse {
        val snap = cortex()
        val hash = snap.str("hash")!!
        if (etagMatches(r, hash)) return StubResponse(304, headers = mapOf("ETag" to "\"$hash\""))
        return jsonReply(200, snap, mapOf("ETag" to "\"$hash\""))
    }

    fun ouiLookup(r: StubRequest): StubResponse {
        val prefix = r.query["mac"].orEmpty().filter { it.isLetterOrDigit() }.uppercase(Locale.ROOT).take(6)
        if (prefix.length < 6) return jsonReply(400, mapOf("found" to false, "message" to "mac fehlt"))
        val company = lines("oui.txt").firstNotNullOfOrNull { l ->
            val p = l.substringBefore(' ').filter { it.isLetterOrDigit() }.uppercase(Locale.ROOT)
            if (p == prefix) l.substringAfter(' ').trim() else null
        }
        return jsonReply(200, if (company != null) mapOf("found" to true, "company" to company) else mapOf("found" to false))
    }

    private fun release(): Map<String, Any?> = StubJson.parseObject(File(dataDir, "update/release.json").readText())

    fun updateCheck(r: StubRequest): StubResponse {
        val rel = release()
        val file = File(dataDir, "update/" + rel.str("file"))
        val clientCode = r.query["client_version_code"]?.toIntOrNull() ?: 0
        val code = rel.int("version_code", 0)
        return jsonReply(200, mapOf(
            "update_available" to (code > clientCode),
            "version_code" to code,
            "version_name" to rel.str("version_name"),
            "release_notes" to rel.str("release_notes"),
            "download_url" to DOWNLOAD_PATH,
            "apk_sha256" to sha256Hex(file.readBytes())
        ))
    }

    fun updateDownload(): StubResponse {
        val file = File(dataDir, "update/" + release().str("file"))
        return StubResponse(200, file.readBytes(), "application/vnd.android.package-archive")
    }

    private fun levelOf(total: Int): Pair<Int, Int> {
        // Same curve as the app's CortexGamificationStore: level n needs 100 + 60(n-1) + 15(n-1)^2 XP.
        var level = 1
        var rest = total
        while (true) {
            val n = level - 1
            val need = 100 + n * 60 + 15 * n * n
            if (rest < need) return level to rest
            rest -= need
            level++
        }
    }

    @Synchronized
    fun telemetry(r: StubRequest): StubResponse {
        val body = r.json
        val deviceId = body.str("device_id") ?: return jsonReply(400, mapOf("status" to "error", "message" to "device_id fehlt"))
        val payload = body.obj("payload") ?: emptyMap()
        telemetryLog.add(body)
        val total = maxOf(totalXp[deviceId] ?: 0, payload.int("cortex_total_xp", 0))
        totalXp[deviceId] = total
        val (level, xp) = levelOf(total)
        val reply = linkedMapOf<String, Any?>(
            "status" to "ok",
            "batch_id" to "TEL-%05d".format(telemetryLog.size),
            "adaptive_blocked_domains" to lines("adaptive_domains.txt"),
            "cortex_level" to level,
            "cortex_xp" to xp,
            "cortex_total_xp" to total
        )
        // A device that reports another cortex hash gets the current snapshot along.
        val snap = cortex()
        if (payload.str("cortex_hash") != snap.str("hash")) reply["mini_cortex"] = snap
        return jsonReply(200, reply)
    }

    @Synchronized
    fun appTelemetry(r: StubRequest): StubResponse {
        val body = r.json
        val deviceId = body.str("device_id") ?: return jsonReply(400, mapOf("status" to "error", "message" to "device_id fehlt"))
        val apps = body.list("apps").mapNotNull { @Suppress("UNCHECKED_CAST") (it as? Map<String, Any?>) }
            .filter { it.str("package_name") != null }.associateBy { it.str("package_name")!! }
        appLists[deviceId] = apps
        return jsonReply(200, mapOf("status" to "ok", "received_apps" to apps.size))
    }

    /** Seed reputations joined with what devices chose: most_popular_mode and its share in percent. */
    @Synchronized
    fun reputations(r: StubRequest): StubResponse {
        val seed = StubJson.parseObject(File(dataDir, "app_reputations.json").readText())
        val out = LinkedHashMap<String, Any?>()
        val packages = LinkedHashSet(seed.keys.filterNot { it.startsWith("_") }).apply { appLists.values.forEach { addAll(it.keys) } }
        for (pkg in packages) {
            val entry = LinkedHashMap(seed.obj(pkg) ?: emptyMap())
            val modes = appLists.values.mapNotNull { it[pkg]?.str("mode")?.uppercase(Locale.ROOT) }
            if (modes.isNotEmpty()) {
                val (top, count) = modes.groupingBy { it }.eachCount().maxBy { it.value }
                entry["most_popular_mode"] = top
                entry["acceptance_rate"] = count * 100.0 / modes.size
                entry["reporting_devices"] = modes.size
            }
            out[pkg] = entry
        }
        val body = mapOf("status" to "ok", "reputations" to out)
        val tag = sha256Hex(StubJson.write(out).toByteArray(Charsets.UTF_8)).take(32)
        if (etagMatches(r, tag)) return StubResponse(304, headers = mapOf("ETag" to "\"$tag\""))
        return jsonReply(200, body, mapOf("ETag" to "\"$tag\""))
    }
}
