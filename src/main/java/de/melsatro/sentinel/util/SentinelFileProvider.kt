package de.melsatro.sentinel.util

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import kotlin.jvm.JvmStatic

class SentinelFileProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "de.melsatro.sentinel.fileprovider"

        @JvmStatic
        fun getUriForFile(context: Context?, file: File): Uri? {
            return getUriForFile(file)
        }

        @JvmStatic
        fun getUriForFile(file: File): Uri? {
            // Only the file name is kept, so the file must sit in one of the directories
            // getTargetFile searches to be found again. Any throwable from parsing gives null.
            val uriStr = "content://$AUTHORITY/${file.name}"
            return try {
                Uri.parse(uriStr)
            } catch (e: Throwable) {
                null
            }
        }

        private val DEFAULT_COLUMNS: Array<String> =
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
    }

    private fun getTargetFile(uri: Uri): File? {
        val context = context ?: return null
        val fileName = uri.lastPathSegment ?: return null

        // Only plain file names are served; reject path separators and directory references
        if (fileName.contains('/') || fileName.contains('\\') || fileName == "." || fileName == "..") return null

        // The first existing match wins, so a name present in several directories resolves to the
        // earliest one in this order.
        val cacheDir = context.externalCacheDir
        if (cacheDir != null) {
            val cacheFile = File(cacheDir, fileName)
            if (cacheFile.exists()) return cacheFile
        }
        
        val cacheDirLocal = context.cacheDir
        val cacheFileLocal = File(cacheDirLocal, fileName)
        if (cacheFileLocal.exists()) return cacheFileLocal

        val filesLogsDir = File(context.filesDir, "logs")
        val logFileLocal = File(filesLogsDir, fileName)
        if (logFileLocal.exists()) return logFileLocal

        val filesDirLocal = context.filesDir
        val fileFileLocal = File(filesDirLocal, fileName)
        if (fileFileLocal.exists()) return fileFileLocal

        // Fallback to externalCacheDir (or cacheDir) even if the file doesn't exist
        return File(cacheDir ?: cacheDirLocal, fileName)
    }

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // mode is not consulted: the descriptor is always read-only, and a fallback path that does
        // not exist ends in FileNotFoundException.
        val file = getTargetFile(uri)
        if (file == null || !file.exists()) {
            throw FileNotFoundException("File not found for URI: $uri")
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? {
        // Example: "app.log" gives text/plain and "state.json" gives application/json. Any other
        // name, including a missing last segment, is reported as an APK.
        val fileName = uri.lastPathSegment ?: ""
        return when {
            fileName.endsWith(".log") || fileName.endsWith(".txt") -> "text/plain"
            fileName.endsWith(".json") -> "application/json"
            else -> "application/vnd.android.package-archive"
        }
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        val file = getTargetFile(uri)
        // A null projection falls back to name and size; any requested column other than these two
        // stays null in the row.
        val cols = projection ?: DEFAULT_COLUMNS
        val cursor = MatrixCursor(cols, 1)

        // A missing file yields an empty cursor, not null, so callers see zero rows.
        if (file != null && file.exists()) {
            val row = arrayOfNulls<Any>(cols.size)
            for (i in cols.indices) {
                if (OpenableColumns.DISPLAY_NAME == cols[i]) {
                    row[i] = file.name
                } else if (OpenableColumns.SIZE == cols[i]) {
                    row[i] = file.length()
                }
            }
            cursor.addRow(row)
        }
        return cursor
    }

    /**
     * Inserts, deletes and updates are accepted but change nothing, returning null or 0.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    /**
     * No setup is needed, since each lookup reads the context on demand.
     */
    override fun onCreate(): Boolean = true

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int = 0
}
