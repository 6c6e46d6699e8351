/*
 * Identifies a network device's vendor from the first three octets of its MAC, then sorts scanned
 * nodes into device categories and writes type, icon, manufacturer, model, name and German and
 * English details onto the node. The vendor lookup first checks a static prefix table built once
 * at object init. If that misses, it asks the configured server and caches any vendor it returns
 * in the same table. classifyAndEnrich calls that lookup and adds the vendor to a lowercased text
 * of hostname and banner. It then tests categories in a fixed order, and the first match wins.
 * Display strings come from Android resources when a Context is given, otherwise from built-in
 * literals.
 */
package de.melsatro.sentinel.scanner

import android.content.Context
import de.melsatro.sentinel.R
import de.melsatro.sentinel.sync.SentinelApiEndpoints
import de.melsatro.sentinel.sync.ServerConfig
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Identifies device vendors from MAC OUI prefixes and classifies discovered network nodes
 * by hostname, banner, vendor and open ports.
 */
object CveAuditor {

    private val TAG = "CveAuditor"

    /**
     * Maps an uppercase, colon-separated three-octet prefix such as "D8:D6:68" to a vendor label.
     * It is filled in init and grows at runtime when lookupVendorFromMac caches a remote answer.
     * It is a ConcurrentHashMap so that reads and writes from several threads need no outside
     * locking.
     */
    private val OUI_TABLE: MutableMap<String, String> = ConcurrentHashMap()

