/*
 * Keeps one process-wide snapshot of a weighted 3D graph of categorized nodes and edges, stored in
 * SharedPreferences and refreshed from the server. A snapshot's JSON arrives either from
 * preferences at construction or from a throttled background GET in fetchConditionalOnResume. Both
 * paths parse nodes first, which yields an id-to-position map, and then parse edges, whose
 * endpoints are resolved through that map. saveSnapshotJson replaces the volatile cached snapshot,
 * stores the raw JSON, hash and fetch time, and pushes the snapshot to registered listeners. The
 * same preferences file also holds an animation flag that is mirrored into Compose state.
 */
package de.melsatro.sentinel.sync

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Constructed only through getInstance, so the process shares one instance, and that instance
 * keeps the application context rather than the caller's context.
 */
class MiniCortexStore private constructor(context: Context) {
    private val appContext: Context = context.applicationContext
    private val prefs: SharedPreferences
    private val executor: ExecutorService
    /**
     * Guarded by this instance's monitor; notifyListeners reads it only through a copy.
     */
    private val listeners = mutableListOf<SnapshotListener>()
    
    // Reactive Compose state for the animation setting
    private val _animationEnabledState = mutableStateOf(isAnimationEnabled(appContext))
    /**
     * Read-only view that Compose can observe; it changes only through setAnimationEnabled on this
     * instance, not when the preference is written directly.
     */
    val animationEnabledState: State<Boolean> = _animationEnabledState

    /**
     * Volatile so getSnapshot can read the latest reference without taking the lock that
     * saveSnapshotJson holds while replacing it.
     */
    @Volatile
    private var cachedSnapshot: CortexSnapshot

    fun interface SnapshotListener {
        fun onSnapshotUpdated(snapshot: CortexSnapshot)
    }

    companion object {
        private const val TAG = "MiniCortexStore"
        private const val PREF_NAME = "sentinel_mini_cortex"
        private const val KEY_SNAPSHOT_JSON = "cortex_snapshot_json"
        private const val KEY_SNAPSHOT_HASH = "cortex_snapshot_hash"
        private const val KEY_LAST_FETCH_TS = "cortex_last_fetch_ts"
        private const val KEY_ANIMATION_ENABLED = "cortex_animation_enabled"

        @Volatile
        private var sInstance: MiniCortexStore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): MiniCortexStore? {
            if (sInstance == null && context != null) {
                sInstance = MiniCortexStore(context)
            }
            return sInstance
        }

        @JvmStatic
        fun isAnimationEnabled(context: Context): Boolean {
            val p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            return p.getBoolean(KEY_ANIMATION_ENABLED, true) // True by default
        }

