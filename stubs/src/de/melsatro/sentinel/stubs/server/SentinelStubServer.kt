// Stand-in (server side): a small local replacement for the app's own server (ServerConfig's
// server_url). It answers every HTTP call the app makes, from in-memory state seeded from a data
// folder (stubs/data), on 127.0.0.1 only. Built with the JDK's com.sun.net.httpserver.
// Start: mvn -B -o -q test-compile exec:java -Dexec.mainClass=de.melsatro.sentinel.stubs.server.SentinelStubServerKt -Dexec.classpathScope=test [-Dstub.port=8765 -Dstub.data=stubs/data]
package de.melsatro.sentinel.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** One request as the desks see it. */
class StubRequest(val method: String, val path: String, val query: Map<String, String>, private val headers: Map<String, String>, val body: String) {
    fun header(name: String): String? = headers[name.lowercase()]
    val bearer: String? get() = header("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
    val json: Map<String, Any?> by lazy { if (body.isBlank()) emptyMap() else StubJson.parseObject(body) }
}

/** One answer: status, body bytes, content type, extra headers. */
class StubResponse(val code: Int, val body: ByteArray = ByteArray(0), val contentType: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap())

fun jsonReply(code: Int, body: Map<String, Any?>, headers: Map<String, String> = emptyMap()) =
    StubResponse(code, StubJson.write(body).toByteArray(Charsets.UTF_8), headers = headers)

fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

class SentinelStubServer(val dataDir: File, port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool()

    val accounts = StubAccounts(dataDir)
    val content = StubContent(dataDir)
    val inbox = StubInbox(dataDir, accounts)

    /** Port actually bound (useful with port 0). */
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    private val routes: List<Pair<Regex, (StubRequest, MatchResult) -> StubResponse>> = listOf(
        route("GET /api/security/portal/permissions") { r, _ -> accounts.permissions(r) },
        route("POST /api/v1/sentinel/devices/revoke") { r, _ -> accounts.revoke(r) },
        route("GET /api/security/guest/status") { _, _ -> accounts.guestStatus() },
        route("POST /api/security/guest/token") { r, _ -> accounts.guestToken(r) },
        route("GET /api/v1/sentinel/system/blocklist/unified") { r, _ -> content.blocklist(r) },
        route("GET /api/v1/sentinel/system/mini-cortex-snapshot") { r, _ -> content.miniCortex(r) },
        route("GET /api/v1/sentinel/system/oui-lookup") { r, _ -> content.ouiLookup(r) },
        route("GET /api/v1/sentinel/system/updates/check") { r, _ -> content.updateCheck(r) },
        route("GET " + StubContent.DOWNLOAD_PATH) { _, _ -> content.updateDownload() },
        route("POST /api/v1/sentinel/telemetry") { r, _ -> content.telemetry(r) },
        route("POST /api/v1/sentinel/telemetry/apps") { r, _ -> content.appTelemetry(r) },
        route("GET /api/v1/sentinel/apps/reputation") { r, _ -> content.reputations(r) },
        route("POST /api/v1/sentinel/diagnostics") { r, _ -> inbox.diagnostics(r) },
        route("POST /api/v1/sentinel/support/tickets") { r, _ -> inbox.submitTicket(r) },
        route("GET /api/security/sentinel/support-replies") { r, _ -> inbox.replies(r) },
        route("POST /api/security/sentinel/support-replies/read") { r, _ -> inbox.markRead(r) },
        route("POST /api/v1/sentinel/family/vault/sync") { r, _ -> inbox.vaultSync(r) },
        route("GET /api/v1/sentinel/family/vault/([^/]+)") { r, m -> inbox.vaultGet(r, m.groupValues[1]) },
        route("POST /api/v1/sentinel/family/duress") { r, _ -> inbox.duress(r) },
        route("POST /api/security/family-guard/([^/]+)/devices/sync") { r, m -> inbox.scanDevices(r, URLDecoder.decode(m.groupValues[1], "UTF-8")) },
        route("POST /api/security/sentinel/telemetry") { r, _ -> inbox.offlineReport(r) },
    )

    private fun route(spec: String, h: (StubRequest, MatchResult) -> StubResponse) = Regex(spec.replace(".", "\\.")) to h

    fun start(): SentinelStubServer {
        server.createContext("/") { ex -> handle(ex) }
        server.executor = pool
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val req = StubRequest(
                ex.requestMethod,
                ex.requestURI.rawPath,
                parseQuery(ex.requestURI.rawQuery),
                ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to (v.firstOrNull() ?: "") },
                ex.requestBody.readBytes().toString(Charsets.UTF_8)
            )
            val line = "${req.method} ${req.path}"
            val hit = routes.firstNotNullOfOrNull { (re, h) -> re.matchEntire(line)?.let { h to it } }
            hit?.let { (h, m) -> h(req, m) } ?: jsonReply(404, mapOf("status" to "error", "message" to "Unbekannter Pfad: $line"))
        } catch (e: IllegalArgumentException) {
            jsonReply(400, mapOf("status" to "error", "message" to (e.message ?: "Ungültige Anfrage")))
        } catch (e: Exception) {
            jsonReply(500, mapOf("status" to "error", "message" to e.toString()))
        }
        println("[stub-server] ${ex.requestMethod} ${ex.requestURI.rawPath} -> ${reply.code}")
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        if (reply.code == 304 || reply.body.isEmpty()) {
            ex.sendResponseHeaders(reply.code, -1)
        } else {
            ex.responseHeaders.add("Content-Type", reply.contentType)
            ex.sendResponseHeaders(reply.code, reply.body.size.toLong())
            ex.responseBody.use { it.write(reply.body) }
        }
        ex.close()
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw?.split('&')?.filter { it.isNotEmpty() }?.associate {
            val i = it.indexOf('=')
            if (i < 0) URLDecoder.decode(it, "UTF-8") to "" else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
        } ?: emptyMap()
}

/**
 * args or system properties (exec:java runs in Maven's JVM; -Dexec.args would also reach the build's
 * aapt step): port (stub.port, default 8765), data folder (stub.data, default stubs/data).
 * Runs until the process is stopped.
 */
fun main(args: Array<String>) {
    val port = (args.getOrNull(0) ?: System.getProperty("stub.port"))?.toIntOrNull() ?: 8765
    val data = File(args.getOrNull(1) ?: System.getProperty("stub.data") ?: "stubs/data")
    val server = SentinelStubServer(data, port).start()
    println("[stub-server] listening on ${server.baseUrl} (data: ${data.absolutePath}); set sentinel_prefs/server_url to it")
    Thread.currentThread().join()
}