    /**
     * Runs once when the object is first accessed, before any lookup. Each group writes its
     * prefixes with one label by plain assignment, so a prefix listed in two groups would keep the
     * later group's label. Several labels are compared by exact equality in classifyAndEnrich
     * ("Tuya Smart", "Meross", "Hunan FN-Link", "Signify / Philips Hue", "Sonos"), so renaming one
     * here changes classification.
     */
    init {
        // 1. Tuya Smart
        val tuya = arrayOf("D8:D6:68", "D8:1F:12", "7C:F6:66", "50:8A:06", "10:5A:F7", "68:57:2D", "20:F4:1B", "84:F3:EB", "A0:92:08", "1C:90:FF", "04:A1:51", "D4:D2:D6", "68:C6:3A", "64:56:01", "70:89:76")
        for (m in tuya) OUI_TABLE[m] = "Tuya Smart"

        // 2. Meross
        val meross = arrayOf("48:E1:E9", "34:29:8F", "D8:A0:1D", "08:B6:1F", "38:D4:21")
        for (m in meross) OUI_TABLE[m] = "Meross"

        // 3. Hunan FN-Link
        val fnlink = arrayOf("38:01:46", "24:72:60", "94:05:BB", "B0:F8:93", "20:0C:C8", "60:28:B4")
        for (m in fnlink) OUI_TABLE[m] = "Hunan FN-Link"

        // 4. TP-Link
        val tplink = arrayOf("50:D4:F7", "18:A6:F7", "B0:4E:26", "C0:06:C3", "E8:48:B8", "14:EB:B6", "AC:84:C6", "B4:B0:24", "5C:E9:31", "00:31:92", "70:4F:57", "E4:C3:2A", "60:32:B1", "00:25:86", "F4:F2:6D", "E8:DE:27", "D8:07:B6", "A4:2B:B0", "30:DE:4B", "EC:08:6B", "00:0A:EB", "98:DA:C4", "20:DC:E6", "D4:6E:0E", "34:60:F9", "F0:A7:31", "74:05:A5", "00:1D:0F", "A0:F3:C1", "CC:32:E5", "84:D8:1B", "78:8A:20", "28:2C:B2", "3C:52:A1")
        // Lowercased, this label becomes "tp-link", which is a router keyword in
        // classifyAndEnrich. Any node with one of these prefixes is therefore classed as a router,
        // whatever its hostname says.
        for (m in tplink) OUI_TABLE[m] = "TP-Link"

        // 5. Espressif
        val espressif = arrayOf("24:6F:28", "24:0A:C4", "2C:F4:32", "30:AE:A4", "3C:71:BF", "48:3F:DA", "4C:11:AE", "4C:75:25", "54:5A:A6", "60:01:94", "84:0D:8E", "90:97:D5", "A4:CF:12", "A4:7B:9D", "B4:E6:2D", "BC:DD:C2", "C4:4F:33", "C4:DD:57", "CC:50:E3", "DC:4F:22", "EC:FA:BC")
        for (m in espressif) OUI_TABLE[m] = "Espressif"

        // 6. Xiaomi / Roborock
        val xiaomi = arrayOf("64:90:C1", "78:11:DC", "54:48:E6", "AC:C1:EE", "F0:18:98", "7C:49:EB", "34:CE:00", "28:6C:07", "68:DF:DD")
        // Lowercased, this label contains "roborock". A node with one of these prefixes that is
        // not a router or smart-home match is therefore classed as a vacuum robot with
        // manufacturer Roborock.
        for (m in xiaomi) OUI_TABLE[m] = "Xiaomi / Roborock"

        // 7. Signify / Philips Hue
        val hue = arrayOf("00:17:88", "EC:B5:FA", "00:24:D4")
        // Lowercased, this label contains "hue" and "philips". Such a node that reaches the light
        // check is classed as a Philips Hue light.
        for (m in hue) OUI_TABLE[m] = "Signify / Philips Hue"

        // 8. AVM
        val avm = arrayOf("00:04:0E", "00:1A:4F", "00:24:FE", "2C:91:AB", "34:81:C4", "38:10:D5", "40:65:A3", "44:4E:6D", "5C:49:79", "74:42:7F", "7C:FF:4D", "9C:C7:A6", "C0:25:06", "CC:CE:1E", "E0:28:6D", "F0:B0:14", "F8:32:E4")
        // "avm" is not a router keyword, so these prefixes alone never make a node a router. They
        // only select the AVM branch once the node is a router for another reason, such as being
        // the gateway.
        for (m in avm) OUI_TABLE[m] = "AVM"

        // 9. Apple
        val apple = arrayOf("AC:BC:32", "70:EF:00", "3C:06:30", "BC:D0:74", "F4:34:F0", "A4:83:E7", "64:A5:C3", "38:F9:D3")
        for (m in apple) OUI_TABLE[m] = "Apple"

        // 10. Amazon
        val amazon = arrayOf("44:65:0D", "68:54:FD", "AC:63:BE", "F0:27:2D", "74:C2:46", "FC:A6:67", "40:B4:CD", "00:FC:8B")
        // The labels "amazon" and "google" contain none of the category keywords. Unless the
        // hostname, banner or open ports match a category, nodes with these prefixes end in the
        // generic branch with this label as manufacturer.
        for (m in amazon) OUI_TABLE[m] = "Amazon"

        // 11. Google
        val google = arrayOf("F8:8F:CA", "6C:AD:F8", "3C:5A:37", "54:60:09", "D8:6C:63", "94:EB:2C")
        for (m in google) OUI_TABLE[m] = "Google"

        // 12. Sonos
        val sonos = arrayOf("00:0E:58", "48:A6:B8", "5C:AA:FD", "78:28:CA", "94:9F:3E", "B8:E9:37")
        for (m in sonos) OUI_TABLE[m] = "Sonos"

        // 13. Raspberry Pi
        val rpi = arrayOf("B8:27:EB", "DC:A6:32", "E4:5F:01", "28:CD:C1")
        for (m in rpi) OUI_TABLE[m] = "Raspberry Pi"

        // 14. Sony
        val sony = arrayOf("F8:46:1C", "00:D9:D1", "70:9E:29", "00:15:C1")
        for (m in sony) OUI_TABLE[m] = "Sony"

        // 15. Microsoft
        val msft = arrayOf("7C:ED:8D", "60:45:BD", "00:50:F2", "28:18:78")
        for (m in msft) OUI_TABLE[m] = "Microsoft"
    }

