/*
 * Builds a per-app inventory of installed packages for a firewall and privacy UI: names, install
 * source, version, firewall and notification settings, a heuristic risk score with readable
 * factors, and inferred dependencies. getInstalledApps does the PackageManager scan and scoring.
 * getInstalledAppsJson wraps that list in a status response with totals from FirewallRuleStore.
 * Both keep a 60-second cache that only covers calls without icons, and invalidateCache clears
 * both. hasInternetPermission reads the cached list when it can, and getWebApkInfo separately
 * works out whether a package is a browser-generated WebAPK and which browser hosts it.
 */
package de.melsatro.sentinel.data

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Base64
import android.util.Log

import de.melsatro.sentinel.logging.AppIntelligenceSyncManager
import de.melsatro.sentinel.vpn.SentinelVpnService

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

object AppListManager {
    private const val TAG = "AppListManager"

    /**
     * The all-default instance means "not a WebAPK"; getWebApkInfo returns it for blank names,
     * non-WebAPK packages and lookup failures.
     */
    data class WebApkInfo(
        @JvmField val isWebApk: Boolean = false,
        @JvmField val parentPackage: String = "",
        @JvmField val parentLabel: String = ""
    )

    /**
     * Mutable record filled in one pass inside getInstalledApps and then serialized field by field
     * in getInstalledAppsJson. Callers of the cached list receive these same instances, so
     * changing a field changes the cached copy.
     */
    class AppEntry {
        @JvmField var packageName: String = ""
        @JvmField var appName: String = ""
        /**
         * Raw per-app firewall mode string from FirewallRuleStore; isBlocked is derived from it by
         * comparing with "block".
         */
        @JvmField var mode: String = ""
        @JvmField var notifyMode: String = ""
        /**
         * Despite the name, this is true whenever notifyMode is anything other than "disabled".
         */
        @JvmField var notifyBlocked: Boolean = false
        @JvmField var isBlocked: Boolean = false
        @JvmField var isSideload: Boolean = false
        @JvmField var isDebuggable: Boolean = false
        @JvmField var hasAccessibility: Boolean = false
        @JvmField var hasOverlay: Boolean = false
        @JvmField var isSystemApp: Boolean = false
        @JvmField var isUpdatedSystemApp: Boolean = false
        /**
         * Only filled when icons were requested; otherwise stays null and the JSON omits the
         * "icon" key.
         */
        @JvmField var iconBase64: String? = null
        /**
         * Always clamped to 0..100 before it is stored.
         */
        @JvmField var riskScore: Int = 0
        /**
         * Holds both weighted factors and the synergy and user-feedback notes, so its length is
         * not the number of scored weights.
         */
        @JvmField var riskFactors: MutableList<String> = mutableListOf()
        @JvmField var userFeedback: String = ""
        @JvmField var appDesc: String? = null
        @JvmField var versionCode: Long = 0
        @JvmField var versionName: String = ""
        @JvmField var appCategory: String? = null
        @JvmField var adBlockEnabled: Boolean = true
        @JvmField var targetSdkVersion: Int = 0
        @JvmField var minSdkVersion: Int = 0
        @JvmField var installerName: String = ""
        @JvmField var usesCleartextTraffic: Boolean = false
        @JvmField var recommendation: String? = null
        @JvmField var permissionCount: Int = 0
        @JvmField var usedDependencies: MutableList<String> = mutableListOf()
        /**
         * Defaults to true; the scan overwrites it from the requested-permission list.
         */
        @JvmField var hasInternet: Boolean = true
    }

    /**
     * One TTL shared by both caches: an entry is served only while less than 60,000 ms have passed
     * since it was built.
     */
    private const val CACHE_TTL_MS = 60_000L
    /**
     * The JSON string cache and the list cache below have separate timestamps, so one can be fresh
     * while the other is stale or empty.
     */
    @Volatile private var sCachedAppsJson: String? = null
    @Volatile private var sCacheTimestamp: Long = 0
    @Volatile private var sCachedAppsList: List<AppEntry>? = null
    @Volatile private var sAppsListCacheTimestamp: Long = 0

