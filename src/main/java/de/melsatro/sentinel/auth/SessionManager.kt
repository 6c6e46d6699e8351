/*
 * Keeps the signed-in session in a private SharedPreferences file: the token, client name,
 * engagement id, role, permissions JSON and engagement JSON. The token is stored AES-GCM-encrypted
 * under an Android Keystore key when that works. saveSession writes these values and clearSession
 * wipes them. refreshSessionFromServer and revokeDeviceAsync run their HTTP calls on a new thread
 * and post results and listener calls to the main looper. The role and feature queries read only
 * the stored values, so they reflect the last save or refresh, and every write bumps
 * sessionVersionNumber.
 */
package de.melsatro.sentinel.auth

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyProperties
import de.melsatro.sentinel.logging.SentinelTelemetryManager
import de.melsatro.sentinel.sync.ServerConfig
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.JvmStatic

object SessionManager {
    private const val PREF_NAME = "sentinel_session_prefs"
    private const val KEY_SAVED_TOKEN = "saved_auth_token"
    private const val KEY_CLIENT_NAME = "saved_client_name"
    private const val KEY_ENGAGEMENT_ID = "saved_engagement_id"
    private const val KEY_USER_ROLE = "saved_user_role"
    private const val KEY_PERMISSIONS_JSON = "saved_permissions_json"
    private const val KEY_ENGAGEMENT_JSON = "saved_engagement_json"

    /**
     * Keystore alias of the single AES key used for every stored token; it is created on first use
     * and reused afterwards.
     */
    private const val TOKEN_KEY_ALIAS = "sentinel_auth_token_master"
    /**
     * Tag length in bits, which is 16 bytes; that is the 16 in decryptToken's minimum-size check.
     */
    private const val GCM_TAG_LENGTH = 128
    /**
     * decryptToken assumes the IV written in front of the ciphertext has exactly this many bytes.
     */
    private const val GCM_IV_LENGTH = 12
    /**
     * Marks a stored token as encrypted; decryptToken returns stored values without it unchanged.
     */
    private const val ENC_PREFIX = "enc:"

