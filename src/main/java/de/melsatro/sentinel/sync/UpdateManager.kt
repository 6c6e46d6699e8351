/*
 * Checks a configured server for a newer app build, downloads the APK, verifies its SHA-256 and
 * hands it to the system package installer. checkConditionalOnResume throttles checkForUpdates
 * with a timestamp in shared preferences. On the UI thread, checkForUpdates asks DialogManager to
 * show an update prompt when the returned version_code exceeds CURRENT_VERSION_CODE. startDownload
 * streams the file to cache, reports through DownloadProgressListener, rejects missing or
 * mismatched checksums, then posts installApkSeamlessly to the main thread. Without install
 * permission the file waits in pendingApkFile for checkAndResumePendingInstall, while isInstalling
 * blocks duplicate installer launches for eight seconds.
 */
package de.melsatro.sentinel.sync

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import de.melsatro.sentinel.R
import de.melsatro.sentinel.auth.SessionManager
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.ui.DialogManager
import de.melsatro.sentinel.ui.MainActivity
import de.melsatro.sentinel.util.SentinelFileProvider
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

object UpdateManager {

    private const val TAG = "AiaUpdateManager"
    private const val PREF_NAME = "sentinel_prefs"
    /**
     * Compared with the stored last_update_check_time, so a check younger than this interval is
     * skipped on resume.
     */
    private const val AUTO_CHECK_INTERVAL_MS = 1000L * 60 * 60 // 1 hour

    /**
     * Set just before the installer intent starts and cleared by an executor task eight seconds
     * later; both install entry points return early while it is true.
     */
    @Volatile private var isInstalling = false
    /**
     * Holds a downloaded APK that is waiting for the unknown-sources permission; cleared once an
     * install launch proceeds.
     */
    @Volatile private var pendingApkFile: File? = null
    /**
     * Set only when a check finds a newer version and used only in expert-mode toast texts, which
     * show an empty version when it is null.
     */
    @Volatile private var pendingVersionName: String? = null

    /**
     * Sent to the server as client_version_code and compared with the server's version_code to
     * decide whether an update exists.
     */
    const val CURRENT_VERSION_CODE = 620
    const val CURRENT_VERSION_NAME = "620"

    /**
     * One thread runs update checks, downloads and the eight-second install-flag reset in
     * submission order, so a task queued behind the reset waits for it.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    interface UpdateCheckCallback {
        fun onCheckCompleted(
            updateAvailable: Boolean,
            newVersion: String,
            releaseNotes: String,
            downloadUrl: String
        )
    }

    /**
     * Callbacks after the first progress report are delivered through postUi, so they run on the
     * UI thread only when the caller passed a MainActivity and are dropped otherwise.
     */
    interface DownloadProgressListener {
        fun onProgress(percent: Int, status: String)
        fun onSuccess(apkFile: File)
        fun onError(errorMessage: String)
        fun onInstalling(status: String) {}
    }

    /**
     * Conditionally check for updates on resume (at most once per interval)
     */
    @JvmStatic
    fun checkConditionalOnResume(activity: MainActivity?) {
        // A finishing activity could not show the result, so no check is started for it.
        if (activity == null || activity.isFinishing) return
        val context = activity.applicationContext
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val lastCheckTime = prefs.getLong("last_update_check_time", 0L)
        val now = System.currentTimeMillis()

        // A stored value of 0 (never checked) always passes. A check 30 minutes ago gives
        // 1,800,000 ms, below 3,600,000, so it is skipped.
        if (now - lastCheckTime >= AUTO_CHECK_INTERVAL_MS) {
            checkForUpdates(activity, true)
        }
    }