        @JvmStatic
        fun setAnimationEnabled(context: Context, enabled: Boolean) {
            val instance = getInstance(context)
            if (instance != null) {
                instance.setAnimationEnabled(enabled)
            } else {
                val p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                p.edit().putBoolean(KEY_ANIMATION_ENABLED, enabled).apply()
            }
        }
    }

    init {
        prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        executor = Executors.newSingleThreadExecutor()
        // Without a stored or parseable snapshot, the store starts from an empty graph timestamped
        // now in seconds. That fallback hash is never written to preferences, so no If-None-Match
        // is sent until a real snapshot is saved.
        cachedSnapshot = loadFromPrefs() ?: CortexSnapshot(
            "empty",
            System.currentTimeMillis() / 1000,
            emptyList(),
            emptyList()
        )
    }

    fun setAnimationEnabled(enabled: Boolean) {
        _animationEnabledState.value = enabled
        prefs.edit().putBoolean(KEY_ANIMATION_ENABLED, enabled).apply()
    }

    @Synchronized
    fun addListener(listener: SnapshotListener?) {
        // Duplicates are detected by equality. A new listener receives the current snapshot at
        // once, on the caller's thread and while the lock is held.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener)
            // Immediately notify of current snapshot upon subscription
            listener.onSnapshotUpdated(cachedSnapshot)
        }
    }

    @Synchronized
    fun removeListener(listener: SnapshotListener?) {
        listeners.remove(listener)
    }

    fun getSnapshot(): CortexSnapshot {
        return cachedSnapshot
    }

    @Synchronized
    fun saveSnapshotJson(json: JSONObject?) {
        if (json == null) return
        try {
            val hash = json.optString("hash", "")
            // Falls back to the current time in seconds, whereas loadFromPrefs falls back to 0.
            val timestamp = json.optLong("timestamp", System.currentTimeMillis() / 1000)
            val nodesArr = json.optJSONArray("nodes")
            val edgesArr = json.optJSONArray("edges")

            // Nodes must be parsed first because edges that name string ids are resolved through
            // the map built here.
            val parsedNodesPair = parseNodesWithMap(nodesArr)
            val parsedNodes = parsedNodesPair.first
            val idMap = parsedNodesPair.second
            val parsedEdges = parseEdges(edgesArr, idMap)

            val snapshot = CortexSnapshot(hash, timestamp, parsedNodes, parsedEdges)
            // Assigned only after parsing succeeds, so a parse exception above leaves the previous
            // snapshot cached and stored.
            cachedSnapshot = snapshot

            // Persist in prefs
            prefs.edit()
                .putString(KEY_SNAPSHOT_JSON, json.toString())
                .putString(KEY_SNAPSHOT_HASH, hash)
                .putLong(KEY_LAST_FETCH_TS, System.currentTimeMillis())
                .apply()

            // Notify registered listeners
            notifyListeners(snapshot)

            Log.i(TAG, "Successfully updated MiniCortex snapshot: " + parsedNodes.size +
                    " nodes, " + parsedEdges.size + " edges, hash=" + hash)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse/save MiniCortex snapshot: " + e.message)
        }
    }

    // Conditional fetch on app resume (throttled to 1 hour, sends the stored hash as ETag)
    fun fetchConditionalOnResume() {
        // Defaults to 0, so the first resume after the preference is empty always passes the
        // throttle.
        val lastFetch = prefs.getLong(KEY_LAST_FETCH_TS, 0L)
        val now = System.currentTimeMillis()
        // 3600 * 1000 ms is one hour; for example, a resume 59 minutes after the last recorded
        // fetch returns without any request.
        if (now - lastFetch < 3600 * 1000L) { // 1 hour throttle
            return
        }

        // The throttle is checked on the caller's thread and the fetch time is written only after
        // a response, so two quick resumes can both queue a request; the single-thread executor
        // runs them one after another.
        executor.execute {
            try {
                // The request URL is the configured server base plus the MINI_CORTEX path, which
                // already starts with a slash.
                val url = ServerConfig.getServerUrl(appContext) + SentinelApiEndpoints.MINI_CORTEX
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 6000
                conn.readTimeout = 6000

                // Add If-None-Match header if we have a hash
                val currentHash = prefs.getString(KEY_SNAPSHOT_HASH, "") ?: ""
                if (currentHash.isNotEmpty()) {
                    // The hash is wrapped in double quotes to form an entity tag.
                    conn.setRequestProperty("If-None-Match", "\"$currentHash\"")
                }

                // Any status other than 304 or 200, like a thrown network error, leaves the fetch
                // time unchanged, so the next resume tries again.
                val status = conn.responseCode
                if (status == 304) {
                    // Local snapshot is already up to date
                    prefs.edit().putLong(KEY_LAST_FETCH_TS, now).apply()
                    Log.d(TAG, "MiniCortex state 304 Not Modified (in sync with AIA Core).")
                    return@execute
                }

                if (status == 200) {
                    conn.inputStream.use { input ->
                        BufferedReader(InputStreamReader(input, StandardCharsets.UTF_8)).use { reader ->
                            val sb = StringBuilder()
                            var line: String?
                            while ((reader.readLine().also { line = it }) != null) {
                                // Lines are joined without separators, which the JSON parser
                                // accepts because line breaks there are only whitespace between
                                // tokens.
                                sb.append(line)
                            }
                            val jsonObj = JSONObject(sb.toString())
                            // saveSnapshotJson records the fetch time itself, so a 200 resets the
                            // throttle only when the body parses.
                            saveSnapshotJson(jsonObj)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "Conditional MiniCortex fetch skipped/network error: " + e.message)
            }
        }
    }

    private fun notifyListeners(snapshot: CortexSnapshot) {
        val copy: List<SnapshotListener>
        synchronized(this) {
            // Iterating a copy lets a listener add or remove listeners from inside its callback
            // without disturbing this loop.
            copy = ArrayList(listeners)
        }
        for (l in copy) {
            try {
                // A listener that throws is skipped, so the remaining listeners are still
                // notified.
                l.onSnapshotUpdated(snapshot)
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    /**
     * Numbers are clamped to 0..10, so 12 becomes 10 and -3 becomes 0; any other value is
     * lowercased, trimmed and matched by substring, and the first match wins.
     */
    private fun mapCategoryToInt(rawCat: Any?): Int {
        if (rawCat is Number) {
            return rawCat.toInt().coerceIn(0, 10)
        }
        val catStr = rawCat?.toString()?.lowercase(Locale.ROOT)?.trim() ?: ""
        // Order matters here: "research" contains "arch" but reaches 2 before the test for 7, and
        // "research tool" lands in 1 because the tool test comes first. Null, blank or unmatched
        // values fall back to 1.
        return when {
            catStr == "0" || catStr.contains("causal") -> 0
            catStr == "1" || catStr.contains("skill") || catStr.contains("tool") -> 1
            catStr == "2" || catStr.contains("research") -> 2
            catStr == "3" || catStr.contains("mandate") -> 3
            catStr == "4" || catStr.contains("diary") || catStr.contains("reflection") -> 4
            catStr == "5" || catStr.contains("milestone") -> 5
            catStr == "6" || catStr.contains("lesson") -> 6
            catStr == "7" || catStr.contains("arch") || catStr.contains("history") -> 7
            catStr == "8" || catStr.contains("gov") -> 8
            catStr == "9" || catStr.contains("threat") || catStr.contains("cyber") || catStr.contains("sentinel") -> 9
            catStr == "10" || catStr.contains("legal") || catStr.contains("compliance") -> 10
            else -> 1
        }
    }

    /**
     * Returns the nodes in array order, plus a map from each node's id string, and from its array
     * position as a string, to that position.
     */
    private fun parseNodesWithMap(nodesArr: JSONArray?): Pair<List<CortexNode>, Map<String, Int>> {
        val list = mutableListOf<CortexNode>()
        val idMap = mutableMapOf<String, Int>()
        if (nodesArr != null) {
            for (i in 0 until nodesArr.length()) {
                val nodeObj = nodesArr.optJSONObject(i) ?: continue
                // A missing id defaults to the position, so both map writes below store the same
                // key and value.
                val idStr = nodeObj.optString("id", i.toString())
                // A duplicate id overwrites the earlier entry, so edges that name it attach to the
                // later node.
                idMap[idStr] = i
                idMap[i.toString()] = i

                // Short keys take precedence: w over weight and c over category; weight defaults
                // to 1.0.
                val weight = nodeObj.optDouble("w", nodeObj.optDouble("weight", 1.0)).toFloat()
                val catObj = nodeObj.opt("c") ?: nodeObj.opt("category")
                val category = mapCategoryToInt(catObj)
                val shape = nodeObj.optInt("s", 0)

                // Handle absolute 3D X, Y, Z coordinates
                var x = nodeObj.optDouble("x", 0.0).toFloat()
                var y = nodeObj.optDouble("y", 0.0).toFloat()
                var z = nodeObj.optDouble("z", 0.0).toFloat()

                // Scale coordinates of range [-150, 150] or larger to [-1, 1] for rendering
                if (abs(x) > 1.5f || abs(y) > 1.5f || abs(z) > 1.5f) {
                    x = (x / 150.0f).coerceIn(-1.0f, 1.0f)
                    y = (y / 150.0f).coerceIn(-1.0f, 1.0f)
                    z = (z / 150.0f).coerceIn(-1.0f, 1.0f)
                }

                list.add(CortexNode(x, y, z, category, shape, weight))
            }
        }
        return Pair(list, idMap)
    }

    /**
     * Accepts each entry either as an array [source, target, weight?] of positions or as an
     * object. Edges with negative endpoints and self-loops are dropped.
     */
    private fun parseEdges(edgesArr: JSONArray?, idMap: Map<String, Int>): List<CortexEdge> {
        val list = mutableListOf<CortexEdge>()
        if (edgesArr != null) {
            for (i in 0 until edgesArr.length()) {
                // Edges as array-of-arrays (e.g., [[source_index, target_index, weight], ...])
                val edgeArr = edgesArr.optJSONArray(i)
                // An array shorter than two falls through to the object check, where optJSONObject
                // yields null and the entry is skipped.
                if (edgeArr != null && edgeArr.length() >= 2) {
                    val s = edgeArr.optInt(0, -1)
                    val t = edgeArr.optInt(1, -1)
                    // A missing third element gives a weight of 0.5.
                    val w = edgeArr.optDouble(2, 0.5).toFloat()
                    if (s >= 0 && t >= 0 && s != t) {
                        list.add(CortexEdge(s, t, w))
                    }
                    continue
                }

                // Edges as object format (e.g. { "source": "uuid", "target": "uuid", "w": 0.8 })
                val edgeObj = edgesArr.optJSONObject(i) ?: continue
                val sObj = edgeObj.opt("s") ?: edgeObj.opt("source")
                val tObj = edgeObj.opt("t") ?: edgeObj.opt("target")

                var srcIdx = -1
                var tarIdx = -1
                // Numeric endpoints are taken as positions directly, while strings, including
                // numeric strings such as "3", are looked up in idMap.
                if (sObj is Number) {
                    srcIdx = sObj.toInt()
                } else {
                    // Unknown or missing ids become -1, so the check below drops the edge.
                    srcIdx = idMap[sObj?.toString() ?: ""] ?: -1
                }

                if (tObj is Number) {
                    tarIdx = tObj.toInt()
                } else {
                    tarIdx = idMap[tObj?.toString() ?: ""] ?: -1
                }

                if (srcIdx >= 0 && tarIdx >= 0 && srcIdx != tarIdx) {
                    val edgeWeight = edgeObj.optDouble("w", edgeObj.optDouble("weight", 0.5)).toFloat()
                    list.add(CortexEdge(srcIdx, tarIdx, edgeWeight))
                }
            }
        }
        return list
    }

    /**
     * Rebuilds the snapshot from the stored raw JSON with the same parsers saveSnapshotJson uses.
     * Missing, empty or unparseable data yields null, so init falls back to an empty graph.
     */
    private fun loadFromPrefs(): CortexSnapshot? {
        val jsonStr = prefs.getString(KEY_SNAPSHOT_JSON, null)
        if (jsonStr.isNullOrEmpty()) return null

        try {
            val jsonObj = JSONObject(jsonStr)
            val hash = jsonObj.optString("hash", "")
            val timestamp = jsonObj.optLong("timestamp", 0L)

            val nodesArr = jsonObj.optJSONArray("nodes")
            val edgesArr = jsonObj.optJSONArray("edges")

            val parsedNodesPair = parseNodesWithMap(nodesArr)
            val parsedNodes = parsedNodesPair.first
            val idMap = parsedNodesPair.second
            val parsedEdges = parseEdges(edgesArr, idMap)

            return CortexSnapshot(hash, timestamp, parsedNodes, parsedEdges)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Plain holder with public fields for Java callers; edges refer to nodes by their position in
     * the nodes list.
     */
    class CortexSnapshot(
        @JvmField val hash: String,
        @JvmField val timestamp: Long,
        @JvmField val nodes: List<CortexNode>,
        @JvmField val edges: List<CortexEdge>
    )

    class CortexNode @JvmOverloads constructor(
        @JvmField val x: Float,
        @JvmField val y: Float,
        @JvmField val z: Float,
        @JvmField val category: Int,
        @JvmField val shape: Int,
        @JvmField val weight: Float = 1.0f
    )

    class CortexEdge @JvmOverloads constructor(
        @JvmField val source: Int,
        @JvmField val target: Int,
        @JvmField val weight: Float = 0.5f
    )
}