    @JvmStatic
    @Synchronized
    fun invalidateCache() {
        sCachedAppsJson = null
        sCacheTimestamp = 0
        sCachedAppsList = null
        sAppsListCacheTimestamp = 0
    }

    @JvmStatic
    suspend fun getInstalledAppsAsync(context: Context, includeIcons: Boolean = false): List<AppEntry> = withContext(Dispatchers.IO) {
        getInstalledApps(context, includeIcons)
    }

    @JvmStatic
    fun getInstalledApps(context: Context, includeIcons: Boolean): List<AppEntry> {
        val now = System.currentTimeMillis()
        val cachedList = sCachedAppsList

        // Return cached list of AppEntry if icons are not requested and cache is fresh
        if (!includeIcons && cachedList != null && (now - sAppsListCacheTimestamp) < CACHE_TTL_MS) {
            return cachedList
        }

        val result = mutableListOf<AppEntry>()
        val pm = context.packageManager
        val store = FirewallRuleStore(context)
        // A failure loading cached reputations is swallowed and gives an empty map, which only
        // leaves appDesc null for every app.
        val intelCache = try {
            AppIntelligenceSyncManager.loadCachedReputations(store)
        } catch (e: Exception) {
            emptyMap()
        }

        // Permissions are needed for the risk factors and hasInternet, and shared library files
        // are needed for the dependency list. If this call throws, an empty list is returned and
        // nothing is cached, so the next call retries.
        val installedPackages = try {
            pm.getInstalledPackages(PackageManager.GET_PERMISSIONS or PackageManager.GET_SHARED_LIBRARY_FILES)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get installed packages: ${e.message}")
            return result
        }

        val myPkg = context.packageName

        // Query launchable activities once instead of once per package
        val launchablePkgs = mutableSetOf<String>()
        try {
            val launchIntent = Intent(Intent.ACTION_MAIN, null).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            }
            val resolvedActivities = pm.queryIntentActivities(launchIntent, 0)
            for (info in resolvedActivities) {
                info.activityInfo?.packageName?.let { launchablePkgs.add(it) }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to batch query launchable activities: ${e.message}")
        }

        // Covers all packages, including this app and system components, so that package names
        // seen as installers or providers can be shown by label.
        val appLabelMap = mutableMapOf<String, String>()
        for (pkg in installedPackages) {
            val name = pkg.packageName ?: continue
            val appInf = pkg.applicationInfo
            appLabelMap[name] = if (appInf != null) {
                pm.getApplicationLabel(appInf).toString()
            } else {
                name
            }
        }

        for (pkgInfo in installedPackages) {
            val pkg = pkgInfo.packageName ?: continue
            // This app is never listed, so hasInternetPermission always falls back to a live query
            // for its own package.
            if (pkg == myPkg) continue

            val perms = pkgInfo.requestedPermissions
            // A null requested-permissions array, meaning the package requests nothing, counts as
            // no INTERNET.
            val hasInternet = perms?.any { it == Manifest.permission.INTERNET } ?: false

            // Packages without ApplicationInfo are skipped entirely and do not appear in the
            // result.
            val appInfo = pkgInfo.applicationInfo ?: continue
            val isSys = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            val isUpdatedSys = (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            // longVersionCode exists from API 28; older devices widen the int versionCode so the
            // reputation key format stays the same.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pkgInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pkgInfo.versionCode.toLong()
            }
            val versionName = pkgInfo.versionName ?: ""
            // Only these nine platform categories are named. Any other value gives null, and then
            // "app_category" is left out of the JSON.
            val category = when (appInfo.category) {
                android.content.pm.ApplicationInfo.CATEGORY_GAME -> "GAME"
                android.content.pm.ApplicationInfo.CATEGORY_AUDIO -> "AUDIO"
                android.content.pm.ApplicationInfo.CATEGORY_VIDEO -> "VIDEO"
                android.content.pm.ApplicationInfo.CATEGORY_IMAGE -> "IMAGE"
                android.content.pm.ApplicationInfo.CATEGORY_SOCIAL -> "SOCIAL"
                android.content.pm.ApplicationInfo.CATEGORY_NEWS -> "NEWS"
                android.content.pm.ApplicationInfo.CATEGORY_MAPS -> "MAPS"
                android.content.pm.ApplicationInfo.CATEGORY_PRODUCTIVITY -> "PRODUCTIVITY"
                android.content.pm.ApplicationInfo.CATEGORY_ACCESSIBILITY -> "ACCESSIBILITY"
                else -> null
            }

            val cacheKey = "${pkg}:${versionCode}"
            // Tries the version-specific key first and falls back to the package-wide key. For
            // example, version 42 of "com.example" tries "com.example:42" and then "com.example".
            val reputation = intelCache[cacheKey] ?: intelCache[pkg]

            val entry = AppEntry().apply {
                packageName = pkg
                appName = appLabelMap[pkg] ?: pkg
                isSystemApp = isSys
                isUpdatedSystemApp = isUpdatedSys
                this.versionCode = versionCode
                this.versionName = versionName
                this.appCategory = category
                mode = store.getAppMode(pkg)
                notifyMode = store.getAppNotificationMode(pkg)
                notifyBlocked = notifyMode != "disabled"
                isBlocked = mode == "block"
                userFeedback = store.getAppUserFeedback(pkg)
                this.adBlockEnabled = store.isAppAdBlockEnabled(pkg)
                this.targetSdkVersion = appInfo.targetSdkVersion
                this.minSdkVersion = appInfo.minSdkVersion
                this.usesCleartextTraffic = (appInfo.flags and ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0
                this.appDesc = reputation?.appDesc
                this.hasInternet = hasInternet

                // Installer Detection (Source-Detection)
                val installerPkg = if (!isSys) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            pm.getInstallSourceInfo(pkg).installingPackageName
                        } else {
                            @Suppress("DEPRECATION")
                            pm.getInstallerPackageName(pkg)
                        }
                    } catch (e: Exception) { null }
                } else null

                // Order matters because system apps match first regardless of installer. Any other
                // non-empty installer is shown by its label when that package is installed,
                // otherwise by its raw package name.
                this.installerName = when {
                    isSys -> "System / Werkseinstellung"
                    installerPkg == "com.android.vending" -> "Google Play Store"
                    installerPkg == "org.fdroid.fdroid" || installerPkg == "org.fdroid.fdroid.privileged" -> "F-Droid (Open Source)"
                    !installerPkg.isNullOrEmpty() -> "Sideload via ${appLabelMap[installerPkg] ?: installerPkg}"
                    else -> "Manuell / Sideload"
                }

                // Compute Risk Score (Multi-dimensional heuristic)
                val factors = mutableListOf<String>()
                val factorWeights = mutableListOf<Int>()
                // Any non-system app counts as sideloaded unless its installer is exactly the Play
                // Store or "org.fdroid.fdroid"; an unknown (null) installer counts as sideloaded.
                val isSideload = !isSys && (installerPkg == null || (installerPkg != "com.android.vending" && installerPkg != "org.fdroid.fdroid"))
                if (isSideload) {
                    factorWeights.add(25)
                    factors.add("Installation außerhalb des Play Store / F-Droid (Sideload-Risiko)")
                }
                val isDebug = (appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                if (isDebug && !isSys) {
                    factorWeights.add(15)
                    factors.add("App ist im Entwickler-/Debugmodus kompiliert")
                }
                // The two ranges do not overlap. A targetSdkVersion of 0, or 31 and above, adds no
                // factor.
                if (this.targetSdkVersion in 1..28) {
                    factorWeights.add(20)
                    factors.add("Veraltetes Ziel-SDK (${this.targetSdkVersion}): Umgeht neuere Android-Datenschutzschilde")
                } else if (this.targetSdkVersion in 29..30) {
                    factorWeights.add(10)
                    factors.add("Älteres Ziel-SDK (${this.targetSdkVersion})")
                }
                if (usesCleartextTraffic && !isSys) {
                    factorWeights.add(5)
                    factors.add("Erlaubt im Manifest unverschlüsselten Klartextverkehr")
                }

                var hasA11y = false
                var hasOvl = false
                if (perms != null) {
                    for (p in perms) {
                        if (p != null) {
                            // The case-insensitive substring test matches any requested permission
                            // whose name contains "accessibility", not only
                            // BIND_ACCESSIBILITY_SERVICE. Null array elements are skipped.
                            if (p.contains("ACCESSIBILITY", ignoreCase = true) || p == Manifest.permission.BIND_ACCESSIBILITY_SERVICE) {
                                hasA11y = true
                            }
                            if (p == Manifest.permission.SYSTEM_ALERT_WINDOW) {
                                hasOvl = true
                            }
                        }
                    }
                }

                if (hasA11y && !isSys) {
                    factorWeights.add(20)
                    factors.add("Besitzt Zugriff auf Android-Bedienungshilfen (Eingabehilfe-Risiko)")
                }
                if (hasOvl && !isSys) {
                    factorWeights.add(15)
                    factors.add("Berechtigung zum Einblenden über anderen Apps (Overlay-Risiko)")
                }

                // These flags are stored whether or not the app is a system app, although the
                // matching score factors only apply to non-system apps.
                this.isSideload = isSideload
                isDebuggable = isDebug
                this.hasAccessibility = hasA11y
                this.hasOverlay = hasOvl

                // Counts requested permissions as declared, not granted ones; more than 25 adds 10
                // points for non-system apps.
                this.permissionCount = perms?.size ?: 0
                if (this.permissionCount > 25 && !isSys) {
                    factorWeights.add(10)
                    factors.add("Sehr hoher Berechtigungsumfang (${this.permissionCount} Berechtigungen)")
                }

                // Factors from observed network traffic
                val hasPlaintextHttp = store.hasAppPlaintextHttp(pkg)
                if (hasPlaintextHttp) {
                    factorWeights.add(25)
                    factors.add("Aktiver unverschlüsselter HTTP-Datenverkehr auf Port 80 (letzte 7 Tage)")
                }

                val hasSensitiveLeak = store.hasAppSensitiveCleartextParam(pkg)
                if (hasSensitiveLeak && !isSys) {
                    factorWeights.add(20)
                    factors.add("Anonymisierte Analyse: Unverschlüsselte Übertragung empfindlicher Schlüsselwörter (Token/Standort)")
                }

                val hasTracking = store.hasAppCleartextTracking(pkg)
                if (hasTracking && !isSys) {
                    factorWeights.add(15)
                    factors.add("Anonymisierte Analyse: Unverschlüsselte Anfragen an Analytics-/Tracking-Pfade")
                }

                val bgDrain = store.getAppBackgroundDrainRatio(pkg)
                // The ratio comes from the store as a 0..1 fraction; for example 0.75 adds 15
                // points and is shown as "75%".
                if (bgDrain > 0.6f && !isSys) {
                    factorWeights.add(15)
                    factors.add("Hohe Hintergrund-Netzwerkaktivität (${(bgDrain * 100).toInt()}% im Hintergrund)")
                }

                val destArr = store.getAppRecentDestinations(pkg)
                // The number of entries in the store's recent-destinations array is used as the
                // count of distinct endpoints; 15 or more adds 10 points.
                val uniqueDestsCount = destArr.length()
                if (uniqueDestsCount >= 15 && !isSys) {
                    factorWeights.add(10)
                    factors.add("Hohe Server-Streuung ($uniqueDestsCount verschiedene Ziel-Endpunkte)")
                }

                // Strongest factor plus a damped sum of the remaining ones
                val maxWeight = if (factorWeights.isNotEmpty()) factorWeights.maxOrNull() ?: 0 else 0
                val totalWithoutMax = factorWeights.sum() - maxWeight
                val damping = 0.35f
                var finalScore = maxWeight + (totalWithoutMax * damping).toInt()

                // Add synergy booster for multiple simultaneous serious risk vectors
                val countDataLeaking = listOf(hasPlaintextHttp, hasSensitiveLeak).count { it }
                // Either heavy background traffic or wide server spread counts as the background
                // condition for the second synergy rule.
                val hasBgDrain = bgDrain > 0.6f || uniqueDestsCount >= 15

                var synergyMultiplier = 1.0f
                // Each synergy rule multiplies by 1.35, so both together give about 1.82. In the
                // example above, sideload with accessibility turns 37 into (37 × 1.35 = 49.95 →
                // 49).
                if ((isSideload || isDebug) && (hasA11y || hasOvl)) {
                    synergyMultiplier *= 1.35f
                    factors.add("Synergie-Risiko: Sideloading/Debug-Build in Kombination mit Sonderrechten")
                }
                if (countDataLeaking >= 1 && hasBgDrain) {
                    synergyMultiplier *= 1.35f
                    factors.add("Synergie-Risiko: Unverschlüsselte Übertragungen in Kombination mit hoher Hintergrund-Aktivität")
                }

                finalScore = (finalScore * synergyMultiplier).toInt()

                // Feedback is applied after synergy. With "trusted", 49 becomes 24, and any score,
                // even 0, is raised to at least 5. With "suspicious", 49 becomes 79, and the
                // result is capped at 95.
                if (userFeedback == "trusted") {
                    finalScore = (finalScore * 0.5f).toInt().coerceAtLeast(5)
                    factors.add("Vom Nutzer als vertrauenswürdig eingestuft (Score halbiert)")
                } else if (userFeedback == "suspicious") {
                    finalScore += 30
                    finalScore = finalScore.coerceAtMost(95)
                    factors.add("Vom Nutzer als verdächtig markiert")
                }

                this.riskScore = finalScore.coerceIn(0, 100)
                this.riskFactors = factors
                // Thresholds are checked from the top: 65 and above suggests blocking, 35 to 64
                // suggests foreground-only, and anything lower reports no findings. The example
                // score of 49 gets the foreground-only advice.
                recommendation = when {
                    this.riskScore >= 65 -> "Netzwerkzugriff im VPN sperren oder deinstallieren."
                    this.riskScore >= 35 -> "Modus 'Nur im Vordergrund' empfohlen, um Hintergrund-Tracking zu stoppen."
                    else -> "Keine auffälligen Sicherheitsrisiken festgestellt."
                }

                // Parse used dependencies (SDKs, shared UIDs, system services)
                val deps = mutableSetOf<String>()
                // Keeps only the file name and strips a .jar or .apk extension, so
                // "/system/framework/foo.jar" is listed as "foo". Other extensions are kept as
                // they are.
                appInfo.sharedLibraryFiles?.forEach { libPath ->
                    if (libPath != null) {
                        val filename = libPath.substringAfterLast('/')
                        val cleanName = if (filename.endsWith(".jar") || filename.endsWith(".apk")) {
                            filename.substringBeforeLast('.')
                        } else {
                            filename
                        }
                        deps.add(cleanName)
                    }
                }
                if (!pkgInfo.sharedUserId.isNullOrEmpty()) {
                    deps.add("Shared UID: ${pkgInfo.sharedUserId}")
                }
                // Maps permission names onto a few well-known provider packages by substring,
                // using each provider's installed label when available. Only the first matching
                // branch per permission is added, and the set removes repeats across permissions.
                perms?.forEach { perm ->
                    if (perm != null) {
                        when {
                            perm.contains("com.google.android.gms") || perm.contains("com.google.android.c2dm") ->
                                deps.add(appLabelMap["com.google.android.gms"] ?: "Google Play Services")
                            perm.contains("com.android.providers.downloads") || perm.contains("ACCESS_DOWNLOAD_MANAGER") ->
                                deps.add(appLabelMap["com.android.providers.downloads"] ?: "Download-Manager")
                            perm.contains("com.android.providers.media") || perm.contains("READ_MEDIA") || perm.contains("READ_EXTERNAL_STORAGE") ->
                                deps.add(appLabelMap["com.android.providers.media"] ?: "Medien- & Speicher-Provider")
                            perm.contains("com.android.vending") || perm.contains("BILLING") ->
                                deps.add(appLabelMap["com.android.vending"] ?: "Google Play Store")
                        }
                    }
                }
                // mutableSetOf keeps insertion order, so shared libraries come first, then the
                // shared UID, then the permission-derived entries.
                this.usedDependencies = deps.toMutableList()

                // Icon loading or encoding failures are swallowed and leave iconBase64 null for
                // that app only.
                if (includeIcons) {
                    try {
                        val drawable = pm.getApplicationIcon(appInfo)
                        iconBase64 = drawableToBase64(drawable)
                    } catch (_: Exception) {}
                }
            }
            result.add(entry)
        }

