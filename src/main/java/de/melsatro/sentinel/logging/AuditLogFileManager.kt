/*
 * Keeps an on-disk archive of JSON events, one per line, in a "logs" folder under the app's files
 * directory. Writers queue lines onto one background thread, and readers get pages with the newest
 * events first. Appends, trims, reads and both clears all hold the same lock, so a read never sees
 * a half-written line or a half-done trim. Each append checks the file size and, past the upper
 * limit, rewrites the file to keep only its newest part.
 */
package de.melsatro.sentinel.logging

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min

/**
 * Local audit log file archive.
 * Appends run on a single-thread executor; appends, reads and clears share one lock,
 * and the file is cut down from its head once it grows past [MAX_FILE_SIZE_BYTES].
 */
class AuditLogFileManager(val logDir: File) {

    /**
     * Builds the directory from the application context, creating it if it is missing, so holding
     * the instance never keeps an Activity alive.
     */
    constructor(context: Context) : this(logsDirectory(context))

    /**
     * A single worker runs queued appends and async clears in the order they were submitted. As a
     * daemon thread, it does not keep the process alive.
     */
    private val writeExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "SentinelAuditLog-Writer").apply { isDaemon = true }
    }
    val logFile: File = File(logDir, LOG_FILE_NAME)
    /**
     * The lock that serialises the worker's writes with reads and clears on caller threads.
     */
    private val fileLock = Any()

    companion object {
        private const val TAG = "AuditLogFileManager"
        // The gap between the 25 MB trigger and the 20 MB target means a trim happens about once
        // per 5 MB of new events, not after every append.
        const val MAX_FILE_SIZE_BYTES = 25L * 1024 * 1024  // 25MB trigger ceiling
        const val TRUNCATE_TARGET_BYTES = 20L * 1024 * 1024 // 20MB truncate-down target
        const val LOG_FILE_NAME = "sentinel_audit.log"

        @Volatile
        private var sInstance: AuditLogFileManager? = null

        // Double-checked locking: the @Volatile field makes a published instance visible to all
        // threads, and the synchronized block stops two threads from creating separate instances.
        fun getInstance(context: Context): AuditLogFileManager {
            return sInstance ?: synchronized(this) {
                sInstance ?: AuditLogFileManager(context).also { sInstance = it }
            }
        }

        private fun logsDirectory(context: Context): File = File(
            context.applicationContext.filesDir,
            "logs"
        ).also {
            if (!it.exists()) it.mkdirs()
        }
    }

    fun appendEventAsync(eventJson: JSONObject) {
        // The event is turned into text on the caller's thread, so later changes to the JSONObject
        // do not change the queued line.
        val line = eventJson.toString() + "\n"
        writeExecutor.execute {
            synchronized(fileLock) {
                try {
                    FileOutputStream(logFile, true).use { out ->
                        OutputStreamWriter(out, StandardCharsets.UTF_8).use { writer ->
                            writer.write(line)
                            writer.flush()
                        }
                    }
                    // The size is checked after the write while the lock is still held, so the
                    // trim cannot overlap another append or a read.
                    if (logFile.length() > MAX_FILE_SIZE_BYTES) {
                        truncateOldestHeadEntries()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to append event to audit log: ${e.message}")
                }
            }
        }
    }

    /**
     * Drops the oldest lines from the head of the file, keeping roughly the last
     * [TRUNCATE_TARGET_BYTES] by streaming from a RandomAccessFile offset into a temp file.
     */
    internal fun truncateOldestHeadEntries() {
        val fileSize = logFile.length()
        if (fileSize <= TRUNCATE_TARGET_BYTES) return

        // For example, a 26 MB file skips its first 6 MB, then moves past the next newline,
        // leaving at most 20 MB.
        val skipBytes = fileSize - TRUNCATE_TARGET_BYTES
        val tempFile = File(logDir, "sentinel_audit.tmp")

        try {
            RandomAccessFile(logFile, "r").use { raf ->
                raf.seek(skipBytes)

                // Advance seek pointer to the very next safe newline boundary to avoid split-logs
                var byte: Int
                // If no newline follows the skip point, the read hits end of file, and the copy
                // below writes nothing.
                while (true) {
                    byte = raf.read()
                    if (byte == -1 || byte == '\n'.code) break
                }

                // Transfer bytes down to temporary target
                FileOutputStream(tempFile).use { tempOut ->
                    val buffer = ByteArray(65536)
                    var bytesRead: Int
                    while (raf.read(buffer).also { bytesRead = it } != -1) {
                        tempOut.write(buffer, 0, bytesRead)
                    }
                    tempOut.flush()
                }
            }

            // An empty temp file leaves the original log as it is.
            if (tempFile.exists() && tempFile.length() > 0) {
                if (logFile.delete()) {
                    tempFile.renameTo(logFile)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to truncate audit log file: ${e.message}")
        } finally {
            // After a successful rename, the temp path no longer exists, so this only removes
            // leftovers from a failed copy or swap.
            if (tempFile.exists()) {
                tempFile.delete()
            }
        }
    }

    fun readHistoricalEvents(offset: Int, limit: Int): List<JSONObject> {
        synchronized(fileLock) {
            if (!logFile.exists() || logFile.length() == 0L) return emptyList()

            val allLines = mutableListOf<String>()
            try {
                FileInputStream(logFile).use { fis ->
                    BufferedReader(InputStreamReader(fis, StandardCharsets.UTF_8)).use { reader ->
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            val trimmed = line!!.trim()
                            if (trimmed.isNotEmpty()) allLines.add(trimmed)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error reading audit log: ${e.message}")
                return emptyList()
            }

            if (allLines.isEmpty()) return emptyList()

            // Reversing makes offset 0 the newest line. For example, with 25 lines, offset 0 and
            // limit 10 return the last ten written, newest first.
            allLines.reverse()

            if (offset >= allLines.size) return emptyList()
            val paginated = allLines.subList(offset, min(offset + limit, allLines.size))

            // Lines that fail to parse are dropped after paging, so a page can hold fewer than
            // limit events.
            return paginated.mapNotNull {
                try {
                    JSONObject(it)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    fun clearArchive() {
        // Queued behind pending appends, so those appends are written and then deleted. Appends
        // queued after this call start a new file.
        writeExecutor.execute {
            synchronized(fileLock) {
                try {
                    if (logFile.exists()) logFile.delete()
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to clear audit log file: ${e.message}")
                }
            }
        }
    }

    /**
     * Deletes the audit log file synchronously on the calling thread.
     */
    fun clearArchiveSync() {
        // Runs at once under the lock. Appends still waiting in the executor queue will recreate
        // the file afterwards.
        synchronized(fileLock) {
            try {
                if (logFile.exists()) logFile.delete()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to clear audit log file: ${e.message}")
            }
        }
    }
}
