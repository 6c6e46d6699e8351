/*
 * Keeps a family's shared spoken codeword vault in a private preferences file, checks spoken
 * phrases against it, and relays it to a server, encrypted with a key derived from the family
 * code. All writes go through saveVaultLocally, which stores codes as trimmed uppercase text and
 * marks the vault initialized. The getters read the stored values back and return fixed defaults
 * when the context is null. rotateCodeword and pullVaultFromServerRelay both end in
 * saveVaultLocally. Push, pull and the duress alarm send HTTP requests one after another on a
 * single background thread, and verifySpokenCode may queue the duress alarm before it returns.
 */
package de.melsatro.sentinel.voicesafe

import android.content.Context
import android.util.Log
import de.melsatro.sentinel.R
import de.melsatro.sentinel.logging.SentinelTelemetryManager
import de.melsatro.sentinel.sync.ServerConfig
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * VoiceSafeManager - Familien AI-Stimmenschutz
 * Verwaltet Familien-Tresoren mit AES-256-GCM-Verschlüsselung.
 */
object VoiceSafeManager {

    private const val TAG = "VoiceSafeManager"
    /**
     * Every getter and writer in this object opens this one preferences file by name, so all vault
     * fields share a single store.
     */
    private const val PREF_NAME = "sentinel_voice_safe_vault"
    private const val KEY_FAMILY_CODE = "vs_family_code"
    private const val KEY_FAMILY_NAME = "vs_family_name"
    private const val KEY_MEMBER_NAME = "vs_member_name"
    private const val KEY_ACTIVE_CODEWORD = "vs_active_codeword"
    private const val KEY_QUESTION_HINT = "vs_question_hint"
    private const val KEY_DURESS_CODE = "vs_duress_code"
    private const val KEY_PREVIOUS_CODEWORD = "vs_previous_codeword"
    private const val KEY_VAULT_VERSION = "vs_vault_version"
    private const val KEY_LAST_SYNC_TS = "vs_last_sync_ts"
    /**
     * saveVaultLocally sets this flag to true on every call, and nothing in this object clears it.
     * isConfigured also requires a non-empty active codeword.
     */
    private const val KEY_IS_INITIALIZED = "vs_is_initialized"

    /**
     * The 12-byte IV is written in front of the ciphertext, and decryptVaultPayload reads the
     * first 12 bytes back as the IV.
     */
    private const val GCM_IV_LENGTH = 12
    /**
     * The tag length is given in bits, so GCM appends a 16-byte tag. That is why
     * decryptVaultPayload needs at least 12 + 16 bytes.
     */
    private const val GCM_TAG_LENGTH = 128

    /**
     * One worker thread runs push, pull and duress requests in the order they were queued. A push
     * queued by rotateCodeword therefore starts only after any earlier request has finished.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Both methods are called on the executor thread for network outcomes, so callers that update
     * views must post back to the main thread themselves.
     */
    interface SyncCallback {
        fun onSuccess(message: String)
        fun onError(error: String)
    }

    /**
     * Prüft, ob der Familienschutz (VoiceSafe) auf diesem Gerät aktiviert ist.
     */
    @JvmStatic
    fun isConfigured(context: Context?): Boolean {
        if (context == null) return false
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // The flag alone is not enough, because saveVaultLocally also accepts an empty active
        // codeword.
        return prefs.getBoolean(KEY_IS_INITIALIZED, false) && getActiveCodeword(context).isNotEmpty()
    }