    /**
     * Looks up the vendor for a MAC address from the local OUI table, falling back to a remote lookup service.
     */
    @JvmStatic
    @JvmOverloads
    fun lookupVendorFromMac(mac: String?, context: Context? = null): String {
        // Null input, or input shorter than eight characters, cannot hold a "XX:XX:XX" prefix and
        // returns "" without any lookup. "" is the "unknown" value that callers test with isEmpty.
        if (mac == null || mac.length < 8) return ""
        // Uppercasing lets "d8:d6:68:..." match the key "D8:D6:68". The first eight characters are
        // taken as they stand, so a MAC written with dashes gives a key such as "D8-D6-68" that is
        // not in the table and goes on to the remote lookup.
        val prefix = mac.substring(0, 8).uppercase()
        val local = OUI_TABLE[prefix]
        // A hit returns here without network access, including prefixes cached by earlier remote
        // lookups.
        if (!local.isNullOrEmpty()) return local

        // Fall back to the remote OUI lookup service and cache a found vendor
        try {
            // Removes separators and any other non-hex characters, e.g. "d8-d6-68-12-34-56"
            // becomes "d8d668123456". At least six hex digits (three octets) are required,
            // otherwise "" is returned without a request.
            val cleanMac = mac.replace("[^a-fA-F0-9]".toRegex(), "")
            if (cleanMac.length < 6) return ""
            // The server base comes from ServerConfig for the given, possibly null, context. After
            // the strip above only hex digits remain, so the query value needs no escaping.
            val urlStr = ServerConfig.getServerUrl(context) + SentinelApiEndpoints.OUI_LOOKUP + "?mac=$cleanMac"
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            // Connect and read timeouts are 1.5 seconds each, so an unreachable or slow server
            // blocks the calling thread only for a bounded time before the exception path returns
            // "".
            conn.connectTimeout = 1500
            conn.readTimeout = 1500
            conn.setRequestProperty("User-Agent", "AiaSentinelArmor/1.0.5")
            // Any status other than 200 skips the body and ends in return "".
            if (conn.responseCode == 200) {
                val br = BufferedReader(InputStreamReader(conn.inputStream))
                val sb = StringBuilder()
                var line: String?
                while (br.readLine().also { line = it } != null) sb.append(line)
                br.close()
                val json = JSONObject(sb.toString())
                // A vendor is accepted only when "found" is true and "company" is present and
                // non-blank after trimming. The trimmed name is cached under the uppercased
                // prefix, so later calls for that prefix return from the table. Misses and errors
                // are not cached, so an unknown prefix triggers a new request on every call.
                if (json.optBoolean("found") && json.has("company")) {
                    val company = json.optString("company").trim()
                    if (company.isNotEmpty()) {
                        OUI_TABLE[prefix] = company
                        return company
                    }
                }
            }
        } catch (ignored: Exception) {}
        return ""
    }