        if (result.size > 1) {
            // Case-insensitive ordering by label; sortBy is stable, so apps with equal lowercase
            // names keep their scan order.
            result.sortBy { it.appName.lowercase() }
        }

        // Cache the fresh list if we didn't include icons
        if (!includeIcons) {
            sCachedAppsList = result
            sAppsListCacheTimestamp = now
        }

        return result
    }

    @JvmStatic
    @Synchronized
    fun getInstalledAppsJson(context: Context, includeIcons: Boolean): String {
        val now = System.currentTimeMillis()

        // Return cached JSON if icons are not requested and cache is fresh (≤60s)
        val cachedJson = sCachedAppsJson
        if (!includeIcons && cachedJson != null && (now - sCacheTimestamp) < CACHE_TTL_MS) {
            return cachedJson
        }

        return try {
            val apps = getInstalledApps(context, includeIcons)
            val jsonArray = JSONArray()
            for (a in apps) {
                val obj = JSONObject().apply {
                    put("package_name", a.packageName)
                    put("app_name", a.appName)
                    put("is_system", a.isSystemApp)
                    put("is_blocked", a.isBlocked)
                    put("mode", a.mode)
                    put("notify_blocked", a.notifyBlocked)
                    put("notify_mode", a.notifyMode)
                    put("user_feedback", a.userFeedback)
                    put("version_code", a.versionCode)
                    put("version_name", a.versionName)
                    put("is_updated_system_app", a.isUpdatedSystemApp)
                    if (a.appCategory != null) {
                        put("app_category", a.appCategory)
                    }
                    put("target_sdk", a.targetSdkVersion)
                    put("min_sdk", a.minSdkVersion)
                    put("installer_name", a.installerName)
                    put("cleartext_traffic", a.usesCleartextTraffic)
                    put("risk_score", a.riskScore)
                    // Always non-null here, because every scanned entry is given one of the three
                    // recommendation strings.
                    put("recommendation", a.recommendation)
                    if (a.appDesc != null) {
                        put("app_desc", a.appDesc)
                    }
                    val factorsArray = JSONArray()
                    for (f in a.riskFactors) {
                        factorsArray.put(f)
                    }
                    put("risk_factors", factorsArray)
                    
                    val depsArray = JSONArray()
                    for (d in a.usedDependencies) {
                        depsArray.put(d)
                    }
                    put("dependencies", depsArray)

                    if (a.iconBase64 != null) {
                        // The base64 PNG is wrapped as a data URI so a web view can use it
                        // directly as an image source.
                        put("icon", "data:image/png;base64,${a.iconBase64}")
                    }
                }
                jsonArray.put(obj)
            }

            // The blocked and foreground-only totals come from the store's rules, not from the app
            // list, so they can include packages that were filtered out of the list.
            val store = FirewallRuleStore(context)
            val responseJson = JSONObject().apply {
                put("status", "ok")
                put("total_apps", apps.size)
                put("blocked_count", store.getBlockedCount())
                put("fg_only_count", store.getForegroundOnlyCount())
                put("vpn_running", SentinelVpnService.isRunning())
                put("apps", jsonArray)
            }

            // The string is built once and cached as is, so the counts and the vpn_running state
            // in a cached reply can be up to 60 seconds old.
            val jsonString = responseJson.toString()

            // Cache result if we didn't include icons
            if (!includeIcons) {
                sCachedAppsJson = jsonString
                sCacheTimestamp = now
            }

            jsonString
        } catch (e: Exception) {
            // The fixed error payload is returned without being cached, so the next call tries
            // again.
            Log.e(TAG, "Error serializing apps to JSON: ${e.message}")
            "{\"status\":\"error\",\"apps\":[]}"
        }
    }

    /**
     * Encodes an icon as a base64 PNG, or returns null when the drawable is null or anything
     * throws.
     */
    private fun drawableToBase64(drawable: Drawable?): String? {
        if (drawable == null) return null
        return try {
            // Bitmap-backed icons are encoded at their full stored size; the 48 px cap only
            // applies to drawables that have to be rendered.
            val bitmap = if (drawable is BitmapDrawable) {
                drawable.bitmap
            } else {
                // Drawables with no intrinsic size, which report -1, get 48 px. Larger sizes are
                // capped, so a 192×192 vector is rendered into a 48×48 bitmap by setting its
                // bounds to the canvas.
                val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 48
                val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 48
                // Cap each side at 48px
                val scaledW = minOf(width, 48)
                val scaledH = minOf(height, 48)
                val bmp = Bitmap.createBitmap(scaledW, scaledH, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                bmp
            }
            val stream = ByteArrayOutputStream()
            // Compress using PNG to preserve transparency
            bitmap.compress(Bitmap.CompressFormat.PNG, 60, stream)
            val byteArray = stream.toByteArray()
            // NO_WRAP leaves out line breaks, so the text can be placed straight into a JSON
            // string and a data URI.
            Base64.encodeToString(byteArray, Base64.NO_WRAP)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun hasInternetPermission(context: Context, packageName: String): Boolean {
        val list = sCachedAppsList
        if (list != null) {
            val cached = list.find { it.packageName == packageName }
            if (cached != null) {
                return cached.hasInternet
            }
        }

        try {
            val pm = context.packageManager
            val pkgInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            }
            val perms = pkgInfo.requestedPermissions
            // A package that requests no permissions gives a null array and counts as having no
            // INTERNET permission.
            return perms != null && perms.contains(Manifest.permission.INTERNET)
        } catch (e: Exception) {
            // Any lookup failure, such as an unknown package, is reported as having internet
            // access.
            return true
        }
    }

    @JvmStatic
    fun getWebApkInfo(context: Context, packageName: String): WebApkInfo {
        if (packageName.isBlank()) return WebApkInfo()
        return try {
            val pm = context.packageManager
            val pkgInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, PackageManager.GET_META_DATA)
            }
            val appInfo = pkgInfo.applicationInfo
            val meta = appInfo?.metaData

            // Parent browser from the WebAPK shell metadata, if present
            var parentPkg = meta?.getString("org.chromium.webapk.shell_apk.runtimeHost")
                ?: meta?.getString("org.chromium.webapk.shell_apk.providerPackage") ?: ""

            // A package counts as a candidate if its name starts with the Chromium WebAPK prefix
            // or contains "webapk" anywhere.
            val looksLikeWebApk = packageName.startsWith("org.chromium.webapk") || packageName.contains("webapk")

            // Not a WebAPK unless its package name or its metadata points to one
            if (!looksLikeWebApk && parentPkg.isBlank()) {
                return WebApkInfo(isWebApk = false)
            }

            // Without metadata, fall back to the install source
            if (parentPkg.isBlank()) {
                val installerPkg = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        pm.getInstallSourceInfo(packageName).installingPackageName
                    } else {
                        @Suppress("DEPRECATION")
                        pm.getInstallerPackageName(packageName)
                    }
                } catch (_: Exception) {
                    null
                }

                parentPkg = if (!installerPkg.isNullOrBlank() &&
                    (installerPkg.contains("chrome") || installerPkg.contains("browser") ||
                    installerPkg.contains("firefox") || installerPkg.contains("edge") ||
                    installerPkg.contains("brave"))) {
                    installerPkg
                } else {
                    "com.android.chrome" // Default fallback to standard Google Chrome
                }
            }

            // If the host package is not installed, the lookup throws and the label falls back to
            // "Google Chrome" for any name containing "chrome", or to the raw package name
            // otherwise. A blank label also falls back to the package name.
            val parentLabel = try {
                val parentInfo = pm.getApplicationInfo(parentPkg, 0)
                val label = pm.getApplicationLabel(parentInfo)
                if (label.isNotBlank()) label.toString() else parentPkg
            } catch (_: Exception) {
                if (parentPkg.contains("chrome")) "Google Chrome" else parentPkg
            }

            WebApkInfo(isWebApk = true, parentPackage = parentPkg, parentLabel = parentLabel)
        } catch (_: Exception) {
            WebApkInfo(isWebApk = false)
        }
    }
}