    /**
     * Returns the existing key under TOKEN_KEY_ALIAS, or generates a 256-bit AES/GCM key with no
     * padding on the first call. Any exception from the keystore gives null, and callers then take
     * their fallback path.
     */
    private fun getOrCreateMasterKey(): javax.crypto.SecretKey? {
        return try {
            val keyStore = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (!keyStore.containsAlias(TOKEN_KEY_ALIAS)) {
                val keyGen = javax.crypto.KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
                )
                val spec = android.security.keystore.KeyGenParameterSpec.Builder(
                    TOKEN_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build()
                keyGen.init(spec)
                keyGen.generateKey()
            } else {
                // The as? cast yields null when the alias holds something other than a secret key.
                keyStore.getKey(TOKEN_KEY_ALIAS, null) as? javax.crypto.SecretKey
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Produces "enc:" followed by the Base64 of the IV and then the ciphertext with its tag. For
     * example, a 20-byte token gives 12 + 20 + 16 = 48 bytes, which is 64 Base64 characters after
     * the prefix. A blank token is stored as "".
     */
    private fun encryptToken(plainToken: String): String {
        if (plainToken.isBlank()) return ""
        try {
            val key = getOrCreateMasterKey() ?: return plainToken
            val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed in, so the cipher picks its own. It must be read back after init so
            // it can be stored next to the ciphertext.
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key)
            val iv = cipher.iv
            val cipherText = cipher.doFinal(plainToken.toByteArray(Charsets.UTF_8))

            // Combine IV + CipherText
            val combined = ByteArray(iv.size + cipherText.size)
            System.arraycopy(iv, 0, combined, 0, iv.size)
            System.arraycopy(cipherText, 0, combined, iv.size, cipherText.size)

            val base64 = java.util.Base64.getEncoder().encodeToString(combined)
            return ENC_PREFIX + base64
        } catch (e: Throwable) {
            return plainToken
        }
    }

    /**
     * Reverses encryptToken by splitting the decoded bytes into the 12-byte IV and the ciphertext
     * with its tag. Bad Base64, a short value or a failed tag check all return "", so the caller
     * sees no token.
     */
    private fun decryptToken(storedToken: String): String {
        if (storedToken.isBlank()) return ""
        if (!storedToken.startsWith(ENC_PREFIX)) return storedToken
        try {
            val key = getOrCreateMasterKey() ?: return storedToken.removePrefix(ENC_PREFIX)
            val base64 = storedToken.removePrefix(ENC_PREFIX)
            val combined = java.util.Base64.getDecoder().decode(base64)

            // 12 IV bytes plus a 16-byte tag make 28 bytes, the smallest value that can hold an
            // empty token.
            if (combined.size < GCM_IV_LENGTH + 16) return ""

            val iv = ByteArray(GCM_IV_LENGTH)
            System.arraycopy(combined, 0, iv, 0, GCM_IV_LENGTH)

            val cipherText = ByteArray(combined.size - GCM_IV_LENGTH)
            System.arraycopy(combined, GCM_IV_LENGTH, cipherText, 0, cipherText.size)

            val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            // The tag length has to match the 128 bits the encrypting cipher used, or doFinal
            // fails.
            val spec = javax.crypto.spec.GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, spec)

            // doFinal checks the GCM tag and throws on any altered byte; the catch turns that into
            // "".
            val decodedBytes = cipher.doFinal(cipherText)
            return String(decodedBytes, Charsets.UTF_8)
        } catch (e: Throwable) {
            return ""
        }
    }


    /**
     * Cleans up a pasted token in a fixed order: trim, remove zero-width characters and line
     * breaks, strip one pair of surrounding quotes, then a case-insensitive "Bearer " prefix. For
     * example, "  \"Bearer abc\"\n" becomes "\"Bearer abc\"", then "Bearer abc", then "abc".
     * Because quotes are stripped first, "Bearer \"abc\"" keeps its quotes.
     */
    @JvmStatic
    fun sanitizeToken(rawToken: String?): String {
        if (rawToken.isNullOrBlank()) return ""
        var clean = rawToken.trim()
            .replace("\u200B", "") // Zero-width space
            .replace("\u200C", "") // Zero-width non-joiner
            .replace("\u200D", "") // Zero-width joiner
            .replace("\uFEFF", "") // BOM / zero width no-break space
            .replace("\r", "")
            .replace("\n", "")
            .trim()
        
        // Strip common surrounding quotes
        if (clean.startsWith("\"") && clean.endsWith("\"") && clean.length >= 2) {
            clean = clean.substring(1, clean.length - 1).trim()
        }
        
        // Strip common prefixes
        if (clean.startsWith("Bearer ", ignoreCase = true)) {
            // 7 is the length of "Bearer ".
            clean = clean.substring(7).trim()
        }
        return clean
    }

    /**
     * Incremented on every save, clear and successful refresh; other code can read it but only
     * this object can change it.
     */
    @JvmStatic
    var sessionVersionNumber = 0
        private set
    /**
     * Each listener has a single slot, so setting a new one replaces the old;
     * refreshSessionFromServer invokes both on the main thread.
     */
    private var onSessionRevokedListener: (() -> Unit)? = null
    private var onRoleUpdatedListener: ((String) -> Unit)? = null



    private fun bumpSessionVersion() {
        sessionVersionNumber++
        notifyComposeSessionChanged()
    }

    @JvmStatic
    fun setOnSessionRevokedListener(listener: (() -> Unit)?) {
        onSessionRevokedListener = listener
    }

    @JvmStatic
    fun setOnRoleUpdatedListener(listener: ((String) -> Unit)?) {
        onRoleUpdatedListener = listener
    }

    /**
     * Saves with role "user" and empty permissions "{}", and leaves any stored engagement JSON as
     * it is.
     */
    @JvmStatic
    fun saveSession(context: Context?, token: String?, clientName: String?, engagementId: String?) {
        saveSession(context, token, clientName, engagementId, "user", "{}")
    }

    /**
     * Writes nothing when context is null or the sanitized token is blank. A null role becomes
     * "user" and null permissions become "{}".
     */
    @JvmStatic
    fun saveSession(context: Context?, token: String?, clientName: String?, engagementId: String?, role: String?, permissionsJson: String?, engagementJson: String? = null) {
        val clean = sanitizeToken(token)
        if (context == null || clean.isBlank()) return
        val encryptedToken = encryptToken(clean)
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString(KEY_SAVED_TOKEN, encryptedToken)
            .putString(KEY_CLIENT_NAME, clientName?.trim() ?: "")
            .putString(KEY_ENGAGEMENT_ID, engagementId?.trim() ?: "")
            .putString(KEY_USER_ROLE, role?.trim() ?: "user")
            .putString(KEY_PERMISSIONS_JSON, permissionsJson ?: "{}")
        // A blank engagementJson keeps the engagement JSON that is already stored rather than
        // erasing it.
        if (!engagementJson.isNullOrBlank()) {
            editor.putString(KEY_ENGAGEMENT_JSON, engagementJson)
        }
        // apply() writes asynchronously, but later reads through the same preferences object
        // already see the new values.
        editor.apply()

        bumpSessionVersion()
    }

    /**
     * Re-validates the saved token against the server and merges the role, client name,
     * permissions and engagement data it returns. onComplete runs on the calling thread when there
     * is no context or token, and otherwise on the main looper.
     */
    @JvmStatic
    fun refreshSessionFromServer(context: Context?, onComplete: ((Boolean) -> Unit)? = null) {
        if (context == null) {
            onComplete?.invoke(false)
            return
        }
        val token = sanitizeToken(getSavedToken(context))
        if (token.isBlank()) {
            onComplete?.invoke(false)
            return
        }
        Thread {
            var conn: HttpURLConnection? = null
            try {
                val serverUrl = ServerConfig.getServerUrl(context)
                val deviceId = SentinelTelemetryManager.getOrCreateDeviceId(context)
                // The model name is URL-encoded for the query string but sent unencoded in the
                // X-Device-Name header.
                val deviceModel = java.net.URLEncoder.encode(android.os.Build.MODEL, "UTF-8")
                val url = URL("$serverUrl/api/security/portal/permissions?device_id=$deviceId&device_name=$deviceModel&platform=android")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 7000
                conn.readTimeout = 7000
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("X-Device-Id", deviceId)
                conn.setRequestProperty("X-Device-Name", android.os.Build.MODEL)
                conn.setRequestProperty("X-Device-Platform", "android")
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("User-Agent", "AiaSentinelArmor/SessionSync")

                val responseCode = conn.responseCode
                // 401 and 403 mean the token is no longer accepted, so the session is cleared and
                // the revoked listener runs before onComplete(false).
                if (responseCode == 401 || responseCode == 403) {
                    Handler(Looper.getMainLooper()).post {
                        clearSession(context)
                        onSessionRevokedListener?.invoke()
                        onComplete?.invoke(false)
                    }
                    // return@Thread still runs the finally block, so the connection is
                    // disconnected.
                    return@Thread
                }
                // Other error codes are read from errorStream, which can be null; 3xx codes are
                // read from inputStream.
                val stream = if (responseCode in 200..399) conn.inputStream else conn.errorStream
                if (stream == null) {
                    Handler(Looper.getMainLooper()).post { onComplete?.invoke(false) }
                    return@Thread
                }
                val reader = BufferedReader(InputStreamReader(stream))
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                reader.close()
                // A body that is not JSON throws here and ends in the catch block with
                // onComplete(false).
                val root = org.json.JSONObject(sb.toString())
                val statusString = root.optString("status", "")
                val isOkString = "ok".equals(statusString, ignoreCase = true)
                val isSuccessString = "success".equals(statusString, ignoreCase = true)
                val isActiveString = "active".equals(statusString, ignoreCase = true)
                val isValidString = "valid".equals(statusString, ignoreCase = true)
                val isOkBool = root.optBoolean("ok", false)
                val isSuccessBool = root.optBoolean("success", false)
                val isValidBool = root.optBoolean("valid", false)
                val hasPayload = root.has("permissions") || root.has("user_role") || root.has("client_name")
                val isSuccess = (responseCode in 200..299) && !(isOkString || isSuccessString || isActiveString || isValidString || isOkBool || isSuccessBool || isValidBool || hasPayload)

                // Non-2xx replies end here, and so do 2xx replies for which isSuccess is true. The
                // message text then decides between revoking the session and a plain failure.
                if (responseCode !in 200..299 || isSuccess) {
                    val msg = root.optString("message", "")
                    // A message containing either word is treated like a 401: the session is
                    // cleared and the revoked listener runs.
                    if (msg.contains("abgelaufen") || msg.contains("Ungültig")) {
                        Handler(Looper.getMainLooper()).post {
                            clearSession(context)
                            onSessionRevokedListener?.invoke()
                            onComplete?.invoke(false)
                        }
                    } else {
                        Handler(Looper.getMainLooper()).post {
                            onComplete?.invoke(false)
                        }
                    }
                    return@Thread
                }
                // A top-level user_role wins over the one in engagement, and "user" is used when
                // neither has the key.
                val userRole = root.optString("user_role", root.optJSONObject("engagement")?.optString("user_role", null) ?: "user")
                // Resolved like user_role, except that the fallback is "", which leaves the stored
                // client name untouched below.
                val clientName = root.optString("client_name", root.optJSONObject("engagement")?.optString("client_name", null) ?: "")
                // An engagement object without a status gives "" and so does not count as revoked;
                // a reply with no engagement object counts as "ACTIVE".
                val engagementStatus = root.optJSONObject("engagement")?.optString("status") ?: "ACTIVE"
                val permissions = root.optJSONObject("permissions")
                
                // Check if the engagement has been explicitly revoked or expired on the server
                if ("REVOKED".equals(engagementStatus, ignoreCase = true) || "EXPIRED".equals(engagementStatus, ignoreCase = true)) {
                    Handler(Looper.getMainLooper()).post {
                        clearSession(context)
                        onSessionRevokedListener?.invoke()
                        onComplete?.invoke(false)
                    }
                    return@Thread
                }

                // The stored values are read before the editor overwrites them, so the change
                // checks compare against the previous state.
                val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                val savedRole = prefs.getString(KEY_USER_ROLE, "user") ?: "user"
                val savedClientName = prefs.getString(KEY_CLIENT_NAME, "") ?: ""
                val savedPermissionsJson = prefs.getString(KEY_PERMISSIONS_JSON, "{}") ?: "{}"
                
                val permissionsJsonString = permissions?.toString() ?: savedPermissionsJson
                
                // Compares ignoring case, so "Admin" and "admin" do not count as a role change.
                val isRoleChanged = !savedRole.equals(userRole.trim(), ignoreCase = true)
                val isClientNameChanged = if (clientName.isNotBlank()) !savedClientName.equals(clientName.trim(), ignoreCase = true) else false
                val isPermissionsChanged = if (permissions != null) !savedPermissionsJson.equals(permissionsJsonString) else false
                
                // The engagement object is preferred and portal is the fallback; when neither is
                // present, the stored engagement JSON is kept.
                val engagementOrPortalJson = root.optJSONObject("engagement") ?: root.optJSONObject("portal")
                val engagementJsonString = engagementOrPortalJson?.toString() ?: "{}"

                val editor = prefs.edit()
                // The role is always overwritten, even when it came from the "user" fallback.
                // Blank client names and missing permissions leave their stored values.
                editor.putString(KEY_USER_ROLE, userRole.trim())
                if (clientName.isNotBlank()) {
                    editor.putString(KEY_CLIENT_NAME, clientName.trim())
                }
                if (permissions != null) {
                    editor.putString(KEY_PERMISSIONS_JSON, permissions.toString())
                }
                if (engagementOrPortalJson != null) {
                    editor.putString(KEY_ENGAGEMENT_JSON, engagementJsonString)
                }
                editor.apply()

                // Runs on the main thread so that listeners and version observers are updated
                // there. The role listener receives the untrimmed role.
                Handler(Looper.getMainLooper()).post {
                    bumpSessionVersion()
                    if (isRoleChanged) {
                        onRoleUpdatedListener?.invoke(userRole)
                    }
                    onComplete?.invoke(true)
                }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    onComplete?.invoke(false)
                }
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    /**
     * Asks the server to sign out another device. onComplete receives a flag and a message, and
     * runs on the calling thread for invalid input and on the main looper otherwise.
     */
    @JvmStatic
    fun revokeDeviceAsync(context: Context?, targetDeviceId: String, authToken: String? = null, onComplete: ((Boolean, String) -> Unit)? = null) {
        if (context == null || targetDeviceId.isBlank()) {
            onComplete?.invoke(false, "Invalid device ID or context")
            return
        }
        // At the login gate nothing is saved yet, so the token being signed in with is passed in.
        val token = sanitizeToken(authToken ?: getSavedToken(context))
        if (token.isBlank()) {
            onComplete?.invoke(false, "No active session token")
            return
        }
        Thread {
            var conn: HttpURLConnection? = null
            try {
                val serverUrl = ServerConfig.getServerUrl(context)
                val url = URL("$serverUrl/api/v1/sentinel/devices/revoke")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.doOutput = true
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")

                val body = org.json.JSONObject().apply {
                    put("target_device_id", targetDeviceId.trim())
                }.toString()
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)); it.flush() }

                val responseCode = conn.responseCode
                val stream = if (responseCode in 200..399) conn.inputStream else conn.errorStream
                // The response code sets the starting result, and the body can only turn it from
                // success into failure.
                var success = responseCode in 200..299
                // Kept as the reported message when the body is empty or has no "message" field.
                var msg = "Gerät erfolgreich getrennt."

                if (stream != null) {
                    val reader = BufferedReader(InputStreamReader(stream))
                    val sb = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        sb.append(line)
                    }
                    reader.close()
                    // An empty body counts as no body. A non-JSON body throws and is reported
                    // through the connection-error message below.
                    if (sb.isNotBlank()) {
                        val root = org.json.JSONObject(sb.toString())
                        // When there is a body, success also requires a status of "ok" or
                        // "success", ignoring case.
                        success = success && ("ok".equals(root.optString("status", ""), ignoreCase = true) || "success".equals(root.optString("status", ""), ignoreCase = true))
                        // The server's message replaces the default even on failure.
                        msg = root.optString("message", msg)
                    }
                }

                Handler(Looper.getMainLooper()).post {
                    // After a successful revoke, a refresh without a callback runs, so the stored
                    // device list updates later and not before onComplete.
                    if (success) {
                        // Trigger synchronization to get the fresh server state
                        refreshSessionFromServer(context)
                    }
                    onComplete?.invoke(success, msg)
                }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    // Network errors and unparseable bodies both end here, with the exception text
                    // appended.
                    onComplete?.invoke(false, "Verbindungsfehler: ${e.message}")
                }
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    /**
     * Returns the decrypted token, or "" when nothing is stored or decryption fails.
     */
    @JvmStatic
    fun getSavedToken(context: Context?): String {
        if (context == null) return ""
        val storedToken = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_SAVED_TOKEN, "") ?: ""
        return decryptToken(storedToken)
    }