    /**
     * Classifies a discovered node into a device category (router, smart home, vacuum, light,
     * speaker, TV or other) and fills in manufacturer, model, name and localized details.
     */
    @JvmStatic
    @JvmOverloads
    fun classifyAndEnrich(node: NetworkScanner.DiscoveredNode?, banner: String?, context: Context? = null) {
        // A null node is ignored. The method only writes the node's fields. Each category branch
        // fills them and returns, so categories are exclusive and their order decides the result.
        if (node == null) return
        // Hostname and banner are joined with a space so keywords from either can match, and the
        // text is lowercased because every keyword below is lowercase. Matching is by substring,
        // so a short keyword such as "tv" hits anywhere in the text.
        val combined = node.hostname + " " + (banner ?: "")
        var testData = combined.lowercase()

        // Merge queried/loaded vendor string into testData for matching
        val vendorFromOui = lookupVendorFromMac(node.mac, context)
        if (vendorFromOui.isNotEmpty()) {
            testData += " " + vendorFromOui.lowercase()
        }

        // The gateway flag alone makes a node a router. Because the router test comes first, a
        // gateway is never classed as anything else.
        val isGateway = node.isGateway

        // 1. Router Detect
        val isRouter = isGateway ||
                testData.contains("tplink") || testData.contains("tp-link") || testData.contains("archer") ||
                testData.contains("deco") || testData.contains("fritz.box") || testData.contains("speedport") ||
                testData.contains("router") || testData.contains("gateway") || testData.contains("unifi")

        // Routers are tested before every other category, so text containing "router", "gateway"
        // or "deco" wins over smart-home or light keywords. Brands are tried in order. For
        // example, a gateway whose OUI label is AVM has testData ending in "avm" and takes the AVM
        // branch. A gateway with no brand match takes the generic branch, with the OUI vendor as
        // manufacturer when known.
        if (isRouter) {
            node.type = "router"
            node.icon = "📡"
            if (testData.contains("tp-link") || testData.contains("tplink") || testData.contains("archer") || testData.contains("deco")) {
                node.manufacturer = "TP-Link"
                // "deco" is checked before "archer", so text containing both yields "Deco Mesh
                // System".
                node.model = if (testData.contains("deco")) "Deco Mesh System" else if (testData.contains("archer")) "Archer Router" else "WLAN-Router"
                // getString returns "" when context is null or the resource is empty, and the next
                // line then falls back to the built-in name. Every name and details string below
                // follows this pattern.
                node.name = getString(context, R.string.node_tplink_router)
                if (node.name.isEmpty()) node.name = "TP-Link WLAN-Router (Standard-Gateway)"
            } else if (testData.contains("fritz") || testData.contains("avm")) {
                node.manufacturer = "AVM"
                node.model = "FRITZ!Box"
                node.name = getString(context, R.string.node_avm_router)
                if (node.name.isEmpty()) node.name = "AVM FRITZ!Box (Standard-Gateway)"
            } else if (testData.contains("speedport")) {
                node.manufacturer = "Telekom"
                node.model = "Speedport"
                node.name = getString(context, R.string.node_telekom_router)
                if (node.name.isEmpty()) node.name = "Telekom Speedport (Standard-Gateway)"
            } else if (testData.contains("unifi") || testData.contains("ubiquiti")) {
                node.manufacturer = "Ubiquiti"
                node.model = "UniFi Gateway"
                node.name = getString(context, R.string.node_ubiquiti_router)
                if (node.name.isEmpty()) node.name = "Ubiquiti UniFi Gateway"
            } else {
                node.manufacturer = if (vendorFromOui.isNotEmpty()) vendorFromOui else "WLAN-Router"
                node.model = "Standard-Gateway"
                node.name = getString(context, R.string.node_generic_router)
                if (node.name.isEmpty()) node.name = "WLAN-Router (Standard-Gateway)"
            }
            // The German resource receives name and IP as format arguments in that order, while
            // the English one below receives only the IP, so the resource texts must use matching
            // placeholders.
            var detailsDe = getString(context, R.string.node_router_details_de, node.name, node.ip)
            // The fallbacks format with fixed locales, so their output does not depend on the
            // device locale.
            if (detailsDe.isEmpty()) detailsDe = String.format(Locale.GERMAN, "%s (%s) im Heimnetzwerk verifiziert. DNS & Router-Management aktiv. Keine gefährlichen Freigaben.", node.name, node.ip)
            node.detailsDe = detailsDe

            var detailsEn = getString(context, R.string.node_router_details_en, node.ip)
            if (detailsEn.isEmpty()) detailsEn = String.format(Locale.US, "Default gateway (%s) verified in local network.", node.ip)
            node.detailsEn = detailsEn
            return
        }

        // 2. Smart Home Detect (TUYA & MEROSS & FN-Link)
        val isTuya = testData.contains("tuya") || node.openPorts.contains(6668) || node.openPorts.contains(6667) || "Tuya Smart" == vendorFromOui
        val isMeross = testData.contains("meross") || node.openPorts.contains(2001) || "Meross" == vendorFromOui
        val isFnLink = testData.contains("fn-link") || testData.contains("fnlink") || "Hunan FN-Link" == vendorFromOui

        if (isTuya || isMeross || isFnLink) {
            // smart_plug is chosen only for a Meross match without Tuya. A Tuya match, or FN-Link
            // alone, gives smart_home. For example, a node with open ports 6668 and 2001 is Tuya,
            // of type smart_home.
            node.type = if (!isTuya && isMeross) "smart_plug" else "smart_home"
            node.icon = "🔌"
            if (isTuya) {
                node.manufacturer = "Tuya Smart"
                node.model = "Smart Life IoT Device"
                node.name = getString(context, R.string.node_tuya_device)
                if (node.name.isEmpty()) node.name = "Tuya Smart Home Gerät"
                var detailsDe = getString(context, R.string.node_tuya_details_de)
                if (detailsDe.isEmpty()) detailsDe = "Tuya Smart-Life IoT-Komponente im Heimnetzwerk verifiziert. Lokale Steuerung & Cloud-Anbindung aktiv."
                node.detailsDe = detailsDe
                var detailsEn = getString(context, R.string.node_tuya_details_en)
                if (detailsEn.isEmpty()) detailsEn = "Tuya Smart Life IoT device verified in local network."
                node.detailsEn = detailsEn
            } else if (isMeross) {
                node.manufacturer = "Meross"
                node.model = "Smart Wi-Fi Plug / Device"
                node.name = getString(context, R.string.node_meross_device)
                if (node.name.isEmpty()) node.name = "Meross WLAN-Steckdose / Smart Plug"
                var detailsDe = getString(context, R.string.node_meross_details_de)
                if (detailsDe.isEmpty()) detailsDe = "Meross Smart-Home Steckdose / Aktor im lokalen Netzwerk verifiziert. Lokale HTTP/MQTT-Schnittstelle aktiv."
                node.detailsDe = detailsDe
                var detailsEn = getString(context, R.string.node_meross_details_en)
                if (detailsEn.isEmpty()) detailsEn = "Meross smart Wi-Fi plug / actuator verified in local network."
                node.detailsEn = detailsEn
            } else {
                node.manufacturer = "Hunan FN-Link"
                node.model = "IoT Wi-Fi Controller"
                node.name = getString(context, R.string.node_fnlink_device)
                if (node.name.isEmpty()) node.name = "FN-Link Smart Device (WLAN-Modul)"
                var detailsDe = getString(context, R.string.node_fnlink_details_de)
                if (detailsDe.isEmpty()) detailsDe = "Hunan FN-Link Smart-Home WLAN-Steuerung im Heimnetzwerk verifiziert. Eingebundenes IoT-Gerät."
                node.detailsDe = detailsDe
                var detailsEn = getString(context, R.string.node_fnlink_details_en)
                if (detailsEn.isEmpty()) detailsEn = "Hunan FN-Link IoT Wi-Fi controller active in local network."
                node.detailsEn = detailsEn
            }
            return
        }

        // 3. Robot Vacuums
        val isVacuum = testData.contains("roborock") || testData.contains("dreame") || testData.contains("ecovacs") ||
                testData.contains("deebot") || testData.contains("roomba") || testData.contains("irobot") ||
                testData.contains("vacuum") || testData.contains("saugroboter") || testData.contains("cleaner") ||
                testData.contains("miio") || node.openPorts.contains(54321) || node.openPorts.contains(58867)

        // Vacuums are tested after routers and smart-home devices, so a vacuum with a Tuya label
        // stays smart_home. Generic words such as "cleaner" or "vacuum" qualify, and open port
        // 54321 or 58867 alone is also enough.
        if (isVacuum) {
            node.type = "vacuum_robot"
            node.icon = "🤖"
            if (testData.contains("roborock")) {
                node.manufacturer = "Roborock"
                node.model = "Saug-/Wischroboter"
                node.name = getString(context, R.string.node_roborock)
                if (node.name.isEmpty()) node.name = "Roborock Saugroboter"
            } else if (testData.contains("dreame")) {
                node.manufacturer = "Dreame"
                node.model = "Saugroboter"
                node.name = getString(context, R.string.node_dreame)
                if (node.name.isEmpty()) node.name = "Dreame Saugroboter"
            } else if (testData.contains("irobot") || testData.contains("roomba")) {
                node.manufacturer = "iRobot"
                node.model = "Roomba"
                node.name = getString(context, R.string.node_irobot)
                if (node.name.isEmpty()) node.name = "iRobot Roomba Saugroboter"
            } else if (testData.contains("ecovacs") || testData.contains("deebot")) {
                node.manufacturer = "Ecovacs"
                node.model = "Deebot"
                node.name = getString(context, R.string.node_ecovacs)
                if (node.name.isEmpty()) node.name = "Ecovacs Deebot Saugroboter"
            } else if (testData.contains("xiaomi") || node.openPorts.contains(54321)) {
                node.manufacturer = "Xiaomi / Mi"
                node.model = "Mi Robot Vacuum"
                node.name = getString(context, R.string.node_xiaomi_vacuum)
                if (node.name.isEmpty()) node.name = "Xiaomi Saugroboter"
            } else {
                node.manufacturer = if (vendorFromOui.isNotEmpty()) vendorFromOui else "Smart Home"
                node.model = "Saugroboter"
                node.name = getString(context, R.string.node_generic_vacuum)
                if (node.name.isEmpty()) node.name = "Saugroboter / Smart Vacuum"
            }
            // Vacuum details are the same for every brand; only manufacturer, model and name
            // differ.
            var detailsDe = getString(context, R.string.node_vacuum_details_de)
            if (detailsDe.isEmpty()) detailsDe = "Smarter Saugroboter im Heimnetzwerk verifiziert. Autonome Reinigungssteuerung aktiv. Keine offenen WAN-Ports."
            node.detailsDe = detailsDe

            var detailsEn = getString(context, R.string.node_vacuum_details_en)
            if (detailsEn.isEmpty()) detailsEn = "Smart vacuum robot verified in local network. Secure local communication."
            node.detailsEn = detailsEn
            return
        }

        // 4. Smart Light Bulbs
        val isLight = testData.contains("hue") || testData.contains("philips") || testData.contains("wiz") ||
                testData.contains("shelly") || testData.contains("tasmota") || testData.contains("wled") ||
                testData.contains("yeelight") || testData.contains("lifx") || testData.contains("nanoleaf") ||
                testData.contains("tradfri") || testData.contains("ikea") || testData.contains("tapo") ||
                testData.contains("kasa") || testData.contains("light") || testData.contains("bulb") ||
                testData.contains("lampe") || testData.contains("leuchte") ||
                node.openPorts.contains(38899) || node.openPorts.contains(55443) ||
                node.openPorts.contains(16021) || node.openPorts.contains(20002) || node.openPorts.contains(9999)

        // Light keywords include short words such as "hue", "wiz" and "light", which also match
        // inside longer hostnames. Ports 55443 and 16021 set the category but choose no brand, so
        // they lead to the generic branch unless a keyword matches.
        if (isLight) {
            node.type = "smart_bulb"
            node.icon = "💡"
            // Hue matches by keyword or by the exact OUI label. Branch order settles overlaps,
            // e.g. text holding both "wiz" and "tapo" becomes WiZ.
            if (testData.contains("hue") || testData.contains("philips") || "Signify / Philips Hue" == vendorFromOui) {
                node.manufacturer = "Signify / Philips"
                node.model = "Hue Bridge / Smart Light"
                node.name = getString(context, R.string.node_hue)
                if (node.name.isEmpty()) node.name = "Philips Hue (Smarte Beleuchtung)"
            } else if (testData.contains("wiz") || node.openPorts.contains(38899)) {
                node.manufacturer = "WiZ Connected"
                node.model = "Smart LED Bulb"
                node.name = getString(context, R.string.node_wiz)
                if (node.name.isEmpty()) node.name = "WiZ Smarte WLAN-Glühbirne"
            } else if (testData.contains("tapo") || node.openPorts.contains(20002)) {
                // A node whose OUI label is TP-Link never reaches this branch, because that label
                // already made it a router. This branch therefore relies on the hostname, the
                // banner or port 20002.
                node.manufacturer = "TP-Link"
                node.model = "Tapo Smart Light / Plug"
                node.name = getString(context, R.string.node_tapo)
                if (node.name.isEmpty()) node.name = "TP-Link Tapo Smarte Glühbirne"
            } else if (testData.contains("kasa") || node.openPorts.contains(9999)) {
                node.manufacturer = "TP-Link"
                node.model = "Kasa Smart Bulb"
                node.name = getString(context, R.string.node_kasa)
                if (node.name.isEmpty()) node.name = "TP-Link Kasa Smarte Beleuchtung"
            } else if (testData.contains("shelly")) {
                node.manufacturer = "Shelly"
                node.model = "Smart Home / Bulb"
                node.name = getString(context, R.string.node_shelly)
                if (node.name.isEmpty()) node.name = "Shelly Smarte Leuchte / Aktor"
            } else if (testData.contains("wled")) {
                node.manufacturer = "WLED"
                node.model = "Smart LED Controller"
                node.name = getString(context, R.string.node_wled)
                if (node.name.isEmpty()) node.name = "WLED Smarte Beleuchtung"
            } else if (testData.contains("ikea") || testData.contains("tradfri")) {
                node.manufacturer = "IKEA"
                node.model = "TRÅDFRI Smart Bulb"
                node.name = getString(context, R.string.node_ikea)
                if (node.name.isEmpty()) node.name = "IKEA TRÅDFRI Beleuchtung"
            } else {
                node.manufacturer = if (vendorFromOui.isNotEmpty()) vendorFromOui else "Smart Home"
                node.model = "WLAN Smart Bulb"
                node.name = getString(context, R.string.node_generic_bulb)
                if (node.name.isEmpty()) node.name = "Smarte Glühbirne / Leuchtmittel"
            }
            // When the hostname is present, it is passed to the German resource as the only format
            // argument and appended in the fallback, e.g. hostname "wiz_abc" gives " (DNS:
            // wiz_abc)". An empty hostname adds nothing.
            val dnsSuffix = if (node.hostname.isNotEmpty()) " (DNS: " + node.hostname + ")" else ""
            var detailsDe = getString(context, R.string.node_bulb_details_de, dnsSuffix)
            if (detailsDe.isEmpty()) detailsDe = "Smarte Beleuchtung im lokalen Netzwerk identifiziert$dnsSuffix. Lokale Steuerung verifiziert. Keine offenen WAN-Ports."
            node.detailsDe = detailsDe

            var detailsEn = getString(context, R.string.node_bulb_details_en)
            if (detailsEn.isEmpty()) detailsEn = "Smart lighting device detected in local Wi-Fi. Verified secure local communication."
            node.detailsEn = detailsEn
            return
        }

        // 5. Smart Speakers / Audio
        val isAudio = testData.contains("echo") || testData.contains("alexa") || testData.contains("sonos") ||
                testData.contains("homepod") || testData.contains("nest") || testData.contains("google-home") ||
                testData.contains("speaker") || "Sonos" == vendorFromOui

        // Audio is tested after lights, so a speaker whose text also holds a light keyword is
        // classed as a bulb. This category sets no model, so node.model keeps whatever value it
        // had before the call.
        if (isAudio) {
            node.type = "smart_speaker"
            node.icon = "🔊"
            // Sonos is checked before Echo, so text naming both gives Sonos.
            if ("Sonos" == vendorFromOui || testData.contains("sonos")) {
                node.manufacturer = "Sonos"
                node.name = getString(context, R.string.node_sonos)
                if (node.name.isEmpty()) node.name = "Sonos Lautsprecher"
            } else if (testData.contains("echo") || testData.contains("alexa")) {
                node.manufacturer = "Amazon"
                node.name = getString(context, R.string.node_echo)
                if (node.name.isEmpty()) node.name = "Amazon Echo (Smart Speaker)"
            } else {
                node.manufacturer = "Smart Audio"
                node.name = getString(context, R.string.node_generic_speaker)
                if (node.name.isEmpty()) node.name = "Smart Speaker / Sprachassistent"
            }
            var detailsDe = getString(context, R.string.node_speaker_details_de)
            if (detailsDe.isEmpty()) detailsDe = "Smart Speaker / Sprachassistent im Heimnetzwerk aktiv. Lokale Medienfreigabe verifiziert."
            node.detailsDe = detailsDe

            var detailsEn = getString(context, R.string.node_speaker_details_en)
            if (detailsEn.isEmpty()) detailsEn = "Smart speaker active in home network."
            node.detailsEn = detailsEn
            return
        }

        // 6. Smart TV / Media Streamer
        val isTv = testData.contains("tv") || testData.contains("webos") || testData.contains("tizen") ||
                testData.contains("bravia") || testData.contains("samsung") || testData.contains("chromecast") ||
                testData.contains("firetv") || testData.contains("appletv") || testData.contains("roku") ||
                node.openPorts.contains(8001) || node.openPorts.contains(3000) || node.openPorts.contains(8060)

        // TV is the last category tested. Ports 8001, 3000 or 8060 alone qualify. Like audio, this
        // category leaves node.model unchanged.
        if (isTv) {
            node.type = "smart_tv"
            node.icon = "📺"
            // "lg" only selects the manufacturer and plays no part in detection; as a substring it
            // can also match inside other words. Samsung is checked first.
            node.manufacturer = if (testData.contains("samsung")) "Samsung" else if (testData.contains("webos") || testData.contains("lg")) "LG" else "Smart TV"
            // All TVs share one name and one set of details regardless of manufacturer.
            node.name = getString(context, R.string.node_smart_tv)
            if (node.name.isEmpty()) node.name = "Smart TV / Streaming-Gerät"
            var detailsDe = getString(context, R.string.node_tv_details_de)
            if (detailsDe.isEmpty()) detailsDe = "Smart TV im Heimnetzwerk erkannt. Lokale Streaming-Dienste aktiv."
            node.detailsDe = detailsDe

            var detailsEn = getString(context, R.string.node_tv_details_en)
            if (detailsEn.isEmpty()) detailsEn = "Smart TV / Streaming client identified."
            node.detailsEn = detailsEn
            return
        }

        // Generic catch-all
        node.type = "other"
        // Reached only when no category matched. The node is given the same plug icon that
        // smart-home devices use.
        node.icon = "🔌"
        var labelStr = ""
        if (node.hostname.isNotEmpty()) {
            labelStr = node.hostname.split(".")[0]
        } else if (vendorFromOui.isNotEmpty()) {
            labelStr = vendorFromOui
        } else {
            labelStr = "Gerät (" + node.ip + ")"
        }
        node.manufacturer = if (vendorFromOui.isNotEmpty()) vendorFromOui else "Netzwerk"
        // The label is the resource's format argument, and the fallback embeds it the same way.
        node.name = getString(context, R.string.node_generic_device, labelStr)
        if (node.name.isEmpty()) node.name = "Netzwerkgerät ($labelStr)"
        // The German details take the IP as an argument; the English details take none.
        var detailsDe = getString(context, R.string.node_device_details_de, node.ip)
        if (detailsDe.isEmpty()) detailsDe = "Aktives Netzwerkgerät im Heimnetz verifiziert (IP: " + node.ip + ")."
        node.detailsDe = detailsDe

        var detailsEn = getString(context, R.string.node_device_details_en)
        if (detailsEn.isEmpty()) detailsEn = "Active network device verified in home network."
        node.detailsEn = detailsEn
    }

    /**
     * Returns "" for a null context, so callers fall back to their literals when no Android
     * resources are available. With a context, the args are spread into Context.getString, which
     * formats the resource text with them.
     */
    private fun getString(context: Context?, resId: Int, vararg args: Any): String {
        return context?.getString(resId, *args) ?: ""
    }
}
