/*
 * Keeps a list of network profiles, each holding its own scanned devices, as one JSON array string
 * in private SharedPreferences, and stores the active profile's id under a separate key. Every
 * read method parses that string again, so the NetworkProfile objects it returns are fresh copies.
 * A change takes effect only once saveProfiles writes the whole list back. All public methods are
 * synchronized on the same object, so nested calls such as getProfiles calling saveProfiles
 * re-enter the same lock. getProfiles makes sure at least one profile exists, and the active-id
 * methods fall back to the first profile when no id is stored or the stored id does not match any
 * profile.
 */
package de.melsatro.sentinel.scanner

import android.content.Context
import de.melsatro.sentinel.auth.SessionManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages multiple network profiles (projects).
 * Stores the scanned nodes for every client/project separately, so multiple
 * customer networks do not overwrite each other's data.
 */
object NetworkProfileManager {
    private const val PREF_NAME = "sentinel_network_profiles_store"
    private const val KEY_PROFILES_JSON = "profiles_json"
    private const val KEY_ACTIVE_NETWORK_ID = "active_network_id"

    /**
     * This is a plain holder whose fields are exposed to Java. It is turned into JSON with toJson
     * and back with fromJson.
     */
    class NetworkProfile {
        @JvmField
        var id: String? = null
        @JvmField
        var name: String? = null
        @JvmField
        var createdAt: Long = 0
        @JvmField
        var lastScannedAt: Long = 0
        @JvmField
        var devices: MutableList<NetworkScanner.DiscoveredNode> = mutableListOf()

        fun toJson(): JSONObject {
            val obj = JSONObject()
            try {
                obj.put("id", id ?: "net-default")
                obj.put("name", name ?: "Standard-Netzwerk")
                obj.put("created_at", createdAt)
                // Passing null removes the key in org.json. A profile that was never scanned is
                // therefore stored without last_scanned, and fromJson reads it back as 0.
                obj.put("last_scanned", if (lastScannedAt > 0) lastScannedAt else null)
                
                val devicesArr = JSONArray()
                for (node in devices) {
                    devicesArr.put(node.toJson())
                }
                obj.put("devices", devicesArr)
            } catch (ignored: Exception) {}
            return obj
        }