    /**
     * Queries the remote server for updates
     */
    @JvmStatic
    fun checkForUpdates(activity: MainActivity?, silentIfNoUpdate: Boolean) {
        if (activity == null || activity.isFinishing) return
        val context = activity.applicationContext

        // Save last check timestamp
        try {
            // The timestamp is written before the request, so a failed check also counts toward
            // the throttle; write errors are ignored.
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong("last_update_check_time", System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {}

        executor.execute {
            var result: JSONObject? = null
            var errorMsg: String? = null
            var conn: HttpURLConnection? = null

            try {
                val serverUrl = ServerConfig.getServerUrl(context)
                val baseUri = Uri.parse(serverUrl)
                val baseHost = baseUri.authority
                val baseScheme = baseUri.scheme
                val domainBase = "$baseScheme://$baseHost"
                val token = SessionManager.getSavedToken(context)
                val userRole = SessionManager.getUserRole(context)

                val checkEndpoint = "$domainBase/api/v1/sentinel/system/updates/check"
                val urlBuilder = Uri.parse(checkEndpoint).buildUpon()
                urlBuilder.appendQueryParameter("client_version_code", CURRENT_VERSION_CODE.toString())
                urlBuilder.appendQueryParameter("role", userRole)
                // A non-blank token travels both as a query parameter and as a bearer header
                // below; a blank one sends neither.
                if (token.isNotBlank()) {
                    urlBuilder.appendQueryParameter("token", token)
                }

                val finalUrl = URL(urlBuilder.build().toString())
                conn = finalUrl.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 12000
                conn.readTimeout = 12000
                conn.setRequestProperty("User-Agent", "AiaSentinelArmor/$CURRENT_VERSION_NAME")
                if (token.isNotBlank()) {
                    conn.setRequestProperty("Authorization", "Bearer $token")
                }

                // Only HTTP 200 reads the body; any other status becomes the error text and leaves
                // result null.
                val code = conn.responseCode
                if (code == 200) {
                    BufferedReader(InputStreamReader(conn.inputStream)).use { reader ->
                        val buffer = StringBuilder()
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            buffer.append(line)
                        }
                        // A malformed body throws here and is reported through the catch block
                        // like a network failure.
                        result = JSONObject(buffer.toString())
                    }
                } else {
                    errorMsg = "Server meldet HTTP $code"
                }
            } catch (ex: Exception) {
                Log.w(TAG, "Update check network issue: ${ex.message}")
                errorMsg = ex.localizedMessage ?: "Verbindungsfehler"
            } finally {
                conn?.disconnect()
            }

            // The activity may have closed during the request, so its state is checked again on
            // the UI thread.
            activity.runOnUiThread {
                if (activity.isFinishing) return@runOnUiThread

                if (result == null) {
                    // In silent mode both failures and empty answers produce no feedback at all.
                    if (!silentIfNoUpdate) {
                        val msg = if (!errorMsg.isNullOrBlank()) "Update-Prüfung fehlgeschlagen: $errorMsg" else "Keine Update-Informationen verfügbar."
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                    }
                    return@runOnUiThread
                }

                try {
                    // Missing fields fall back to defaults; a missing version_code gives 1, never
                    // above 620, so no dialog appears. A missing apk_sha256 gives an empty string
                    // that startDownload later rejects.
                    val latestCode = result!!.optInt("version_code", 1)
                    val latestName = result!!.optString("version_name", "1.0.0")
                    val notes = result!!.optString("release_notes", "Reguläres Sicherheits-Update.")
                    val downloadPath = result!!.optString("download_url", "/api/security/sentinel/download/apk")
                    val expectedSha256 = result!!.optString("apk_sha256", "")

                    if (latestCode > CURRENT_VERSION_CODE) {
                        pendingVersionName = latestName
                        showModernUpdateDialog(activity, latestName, notes, downloadPath, expectedSha256)
                    } else if (!silentIfNoUpdate) {
                        Toast.makeText(activity, "Sentinel App ist auf dem neuesten Stand (v$CURRENT_VERSION_NAME)", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Failed to parse
                }
            }
        }
    }

    private fun showModernUpdateDialog(
        activity: MainActivity,
        newVersion: String,
        notes: String,
        downloadPath: String,
        expectedSha256: String
    ) {
        // When called from the result handler this already runs on the UI thread, where
        // runOnUiThread executes the block immediately.
        activity.runOnUiThread {
            DialogManager.showUpdateAvailable(newVersion, notes, downloadPath, expectedSha256)
        }
    }

    /**
     * Downloads the APK file from the server, verifies its SHA-256, and triggers installation.
     */
    @JvmStatic
    fun startDownload(
        context: Context?,
        downloadPath: String?,
        expectedSha256: String?,
        listener: DownloadProgressListener?
    ) {
        // Null arguments return without any listener callback; a null checksum is allowed here and
        // rejected only after the download.
        if (context == null || downloadPath == null || listener == null) return

        val appCtx = context.applicationContext
        // This first report runs on the caller's thread, unlike the later ones posted through
        // postUi.
        listener.onProgress(0, appCtx.getString(R.string.update_downloading))

        executor.execute {
            var conn: HttpURLConnection? = null
            try {
                // SECURITY: App-Downloads must only ever use HTTPS. Reject any
                // path that points at plaintext HTTP.
                if (downloadPath.startsWith("http://", ignoreCase = true)) {
                    postUi(context) {
                        listener.onError("Sicherheitsfehler: Unverschlüsseltes HTTP für App-Downloads ist unzulässig.")
                    }
                    return@execute
                }

                val base = ServerConfig.getServerUrl(appCtx)
                val baseUri = Uri.parse(base)
                val baseHost = baseUri.host ?: ""

                var finalUrlString = downloadPath
                if (!downloadPath.startsWith("https://", ignoreCase = true)) {
                    val scheme = baseUri.scheme
                    val authority = baseUri.authority
                    finalUrlString = "$scheme://$authority$downloadPath"
                }

                val finalUrl = URL(finalUrlString)
                conn = finalUrl.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 30000
                conn.setRequestProperty("User-Agent", "AiaSentinelArmor/$CURRENT_VERSION_NAME")

                val token = SessionManager.getSavedToken(appCtx)
                // SECURITY: only send the session token to the configured server
                // host. Never leak the bearer token to any other host.
                val sameOrigin = finalUrl.host.equals(baseHost, ignoreCase = true)
                if (token.isNotBlank() && (sameOrigin || baseHost.isBlank())) {
                    conn.setRequestProperty("Authorization", "Bearer $token")
                }

                // contentLength is -1 when the server sends no length, and then no intermediate
                // progress is posted before the 100 percent report.
                val fileLength = conn.contentLength
                // External cache is preferred with internal cache as fallback, and the fixed name
                // means each download replaces the previous file.
                val targetDir = appCtx.externalCacheDir ?: appCtx.cacheDir
                val apkFile = File(targetDir, "sentinel-update.apk")
                if (apkFile.exists()) apkFile.delete()

                conn.inputStream.use { input ->
                    FileOutputStream(apkFile).use { output ->
                        val buffer = ByteArray(16384)
                        var downloaded = 0L
                        var count: Int
                        var lastUpdateMs = 0L

                        while (input.read(buffer).also { count = it } != -1) {
                            downloaded += count.toLong()
                            output.write(buffer, 0, count)

                            val now = System.currentTimeMillis()
                            // Progress posts are limited to one per 150 ms. Example: 2,000,000 of
                            // 4,000,000 bytes gives 50; Long arithmetic keeps downloaded*100 from
                            // overflowing beyond about 21 MB.
                            if (fileLength > 0 && now - lastUpdateMs > 150L) {
                                val pct = ((downloaded * 100L) / fileLength).toInt()
                                postUi(context) {
                                    listener.onProgress(pct, appCtx.getString(R.string.update_downloading))
                                }
                                lastUpdateMs = now
                            }
                        }
                        output.flush()
                    }
                }

                // The whole file is downloaded before this check, and it is deleted so no
                // unverified APK remains for installation.
                if (expectedSha256 == null || expectedSha256.isBlank()) {
                    apkFile.delete()
                    postUi(context) { listener.onError("Sicherheitsfehler: Keine SHA-256 Prüfsumme vom Server bereitgestellt.") }
                    return@execute
                }
                postUi(context) { listener.onProgress(100, appCtx.getString(R.string.update_verifying)) }
                val actualSha256 = computeFileSha256(apkFile)
                // computeFileSha256 returns lowercase hex, hence the case-insensitive comparison;
                // its empty result on read failure never matches a non-blank expected value.
                if (!expectedSha256.equals(actualSha256, ignoreCase = true)) {
                    apkFile.delete()
                    postUi(context) { listener.onError(appCtx.getString(R.string.update_checksum_failed)) }
                    return@execute
                }

                // The listener learns of success before the install step is posted, so its UI can
                // switch to the installing state first.
                postUi(context) {
                    listener.onProgress(100, appCtx.getString(R.string.update_installing))
                    listener.onSuccess(apkFile)
                    listener.onInstalling(appCtx.getString(R.string.update_step_installing))
                }

                // The install step shows Toasts and starts activities, so it runs on the main thread.
                android.os.Handler(android.os.Looper.getMainLooper()).post { installApkSeamlessly(appCtx, apkFile) }
            } catch (e: Exception) {
                // The exception text is inserted into the update_error resource string, with a
                // fixed fallback when the exception has no message.
                postUi(context) { listener.onError(String.format(appCtx.getString(R.string.update_error), e.message ?: "Download-Fehler")) }
            } finally {
                conn?.disconnect()
            }
        }
    }

    /**
     * Callbacks are dropped for any context that is not a MainActivity, including error reports.
     */
    private fun postUi(context: Context?, runnable: Runnable) {
        if (context is MainActivity) {
            context.runOnUiThread(runnable)
        }
    }

    /**
     * Checks if a pending installation exists and launches the system installer if permission was just granted.
     */
    @JvmStatic
    fun checkAndResumePendingInstall(context: Context) {
        // Skipped while an installer launch is within its eight-second window.
        if (isInstalling) return
        val pending = pendingApkFile
        if (pending != null && pending.exists()) {
            // When the permission is still missing, pendingApkFile is kept so a later call can try
            // again.
            if (context.packageManager.canRequestPackageInstalls()) {
                val isExpert = FirewallRuleStore(context).isAdvancedModeEnabled()
                val messageText = if (isExpert) {
                    "Berechtigung erteilt – Update v${pendingVersionName ?: ""} wird installiert..."
                } else {
                    "Berechtigung erteilt – Update-Installation startet..."
                }
                Toast.makeText(context, messageText, Toast.LENGTH_SHORT).show()
                pendingApkFile = null
                installApkSeamlessly(context, pending)
            }
        }
    }

    /**
     * Launches the system installer intent, or asks for the unknown-sources permission first if it is missing.
     */
    @JvmStatic
    fun installApkSeamlessly(context: Context?, apkFile: File?) {
        // Covers a cache file removed between download and install, as well as null input.
        if (context == null || apkFile == null || !apkFile.exists()) {
            Log.e(TAG, "Cannot install update: APK file does not exist")
            if (context != null) {
                Toast.makeText(context, "Installationsfehler: APK-Datei nicht gefunden", Toast.LENGTH_LONG).show()
            }
            return
        }

        // Repeated calls, such as a resume arriving right after startDownload posted its install,
        // stop here.
        if (isInstalling) {
            Log.d(TAG, "Install prompt already launched or in progress, ignoring duplicate call")
            return
        }

        // Without this permission the installer cannot be launched for a file from this app, so
        // the user is sent to settings first.
        val canInstall = context.packageManager.canRequestPackageInstalls()
        if (!canInstall) {
            Log.w(TAG, "Install permission not granted, requesting unknown sources access")
            // Remembered so checkAndResumePendingInstall can finish the install once the user
            // returns with the permission granted.
            pendingApkFile = apkFile

            val isExpert = FirewallRuleStore(context).isAdvancedModeEnabled()
            val messageText = if (isExpert) {
                "Update v${pendingVersionName ?: ""} bereit. Bitte 'Unbekannte Apps' in den Einstellungen aktivieren."
            } else {
                "Update heruntergeladen. Bitte erlaube 'Unbekannte Apps installieren' in den Einstellungen."
            }

            try {
                // Opens the per-app unknown-sources screen for this package; if that intent cannot
                // start, the general security settings open instead.
                val permissionIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                permissionIntent.data = Uri.parse("package:${context.packageName}")
                permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(permissionIntent)
                Toast.makeText(context, messageText, Toast.LENGTH_LONG).show()
            } catch (ex: Exception) {
                val fallbackIntent = Intent(Settings.ACTION_SECURITY_SETTINGS)
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(fallbackIntent)
                Toast.makeText(context, messageText, Toast.LENGTH_LONG).show()
            }
            return
        }

        // Set before the launch so any install call arriving during the next eight seconds is
        // ignored.
        isInstalling = true
        pendingApkFile = null

        try {
            // A content URI with a read grant lets the installer read a file that lives in this
            // app's cache.
            val apkUri = SentinelFileProvider.getUriForFile(context, apkFile)
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(installIntent)
            Log.i(TAG, "Launched package installer intent for ${apkFile.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch installer intent: ${e.message}", e)
            Toast.makeText(context, "Installationsfehler: ${e.message}", Toast.LENGTH_LONG).show()
        } finally {
            // The reset is queued whether or not the launch succeeded, and its sleep occupies the
            // shared executor for eight seconds.
            executor.execute {
                try {
                    Thread.sleep(8000)
                } catch (ignore: Exception) {
                }
                isInstalling = false
            }
        }
    }

    @JvmStatic
    fun computeFileSha256(file: File?): String {
        // An empty string signals a missing file or a read failure; it never matches a non-blank
        // expected checksum.
        if (file == null || !file.exists()) return ""
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { fis ->
                val buffer = ByteArray(16384)
                var n: Int
                while (fis.read(buffer).also { n = it } != -1) {
                    digest.update(buffer, 0, n)
                }
            }
            val hash = digest.digest()
            val sb = StringBuilder()
            for (b in hash) {
                // Each byte becomes two lowercase hex digits, with negative bytes shown unsigned,
                // so -1 prints as "ff" and the 32-byte digest yields 64 characters.
                sb.append(String.format("%02x", b))
            }
            sb.toString()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to compute file SHA-256: ${e.message}")
            ""
        }
    }
}