    /**
     * The getters below share one pattern. A null context returns a fixed default. Otherwise they
     * return the stored value, with the elvis fallback covering a stored null.
     */
    @JvmStatic
    fun getFamilyCode(context: Context?): String {
        if (context == null) return ""
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_FAMILY_CODE, "") ?: ""
    }

    @JvmStatic
    fun getFamilyName(context: Context?): String {
        // Without a context the localized resource cannot be read, so a hard-coded fallback is
        // returned. With a context, the resource string is the default for a missing key.
        if (context == null) return "Familie"
        val defaultName = context.getString(R.string.voicesafe_default_family_name)
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_FAMILY_NAME, defaultName) ?: defaultName
    }

    @JvmStatic
    fun getMemberName(context: Context?): String {
        if (context == null) return "Ich"
        val defaultName = context.getString(R.string.voicesafe_default_member_name)
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_MEMBER_NAME, defaultName) ?: defaultName
    }

    @JvmStatic
    fun getActiveCodeword(context: Context?): String {
        if (context == null) return ""
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_ACTIVE_CODEWORD, "") ?: ""
    }

    @JvmStatic
    fun getQuestionHint(context: Context?): String {
        if (context == null) return ""
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_QUESTION_HINT, "") ?: ""
    }

    @JvmStatic
    fun getPreviousCodeword(context: Context?): String {
        if (context == null) return ""
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_PREVIOUS_CODEWORD, "") ?: ""
    }

    @JvmStatic
    fun getDuressCode(context: Context?): String {
        if (context == null) return ""
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_DURESS_CODE, "") ?: ""
    }

    @JvmStatic
    fun getVaultVersion(context: Context?): Int {
        // The default of 1 matches the floor that saveVaultLocally applies, so a vault that was
        // never versioned and is rotated once gets version 2.
        if (context == null) return 1
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getInt(KEY_VAULT_VERSION, 1)
    }

    @JvmStatic
    fun getLastSyncTimestamp(context: Context?): Long {
        // 0 means no save or sync has been recorded yet.
        if (context == null) return 0L
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getLong(KEY_LAST_SYNC_TS, 0L)
    }

    /**
     * Speichert den Familienvault lokal in den SharedPreferences.
     */
    @JvmStatic
    fun saveVaultLocally(
        context: Context?,
        familyCode: String,
        familyName: String,
        memberName: String,
        activeCodeword: String,
        questionHint: String,
        duressCode: String?,
        previousCodeword: String?,
        version: Int
    ) {
        if (context == null) return
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // All fields are written in one editor and committed with apply(), so they change together
        // in memory at once while the disk write finishes in the background.
        prefs.edit().apply {
            // Codes are trimmed and uppercased so that verification and key derivation see one
            // form, e.g. " fam-123456 " becomes "FAM-123456". Names and the hint keep their case.
            putString(KEY_FAMILY_CODE, familyCode.trim().uppercase())
            putString(KEY_FAMILY_NAME, familyName.trim())
            putString(KEY_MEMBER_NAME, memberName.trim())
            putString(KEY_ACTIVE_CODEWORD, activeCodeword.trim().uppercase())
            putString(KEY_QUESTION_HINT, questionHint.trim())
            // A null duress or previous codeword is stored as an empty string, which
            // verifySpokenCode treats as not set.
            putString(KEY_DURESS_CODE, duressCode?.trim()?.uppercase() ?: "")
            putString(KEY_PREVIOUS_CODEWORD, previousCodeword?.trim()?.uppercase() ?: "")
            // Versions below 1, such as 0 or -3, are stored as 1.
            putInt(KEY_VAULT_VERSION, version.coerceAtLeast(1))
            // The timestamp is refreshed on every local save, not only after a successful server
            // sync.
            putLong(KEY_LAST_SYNC_TS, System.currentTimeMillis())
            putBoolean(KEY_IS_INITIALIZED, true)
            apply()
        }
    }

    /**
     * Führt eine sanfte Rotation des Codeworts durch; das bisherige Codewort bleibt als vorheriges gültig.
     */
    @JvmStatic
    fun rotateCodeword(
        context: Context?,
        newCodeword: String,
        newQuestionHint: String?,
        newDuressCode: String?,
        callback: SyncCallback?
    ) {
        if (context == null) return
        // The old code is read before saving, so the replaced code becomes the previous codeword.
        // Any older previous codeword is overwritten, so only one earlier generation stays valid.
        val oldCode = getActiveCodeword(context)
        // A stored version of 3 yields 4, and the push then reports that value to the server.
        val newVersion = getVaultVersion(context) + 1

        saveVaultLocally(
            context = context,
            familyCode = getFamilyCode(context),
            familyName = getFamilyName(context),
            memberName = getMemberName(context),
            activeCodeword = newCodeword,
            questionHint = if (!newQuestionHint.isNullOrBlank()) newQuestionHint.trim() else getQuestionHint(context),
            duressCode = if (!newDuressCode.isNullOrBlank()) newDuressCode.trim() else getDuressCode(context),
            previousCodeword = oldCode,
            version = newVersion
        )

        // The local save is already committed here and stays in place whatever the push does. The
        // callback reports only the push result. Because apply() updates memory at once,
        // isConfigured inside the push already sees the new values.
        pushVaultToServerRelay(context, callback)
    }

    /**
     * Generiert einen sicheren, menschlich ausprechbaren Familien-Code (z.B. "FAM-842194").
     */
    @JvmStatic
    fun generateRandomFamilyCode(): String {
        val rand = SecureRandom()
        // nextInt(900000) gives 0 to 899999, and adding 100000 gives 100000 to 999999. The result
        // always has six digits, e.g. 42 becomes FAM-100042.
        val num = rand.nextInt(900000) + 100000 // 6-stellig
        return "FAM-$num"
    }

    /**
     * Verifiziert das gesprochene Codewort gegen den lokal gespeicherten Tresor.
     */
    @JvmStatic
    fun verifySpokenCode(context: Context?, spokenCode: String?): VerificationResult {
        if (context == null || spokenCode == null) return VerificationResult.INVALID

        // The text is uppercased and every character outside the allowed class is removed, spaces
        // and punctuation included, so "Blauer Himmel!" becomes "BLAUERHIMMEL".
        val cleanSpoken = spokenCode.trim().uppercase()
            .replace(Regex("[^A-Z0-9ÄÖÜß-]"), "") // Bereinigen für robusten Match

        // Input made only of removed characters, e.g. "?!", returns INVALID before the duress code
        // is checked.
        if (cleanSpoken.isEmpty()) return VerificationResult.INVALID

        // Stored values are cleaned with the same pattern, so spaces inside a stored codeword do
        // not prevent a match.
        val active = getActiveCodeword(context).uppercase().replace(Regex("[^A-Z0-9ÄÖÜß-]"), "")
        val duress = getDuressCode(context).uppercase().replace(Regex("[^A-Z0-9ÄÖÜß-]"), "")
        val previous = getPreviousCodeword(context).uppercase().replace(Regex("[^A-Z0-9ÄÖÜß-]"), "")

        // The duress code counts only outside the active and the previous codeword, so a codeword
        // that contains it still verifies.
        val outsideCodewords = listOf(active, previous).filter { it.isNotEmpty() }.fold(cleanSpoken) { rest, word -> rest.replace(word, " ") }
        // The duress check runs before the codeword checks, so a phrase holding both the active
        // codeword and the duress code outside it returns DURESS_ALARM.
        if (duress.isNotEmpty() && (cleanSpoken == duress || outsideCodewords.contains(duress))) {
            // STILLER BEDROHUNGSALARM AUSGELÖST!
            triggerSilentDuressAlarm(context, context.getString(R.string.voicesafe_duress_call_note))
            // The alarm is only queued on the executor, so this result returns at once without
            // waiting for the server.
            return VerificationResult.DURESS_ALARM
        }

        // Containment lets the codeword sit inside a longer sentence, e.g. "ICHSAGEBLAUERHIMMEL"
        // matches BLAUERHIMMEL.
        if (active.isNotEmpty() && (cleanSpoken == active || cleanSpoken.contains(active))) {
            return VerificationResult.VALID
        }

        // The previous codeword is tried only after the active one fails, which keeps the old code
        // accepted during a rotation.
        if (previous.isNotEmpty() && (cleanSpoken == previous || cleanSpoken.contains(previous))) {
            return VerificationResult.PREVIOUS_VALID
        }

        return VerificationResult.INVALID
    }

    /**
     * Of these results, only DURESS_ALARM comes with a side effect: verifySpokenCode queues a
     * server alarm before returning it.
     */
    enum class VerificationResult {
        VALID,          // Aktuelles Codewort erkannt
        PREVIOUS_VALID, // Vorheriges Codewort erkannt
        DURESS_ALARM,   // Stilles, gefährliches Notsignal
        INVALID         // Nicht verifiziert
    }

    /**
     * Leitet einen 32-Byte AES-256 Schlüssel per SHA-256 aus dem FamilyCode ab
     * Salt: "AIA_VOICE_SAFE_ZERO_KNOWLEDGE_SALT_2026"
     */
    @JvmStatic
    @Throws(NoSuchAlgorithmException::class)
    fun deriveKeyFromFamilyCode(familyCode: String): SecretKeySpec {
        val salt = "AIA_VOICE_SAFE_ZERO_KNOWLEDGE_SALT_2026".toByteArray(StandardCharsets.UTF_8)
        // The fixed salt is hashed in front of the normalized family code, and the 32-byte SHA-256
        // output is used directly as the AES-256 key.
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(salt)
        // Trimming and uppercasing make "fam-123456" and "FAM-123456" derive the same key,
        // matching the form saveVaultLocally stores.
        val keyBytes = digest.digest(familyCode.trim().uppercase().toByteArray(StandardCharsets.UTF_8))
        return SecretKeySpec(keyBytes, "AES")
    }

    /**
     * Verschlüsselt den Familien-Payload mit AES-256-GCM.
     */
    @JvmStatic
    fun encryptVaultPayload(familyCode: String, vaultJson: JSONObject): String? {
        try {
            val key = deriveKeyFromFamilyCode(familyCode)
            val iv = ByteArray(GCM_IV_LENGTH)
            // A fresh random IV on each call makes the same vault encrypt differently every time,
            // since GCM needs a new IV for each message under one key.
            SecureRandom().nextBytes(iv)

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val parameterSpec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(Cipher.ENCRYPT_MODE, key, parameterSpec)

            // doFinal returns the ciphertext with the 16-byte tag appended, so the output is the
            // payload length plus 16.
            val ciphertext = cipher.doFinal(vaultJson.toString().toByteArray(StandardCharsets.UTF_8))

            // IV + Ciphertext kombinieren
            val combined = ByteArray(iv.size + ciphertext.size)
            // The layout is the IV followed by ciphertext and tag, and decryptVaultPayload splits
            // at the same offset. A 100-byte JSON gives 12 + 100 + 16 = 128 bytes, which Base64
            // encodes to 172 characters.
            System.arraycopy(iv, 0, combined, 0, iv.size)
            System.arraycopy(ciphertext, 0, combined, iv.size, ciphertext.size)

            return Base64.getEncoder().encodeToString(combined)
        } catch (e: Throwable) {
            // Any failure is logged and becomes null, which the push path reports as an encryption
            // error.
            Log.e(TAG, "Encryption error: " + e.message)
            return null
        }
    }

    /**
     * Entschlüsselt und validiert den Familienvault mit AES-GCM.
     */
    @JvmStatic
    fun decryptVaultPayload(familyCode: String, encryptedBase64: String): JSONObject? {
        try {
            val key = deriveKeyFromFamilyCode(familyCode)
            // Malformed Base64 throws IllegalArgumentException, which the catch below turns into
            // null.
            val combined = Base64.getDecoder().decode(encryptedBase64)

            // Input shorter than IV plus tag, e.g. 27 bytes, cannot hold a tag and is rejected
            // before the cipher is set up.
            if (combined.size < GCM_IV_LENGTH + 16) return null

            val iv = ByteArray(GCM_IV_LENGTH)
            System.arraycopy(combined, 0, iv, 0, iv.size)

            val ciphertext = ByteArray(combined.size - iv.size)
            System.arraycopy(combined, iv.size, ciphertext, 0, ciphertext.size)

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val parameterSpec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec)

            // doFinal checks the GCM tag. A different family code or altered bytes throw an
            // exception here, which ends as null.
            val decrypted = cipher.doFinal(ciphertext)
            // Plaintext that is not valid JSON also throws and returns null.
            return JSONObject(String(decrypted, StandardCharsets.UTF_8))
        } catch (e: Throwable) {
            Log.e(TAG, "Decryption failed: " + e.message)
            return null
        }
    }

    /**
     * Sendet den Familien-Tresor verschlüsselt an den Server-Relay.
     */
    @JvmStatic
    fun pushVaultToServerRelay(context: Context?, callback: SyncCallback?) {
        // This error reaches the callback on the caller's own thread, unlike the outcomes reported
        // from the executor.
        if (context == null || !isConfigured(context)) {
            callback?.onError(context?.getString(R.string.voicesafe_not_configured) ?: "Familienschutz ist noch nicht vollständig eingerichtet.")
            return
        }

        // The task keeps only the application context, so a queued request does not hold on to an
        // Activity.
        val appContext = context.applicationContext
        executor.execute {
            try {
                val baseUrl = ServerConfig.getServerUrl(appContext)
                val endpoint = "$baseUrl/api/v1/sentinel/family/vault/sync"
                val code = getFamilyCode(appContext)

                // Erstelle Klartext-Payload
                val vaultJson = JSONObject().apply {
                    put("family_name", getFamilyName(appContext))
                    put("active_codeword", getActiveCodeword(appContext))
                    put("question_hint", getQuestionHint(appContext))
                    put("duress_code", getDuressCode(appContext))
                    put("previous_codeword", getPreviousCodeword(appContext))
                    put("version", getVaultVersion(appContext))
                    put("timestamp", System.currentTimeMillis())
                }

                val encryptedPayload = encryptVaultPayload(code, vaultJson)
                if (encryptedPayload == null) {
                    callback?.onError(appContext.getString(R.string.voicesafe_encrypt_error))
                    return@execute
                }

                // The outer request body carries the family code, device id, member name and
                // version beside the encrypted payload.
                val requestBody = JSONObject().apply {
                    put("family_code", code)
                    put("encrypted_payload", encryptedPayload)
                    put("device_id", SentinelTelemetryManager.getOrCreateDeviceId(appContext))
                    put("member_name", getMemberName(appContext))
                    put("version", getVaultVersion(appContext))
                }

                val url = URL(endpoint)
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    // Connecting and reading each time out after 8 seconds. The exception is
                    // caught below and reported as a network error.
                    connectTimeout = 8000
                    readTimeout = 8000
                    doOutput = true
                }

                // use closes the stream after writing. Reading responseCode next sends the request
                // and waits for the status.
                connection.outputStream.use { os ->
                    os.write(requestBody.toString().toByteArray(StandardCharsets.UTF_8))
                    os.flush()
                }

                val responseCode = connection.responseCode
                // Only a 2xx status refreshes the sync timestamp and reports success.
                if (responseCode in 200..299) {
                    val prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    prefs.edit().apply {
                        putLong(KEY_LAST_SYNC_TS, System.currentTimeMillis())
                        apply()
                    }
                    callback?.onSuccess(appContext.getString(R.string.voicesafe_sync_success))
                } else {
                    // Any other status is formatted into the failure message, e.g. 500.
                    callback?.onError(appContext.getString(R.string.voicesafe_server_sync_failed, responseCode))
                }
            } catch (e: Exception) {
                // Only Exception is caught here, so network, URL and JSON failures all map to the
                // network error text with the exception message.
                Log.e(TAG, "Sync error: " + e.message)
                callback?.onError(appContext.getString(R.string.voicesafe_network_error, e.message ?: ""))
            }
        }
    }

    /**
     * Zieht den verschlüsselten Vault vom Server-Relay und entschlüsselt diesen zum Beitritt.
     */
    @JvmStatic
    fun pullVaultFromServerRelay(context: Context?, familyCode: String?, callback: SyncCallback?) {
        // A null context or a blank code fails right away on the caller's thread.
        if (context == null || familyCode.isNullOrBlank()) {
            callback?.onError(context?.getString(R.string.voicesafe_invalid_family_code) ?: "Ungültiger Familien-Code.")
            return
        }

        val appContext = context.applicationContext
        executor.execute {
            try {
                val baseUrl = ServerConfig.getServerUrl(appContext)
                // The code is normalized the same way as in saveVaultLocally and key derivation,
                // so decryption derives the same key the pushing device used.
                val code = familyCode.trim().uppercase()
                val deviceId = SentinelTelemetryManager.getOrCreateDeviceId(appContext)
                // The local member name is kept, because the encrypted payload carries none.
                val memberName = getMemberName(appContext)
                // The member name is URL-encoded because it may contain spaces or umlauts.
                val endpoint = "$baseUrl/api/v1/sentinel/family/vault/$code?device_id=$deviceId&member_name=${URLEncoder.encode(memberName, "UTF-8")}"

                val url = URL(endpoint)
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 8000
                    readTimeout = 8000
                }

                val responseCode = connection.responseCode
                // Only exactly 200 counts as found here, while push accepts the whole 2xx range.
                if (responseCode == 200) {
                    val response = BufferedReader(InputStreamReader(connection.inputStream, StandardCharsets.UTF_8)).use { reader ->
                        val sb = StringBuilder()
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            sb.append(line)
                        }
                        sb.toString()
                    }

                    val jsonResp = JSONObject(response)
                    // Any status other than "ok" reports the server's message, or a generic error
                    // if the response has none.
                    if ("ok" == jsonResp.optString("status")) {
                        // getString throws if the field is missing, and the catch below reports
                        // that as a network error.
                        val encryptedPayload = jsonResp.getString("encrypted_payload")
                        val vaultJson = decryptVaultPayload(code, encryptedPayload)
                        if (vaultJson != null) {
                            // Missing fields fall back to defaults. An empty active codeword is
                            // saved as is, and isConfigured then stays false.
                            val fName = vaultJson.optString("family_name", "Familie")
                            val cWord = vaultJson.optString("active_codeword", "")
                            val qHint = vaultJson.optString("question_hint", "")
                            val dCode = vaultJson.optString("duress_code", "")
                            val pCode = vaultJson.optString("previous_codeword", "")
                            val version = vaultJson.optInt("version", 1)

                            // The whole local vault is replaced, marked initialized and
                            // time-stamped before success is reported with the family name.
                            saveVaultLocally(
                                appContext, code, fName, memberName, cWord, qHint, dCode, pCode, version
                            )
                            callback?.onSuccess(appContext.getString(R.string.voicesafe_pull_success, fName))
                        } else {
                            callback?.onError(appContext.getString(R.string.voicesafe_decrypt_failed))
                        }
                    } else {
                        callback?.onError(jsonResp.optString("message", appContext.getString(R.string.diag_sync_unknown_error)))
                    }
                } else {
                    callback?.onError(appContext.getString(R.string.voicesafe_server_code_not_found, responseCode))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Pull error: " + e.message)
                callback?.onError(appContext.getString(R.string.voicesafe_network_error, e.message ?: ""))
            }
        }
    }

    /**
     * Meldet einen stillen Bedrohungsalarm an das Backend.
     */
    @JvmStatic
    fun triggerSilentDuressAlarm(context: Context?, note: String?) {
        if (context == null) return
        val appContext = context.applicationContext
        // The alarm is sent in the background with no callback, and its outcome is only logged.
        executor.execute {
            try {
                val baseUrl = ServerConfig.getServerUrl(appContext)
                val endpoint = "$baseUrl/api/v1/sentinel/family/duress"

                val requestBody = JSONObject().apply {
                    put("family_code", getFamilyCode(appContext))
                    put("device_id", SentinelTelemetryManager.getOrCreateDeviceId(appContext))
                    put("member_name", getMemberName(appContext))
                    // A null note is replaced by a fixed default text.
                    put("note", note ?: "Stiller Bedrohungscode ausgelöst")
                }

                val url = URL(endpoint)
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    // Connecting and reading each time out after 6 seconds, shorter than the vault
                    // sync requests.
                    connectTimeout = 6000
                    readTimeout = 6000
                    doOutput = true
                }

                connection.outputStream.use { os ->
                    os.write(requestBody.toString().toByteArray(StandardCharsets.UTF_8))
                    os.flush()
                }

                // Reading responseCode sends the request, and the status is only logged.
                Log.i(TAG, "Silent duress alarm sent, response code: ${connection.responseCode}")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send silent duress: " + e.message)
            }
        }
    }
}