        companion object {
            @JvmStatic
            fun fromJson(obj: JSONObject?): NetworkProfile? {
                if (obj == null) return null
                val p = NetworkProfile()
                // Missing keys get defaults. A missing id becomes "net-" followed by the current
                // milliseconds, so it only stays the same once the profile has been saved with
                // that id.
                p.id = obj.optString("id", "net-" + System.currentTimeMillis())
                p.name = obj.optString("name", "Netzwerk")
                p.createdAt = obj.optLong("created_at", System.currentTimeMillis())
                p.lastScannedAt = obj.optLong("last_scanned", 0)
                
                val arr = obj.optJSONArray("devices")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val nodeObj = arr.optJSONObject(i)
                        if (nodeObj != null) {
                            val node = NetworkScanner.DiscoveredNode.fromJson(nodeObj)
                            if (node != null) {
                                p.devices.add(node)
                            }
                        }
                    }
                }
                return p
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun getProfiles(context: Context?): MutableList<NetworkProfile> {
        val list = mutableListOf<NetworkProfile>()
        if (context == null) return list
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_PROFILES_JSON, null)
        if (json != null) {
            // If the stored JSON is corrupt, the list stays empty and a default profile is created
            // below. Saving that default replaces the stored string.
            try {
                val arr = JSONArray(json)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i)
                    val p = NetworkProfile.fromJson(obj)
                    if (p != null) {
                        list.add(p)
                    }
                }
            } catch (ignored: Exception) {}
        }
        
        // Ensure we always have at least one profile
        if (list.isEmpty()) {
            val def = NetworkProfile()
            def.id = "net-default"
            val cName = SessionManager.getSavedClientName(context)
            // For example, a saved client name "Kunde" gives "Kunde (Netzwerk)". An empty name
            // gives "Standard-Netzwerk".
            def.name = if (cName.length > 0) "$cName (Netzwerk)" else "Standard-Netzwerk"
            def.createdAt = System.currentTimeMillis()
            list.add(def)
            saveProfiles(context, list)
        }
        return list
    }

    /**
     * The whole list is serialized and replaces the stored array. Profiles left out of the list
     * are lost.
     */
    @JvmStatic
    @Synchronized
    fun saveProfiles(context: Context?, profiles: List<NetworkProfile>?) {
        if (context == null || profiles == null) return
        try {
            val arr = JSONArray()
            for (p in profiles) {
                arr.put(p.toJson())
            }
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString(KEY_PROFILES_JSON, arr.toString())
            // apply writes to disk in the background, while the in-memory preferences are updated
            // at once, so a read that follows sees the new list.
            editor.apply()
        } catch (ignored: Exception) {}
    }

    /**
     * When no id is stored, this returns the first profile's id but does not store it. A stored id
     * is returned even if no profile has that id.
     */
    @JvmStatic
    @Synchronized
    fun getActiveNetworkId(context: Context?): String {
        if (context == null) return "net-default"
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val active = prefs.getString(KEY_ACTIVE_NETWORK_ID, null)
        if (active != null) return active
        
        val profiles = getProfiles(context)
        if (profiles.isNotEmpty()) {
            return profiles[0].id ?: "net-default"
        }
        return "net-default"
    }

    @JvmStatic
    @Synchronized
    fun setActiveNetworkId(context: Context?, id: String?) {
        if (context == null || id == null) return
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString(KEY_ACTIVE_NETWORK_ID, id)
        editor.apply()
    }

    /**
     * If the active id matches no profile, for example after profiles were replaced, the first
     * profile is returned instead.
     */
    @JvmStatic
    @Synchronized
    fun getActiveProfile(context: Context?): NetworkProfile? {
        val activeId = getActiveNetworkId(context)
        val profiles = getProfiles(context)
        for (p in profiles) {
            if (activeId == p.id) {
                return p
            }
        }
        return if (profiles.isEmpty()) null else profiles[0]
    }

    @JvmStatic
    @Synchronized
    fun createProfile(context: Context?, name: String?): NetworkProfile? {
        if (context == null) return null
        val cleanName = if (name != null && !name.isBlank()) name.trim() else "Neues Netzwerk"
        val list = getProfiles(context).toMutableList()
        val p = NetworkProfile()
        // The new profile's id comes from the current time, and the new profile becomes the active
        // one.
        p.id = "net-" + System.currentTimeMillis()
        p.name = cleanName
        p.createdAt = System.currentTimeMillis()
        list.add(p)
        saveProfiles(context, list)
        setActiveNetworkId(context, p.id)
        return p
    }

    @JvmStatic
    @Synchronized
    fun renameProfile(context: Context?, profileId: String?, newName: String?): Boolean {
        // The new name is trimmed, and a blank name is rejected before any lookup.
        if (context == null || profileId == null || newName == null || newName.isBlank()) return false
        val list = getProfiles(context)
        for (p in list) {
            if (profileId == p.id) {
                p.name = newName.trim()
                saveProfiles(context, list)
                return true
            }
        }
        return false
    }

    @JvmStatic
    @Synchronized
    fun deleteProfile(context: Context?, profileId: String?): Boolean {
        if (context == null || profileId == null) return false
        val list = getProfiles(context).toMutableList()
        // Deleting is refused while only one profile remains, so getProfiles never has to recreate
        // a default after a delete.
        if (list.size <= 1) return false // Must retain at least one profile
        
        val toRemove = list.find { it.id == profileId }
        if (toRemove != null) {
            list.remove(toRemove)
            saveProfiles(context, list)
            // Deleting the active profile makes the first remaining profile active. Otherwise the
            // active id would point to a profile that no longer exists.
            if (profileId == getActiveNetworkId(context)) {
                setActiveNetworkId(context, list[0].id)
            }
            return true
        }
        return false
    }

    /**
     * This replaces the active profile's device list with a copy of nodes and stamps the scan
     * time. If the active id matches no profile, nothing is saved.
     */
    @JvmStatic
    @Synchronized
    fun updateActiveProfileDevices(context: Context?, nodes: List<NetworkScanner.DiscoveredNode>?) {
        if (context == null || nodes == null) return
        val list = getProfiles(context)
        val activeId = getActiveNetworkId(context)
        for (p in list) {
            if (activeId == p.id) {
                p.devices = nodes.toMutableList()
                p.lastScannedAt = System.currentTimeMillis()
                saveProfiles(context, list)
                return
            }
        }
    }
}