    @JvmStatic
    fun getSavedClientName(context: Context?): String {
        if (context == null) return ""
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_CLIENT_NAME, "") ?: ""
    }

    @JvmStatic
    fun getSavedEngagementId(context: Context?): String {
        if (context == null) return ""
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_ENGAGEMENT_ID, "") ?: ""
    }

    /**
     * Returns "{}" when no context is given or nothing has been stored yet.
     */
    @JvmStatic
    fun getSavedEngagementJson(context: Context?): String {
        if (context == null) return "{}"
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_ENGAGEMENT_JSON, "{}") ?: "{}"
    }

    /**
     * Reads the active_devices array from the stored engagement JSON. A missing array or missing
     * JSON gives an empty list.
     */
    @JvmStatic
    fun getActiveDevicesList(context: Context?): List<org.json.JSONObject> {
        val engJson = getSavedEngagementJson(context)
        if (engJson.isBlank() || engJson == "{}") return emptyList()
        val list = mutableListOf<org.json.JSONObject>()
        try {
            val root = org.json.JSONObject(engJson)
            val arr = root.optJSONArray("active_devices")
            if (arr != null) {
                // An element that is not an object makes getJSONObject throw, which ends the loop
                // at that index.
                for (i in 0 until arr.length()) {
                    list.add(arr.getJSONObject(i))
                }
            }
        } catch (e: Exception) {
            // keep the entries read so far
        }
        return list
    }

    /**
     * Returns max_devices from the stored engagement JSON, falling back to 3 when there is no
     * JSON, the JSON is invalid or the key is missing.
     */
    @JvmStatic
    fun getMaxDevicesCount(context: Context?): Int {
        val engJson = getSavedEngagementJson(context)
        if (engJson.isBlank() || engJson == "{}") return 3
        return try {
            val root = org.json.JSONObject(engJson)
            root.optInt("max_devices", 3)
        } catch (e: Exception) {
            3
        }
    }

    @JvmStatic
    fun getUserRole(context: Context?): String {
        // A null context reads as an ordinary "user".
        if (context == null) return "user"
        val raw = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_USER_ROLE, "user") ?: "user"
        // "auditor" wird zu "expert" normalisiert
        return if ("auditor".equals(raw, ignoreCase = true)) "expert" else raw
    }

    @JvmStatic
    fun isAdmin(context: Context?): Boolean {
        return "admin".equals(getUserRole(context), ignoreCase = true)
    }

    @JvmStatic
    fun isExpert(context: Context?): Boolean {
        // An admin also counts as an expert, including a stored "auditor" once getUserRole maps
        // it.
        return "expert".equals(getUserRole(context), ignoreCase = true) || isAdmin(context)
    }

    @JvmStatic
    fun isGuest(context: Context?): Boolean {
        return "guest".equals(getUserRole(context), ignoreCase = true)
    }

    /**
     * Looks up a feature first in the feature_visibility object, then as a top-level key, and
     * otherwise returns "locked". Values under feature_visibility are only lowercased, so "Hide"
     * there stays "hide" and is not mapped to "hidden". For example, a top-level true gives
     * "allowed", "invisible" gives "hidden", "yes" gives "locked", and a number skips both
     * branches and gives "locked".
     */
    @JvmStatic
    fun getFeatureVisibility(context: Context?, featureKey: String?): String {
        if (context == null || featureKey == null) return "hidden"
        if (isAdmin(context)) return "allowed" // Admin bypass
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val permissionsJson = prefs.getString(KEY_PERMISSIONS_JSON, "{}") ?: "{}"
        try {
            val root = org.json.JSONObject(permissionsJson)
            val visibilityObj = root.optJSONObject("feature_visibility")
            if (visibilityObj != null && visibilityObj.has(featureKey)) {
                val raw = visibilityObj.optString(featureKey, "locked")
                return raw.lowercase()
            }
            // Fallback for top-level booleans or strings
            if (root.has(featureKey)) {
                val value = root.opt(featureKey)
                if (value is Boolean) {
                    return if (value) "allowed" else "locked"
                } else if (value is String) {
                    return when (value.lowercase()) {
                        "allowed", "true" -> "allowed"
                        "locked" -> "locked"
                        "hide", "hidden", "invisible" -> "hidden"
                        else -> "locked"
                    }
                }
            }
        } catch (e: Exception) {
            // ignore
        }
        return "locked" // Secure default
    }

    /**
     * Admins get true before any permissions are read, and a null context or key gives false.
     */
    @JvmStatic
    fun isFeatureAllowed(context: Context?, featureKey: String?): Boolean {
        if (context == null || featureKey == null) return false
        if (isAdmin(context)) return true
        return getFeatureVisibility(context, featureKey) == "allowed"
    }

    /**
     * Admins never have features hidden, and a null context or key gives false.
     */
    @JvmStatic
    fun isFeatureHidden(context: Context?, featureKey: String?): Boolean {
        if (context == null || featureKey == null) return false
        if (isAdmin(context)) return false
        return getFeatureVisibility(context, featureKey) == "hidden"
    }

    /**
     * A null context or key gives false here as well, even though getFeatureVisibility would
     * return "hidden" for it.
     */
    @JvmStatic
    fun isFeatureLocked(context: Context?, featureKey: String?): Boolean {
        if (context == null || featureKey == null) return false
        if (isAdmin(context)) return false
        return getFeatureVisibility(context, featureKey) == "locked"
    }

    /**
     * A token that is stored but cannot be decrypted counts as no session.
     */
    @JvmStatic
    fun hasSavedSession(context: Context?): Boolean {
        return getSavedToken(context).isNotBlank()
    }

    /**
     * Removes every key in the session file, including the token and the engagement data, and then
     * bumps the version so observers see the sign-out.
     */
    @JvmStatic
    fun clearSession(context: Context?) {
        if (context == null) return
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().clear().apply()
        bumpSessionVersion()
    }
}
