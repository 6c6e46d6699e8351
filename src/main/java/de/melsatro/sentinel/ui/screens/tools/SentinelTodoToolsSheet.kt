/*
 * Renders a bottom sheet of administrator tool cards for up to nine tools, each gated by a hide
 * flag and an unlock flag. When `subnetMode` is true, titles and descriptions come from hardcoded
 * technical strings; otherwise they come from string resources, usually passed through
 * `stripEmoji`. The network auditor card hands scans back to the caller through
 * `onStartScan(deep)` and lists the `scannedDevices` it is given. The Wi-Fi DNS, ARP and
 * inbound-port cards call their scanner objects directly and pass a formatted title and detail
 * text to `onAuditResult`. The private composables below build the auditor card, each device row,
 * the generic tool card and the locked placeholder.
 */
package de.melsatro.sentinel.ui.screens.tools

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.FolderZip
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.Radar
import androidx.compose.material.icons.outlined.Router
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.scanner.ArpSpoofDetector
import de.melsatro.sentinel.scanner.InboundPortAuditor
import de.melsatro.sentinel.scanner.NetworkScanner
import de.melsatro.sentinel.scanner.WifiDnsIntegrityScanner
import de.melsatro.sentinel.ui.components.SentinelBottomSheet
import de.melsatro.sentinel.ui.components.SentinelCard
import de.melsatro.sentinel.ui.components.SentinelSectionHeader
import de.melsatro.sentinel.ui.components.SentinelStatusBadge
import de.melsatro.sentinel.ui.theme.SentinelTypeScale
import de.melsatro.sentinel.ui.theme.sentinelThreatColor
import de.melsatro.sentinel.util.stripEmoji
import java.util.Locale

/**
 * Bottom sheet with the administrator tool cards.
 *
 * Each tool can be hidden entirely; when it is shown but not unlocked,
 * a FeatureLockedCard is displayed instead of the tool card.
 */
@Composable
fun SentinelTodoToolsSheet(
    subnetMode: Boolean,
    auditorUnlocked: Boolean,
    hideAuditor: Boolean,
    deepScanEnabled: Boolean,
    scannedDevices: List<NetworkScanner.DiscoveredNode>,
    scanning: Boolean,
    scamUnlocked: Boolean,
    hideScam: Boolean,
    voiceUnlocked: Boolean,
    hideVoice: Boolean,
    archiveUnlocked: Boolean,
    hideArchive: Boolean,
    pcapUnlocked: Boolean,
    hidePcap: Boolean,
    tracerouteUnlocked: Boolean,
    hideTraceroute: Boolean,
    wifiUnlocked: Boolean,
    hideWifi: Boolean,
    arpUnlocked: Boolean,
    hideArp: Boolean,
    portUnlocked: Boolean,
    hidePort: Boolean,
    onStartScan: (Boolean) -> Unit,
    onShowVoiceSafe: () -> Unit,
    onAuditResult: (title: String, detail: String) -> Unit,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is read once during composition because the click lambdas below (Toasts and
    // scanner calls) run outside composable scope, where `LocalContext.current` cannot be read.
    val context = LocalContext.current
    // The dismiss request is forwarded unchanged, and all tool sections live in the content lambda
    // of this sheet.
    SentinelBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        title = "TODO — Administrator Tools",
        icon = Icons.Outlined.Build
    ) {
        // The column scrolls vertically because up to nine cards plus the device list can exceed
        // the sheet height. The 16dp spacing applies between every visible card, so hidden
        // sections leave no gap.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {

            // ── 1. NETWORK AUDITOR & DISCOVERY ──
            if (!hideAuditor) {
                // If the auditor is shown, unlocked selects the live scan card and locked selects
                // a placeholder. The placeholder title uses the same expression as the header of
                // `AuditorScanCard`, so both states carry the same name.
                if (auditorUnlocked) {
                    // Only the device count is passed here, not the list itself; the card uses it
                    // for its header label.
                    AuditorScanCard(
                        deviceCount = scannedDevices.size,
                        scanning = scanning,
                        deepScanEnabled = deepScanEnabled,
                        subnetMode = subnetMode,
                        onStartScan = onStartScan,
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    // This title expression is identical to the one in the `AuditorScanCard`
                    // header, so if one changes, the other must change with it.
                    FeatureLockedCard(
                        title = if (subnetMode) "Subnet CIDR /24 Discovery Auditor" else stripEmoji(stringResource(R.string.tools_auditor_title)),
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // Scanned Devices list
                if (auditorUnlocked && scannedDevices.isNotEmpty()) {
                    // The device list is drawn only when the auditor is unlocked and at least one
                    // node exists. An empty list draws nothing, not even the column's spacing.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Every node is composed eagerly inside the parent `verticalScroll`, one
                        // `DiscoveredDeviceCard` per node, in list order.
                        scannedDevices.forEach { node ->
                            DiscoveredDeviceCard(node, subnetMode)
                        }
                    }
                }
            }

            // ── 2. AI SCAM ANALYZER ──
            if (!hideScam) {
                // The scam section follows the same pattern as the later tools. In subnet mode the
                // title, description and button use literal strings; otherwise each comes from a
                // resource run through `stripEmoji`.
                if (scamUnlocked) {
                    // The click goes straight to the caller's `onShowVoiceSafe` callback; this
                    // composable does nothing else on click.
                    ToolCardItem(
                        title = if (subnetMode) "AI Scam Shield & Domain Pattern Analyzer" else stripEmoji(stringResource(R.string.tools_scam_title)),
                        description = if (subnetMode) "RegEx & AI Pattern Matching für Phishing-URLs, SMS-Fraud und Social-Engineering." else stripEmoji(stringResource(R.string.tools_scam_desc)),
                        buttonText = if (subnetMode) "Phishing Pattern Analyzer" else stripEmoji(stringResource(R.string.tools_scam_btn)),
                        icon = Icons.Outlined.Psychology,
                        onClick = onShowVoiceSafe,
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    // In both modes, the locked title is a shorter text than the unlocked title.
                    FeatureLockedCard(
                        title = if (subnetMode) "AI Scam Shield Engine" else stripEmoji(stringResource(R.string.tools_scam_title)),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // ── 3. VOICESAFE EMERGENCY EVALUATION ──
            if (!hideVoice) {
                // In the VoiceSafe section, subnet mode swaps in the literal German description
                // and button text, while normal mode uses the `tools_voicesafe` resources.
                if (voiceUnlocked) {
                    ToolCardItem(
                        title = if (subnetMode) "VoiceSafe Challenge-Response Hash Evaluator" else stripEmoji(stringResource(R.string.tools_voicesafe_title)),
                        description = if (subnetMode) "Verifiziert gesprochene Notfall-Codewörter gegen kryptografische Hash-Signaturen auf dem Gerät." else stripEmoji(stringResource(R.string.tools_voicesafe_desc)),
                        buttonText = if (subnetMode) "Codewort-Hash Prüfen" else stripEmoji(stringResource(R.string.tools_voicesafe_btn)),
                        icon = Icons.Outlined.Mic,
                        onClick = onShowVoiceSafe,
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    // The locked card shows only the title, without the description or the button.
                    FeatureLockedCard(
                        title = if (subnetMode) "VoiceSafe Emergency Evaluator" else stripEmoji(stringResource(R.string.tools_voicesafe_title)),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // ── 4. LOG ARCHIVE & EXPORT ──
            if (!hideArchive) {
                // In the archive section, both modes pick their texts exactly as in the sections
                // above.
                if (archiveUnlocked) {
                    ToolCardItem(
                        title = if (subnetMode) "Audit Log Archive & Telemetry Export" else stripEmoji(stringResource(R.string.tools_archive_title)),
                        description = if (subnetMode) "Exportiert rohe JSON-Protokolle und anonymisierte Telemetrie-Archive zur Sicherheitsanalyse." else stripEmoji(stringResource(R.string.tools_archive_desc)),
                        buttonText = if (subnetMode) "JSON / PDF Export" else stripEmoji(stringResource(R.string.tools_archive_btn)),
                        icon = Icons.Outlined.FolderZip,
                        onClick = { },
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    // In subnet mode, the locked title differs from the unlocked one; in normal
                    // mode, both use `tools_archive_title`.
                    FeatureLockedCard(
                        title = if (subnetMode) "Audit Log Archive" else stripEmoji(stringResource(R.string.tools_archive_title)),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // ── 5. PCAP MITSCHNITT ──
            if (!hidePcap) {
                // The PCAP section mixes text sources. The title is a literal in both modes, the
                // description always comes from `tools_pcap_desc`, and the button text is a fixed
                // German literal.
                if (pcapUnlocked) {
                    // The click only posts a short Toast built from the captured context and the
                    // `toast_pcap_started` resource.
                    ToolCardItem(
                        title = if (subnetMode) "Raw PCAP Packet Capture (TUN Dump)" else "Paketmitschnitt (PCAP)",
                        description = stringResource(R.string.tools_pcap_desc),
                        buttonText = "PCAP-Mitschnitt starten",
                        icon = Icons.Outlined.Terminal,
                        onClick = { Toast.makeText(context, context.getString(R.string.toast_pcap_started), Toast.LENGTH_SHORT).show() },
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    // Outside subnet mode, the locked title equals the unlocked title.
                    FeatureLockedCard(
                        title = if (subnetMode) "Raw PCAP Packet Capture Engine" else "Paketmitschnitt (PCAP)",
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // ── 6. TRACEROUTE & PING ──
            if (!hideTraceroute) {
                // The traceroute section has the same structure as PCAP: literal titles, a
                // resource description and a literal button text.
                if (tracerouteUnlocked) {
                    // The click only shows the `toast_traceroute_started` Toast.
                    ToolCardItem(
                        title = if (subnetMode) "ICMP Ping, DNS Latency & Traceroute" else "Ping & DNS Latenz-Test",
                        description = stringResource(R.string.tools_traceroute_desc),
                        buttonText = "Latenz & Traceroute prüfen",
                        icon = Icons.Outlined.Router,
                        onClick = { Toast.makeText(context, context.getString(R.string.toast_traceroute_started), Toast.LENGTH_SHORT).show() },
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    // The subnet-mode locked title differs from the unlocked one, while the
                    // normal-mode title is shared.
                    FeatureLockedCard(
                        title = if (subnetMode) "Network Latency & Traceroute Probe" else "Ping & DNS Latenz-Test",
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // ── 7. WI-FI DNS INTEGRITÄT ──
            if (!hideWifi) {
                // Unlike the sections above, the Wi-Fi texts in normal mode use the resources
                // directly, without `stripEmoji`.
                if (wifiUnlocked) {
                    // The click shows the "scan running" Toast first, then starts
                    // `WifiDnsIntegrityScanner.inspectWifiDns`. The report callback turns the
                    // result into a title and detail text for `onAuditResult`.
                    ToolCardItem(
                        title = if (subnetMode) "Wi-Fi DNS Integrity & Rogue AP Guard" else stringResource(R.string.tools_wifi_dns_title),
                        description = if (subnetMode) "Validiert DNS-Integrität und Gateway-Routen gegen Anycast-Upstreams. Erkennt NXDOMAIN-Hijacking und RFC1918-Spoofing in öffentlichen Netzen." else stringResource(R.string.tools_wifi_dns_desc),
                        buttonText = stringResource(R.string.tools_wifi_dns_btn),
                        icon = Icons.Outlined.Router,
                        onClick = {
                            Toast.makeText(context, context.getString(R.string.tools_scan_running), Toast.LENGTH_SHORT).show()
                            WifiDnsIntegrityScanner.inspectWifiDns(context) { report ->
                                val resultTitle = if (report.isSecure) "DNS-Integrität: Sicher" else "DNS-Warnung: Anomalie erkannt"
                                val serversStr = if (report.localDnsServers.isNotEmpty()) report.localDnsServers.joinToString(", ") else "Keine"
                                // The detail text is built as: the report message, a blank line, a
                                // line with the local DNS servers, then the reference host that
                                // was tested.
                                onAuditResult(resultTitle, report.message + "\n\nLokale DNS-Server: $serversStr\nReferenz: ${report.testedHost}")
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    // In normal mode, the locked title reuses the unlocked resource title.
                    FeatureLockedCard(
                        title = if (subnetMode) "Wi-Fi DNS Integrity Guard" else stringResource(R.string.tools_wifi_dns_title),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // ── 8. ARP TABLE & MITM GUARD ──
            if (!hideArp) {
                // The ARP section uses `stripEmoji` only for the normal-mode description; the
                // title and button resources are used as they are.
                if (arpUnlocked) {
                    // On click, the flow matches the Wi-Fi card: a Toast, then
                    // `ArpSpoofDetector.inspectArpTable`, whose report is formatted and sent to
                    // `onAuditResult`.
                    ToolCardItem(
                        title = if (subnetMode) "Kernel ARP Table & MitM Guard" else stringResource(R.string.tools_arp_mitm_title),
                        description = if (subnetMode) "Inspiziert /proc/net/arp und Kernel-Neighbor-Tabellen auf Gateway-MAC-Anomalien, Duplikate und unautorisierte ARP-Poisoning-Angriffe." else stripEmoji(stringResource(R.string.tools_arp_mitm_desc)),
                        buttonText = stringResource(R.string.tools_arp_mitm_btn),
                        icon = Icons.Outlined.Security,
                        onClick = {
                            Toast.makeText(context, context.getString(R.string.tools_scan_running), Toast.LENGTH_SHORT).show()
                            ArpSpoofDetector.inspectArpTable(context) { report ->
                                val resultTitle = if (report.isSecure) "ARP-Tabelle: Sicher" else "ARP-Warnung: Möglicher MitM-Angriff"
                                val gatewayLine = "Gateway: ${report.gatewayIp ?: "Unbekannt"} (${report.gatewayMac ?: "Kein ARP-Eintrag"})"
                                // The detail text holds the message, a blank line, the gateway
                                // line and the neighbour count taken from `report.totalNeighbors`.
                                onAuditResult(resultTitle, report.message + "\n\n" + gatewayLine + "\nErfasste Nachbarn im Subnetz: ${report.totalNeighbors}")
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    // The subnet-mode locked title is shorter than the unlocked one.
                    FeatureLockedCard(
                        title = if (subnetMode) "Kernel ARP & MitM Guard" else stringResource(R.string.tools_arp_mitm_title),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // ── 9. INBOUND SOCKETS EXPOSURE ──
            if (!hidePort) {
                // The inbound-port section builds its texts like the Wi-Fi section: resources are
                // used without `stripEmoji` in normal mode.
                if (portUnlocked) {
                    // On click, it shows a Toast, then runs
                    // `InboundPortAuditor.auditListeningPorts`. The report is rendered into a port
                    // list and passed to `onAuditResult`.
                    ToolCardItem(
                        title = if (subnetMode) "Inbound Sockets Exposure & Port Audit" else stringResource(R.string.tools_inbound_port_title),
                        description = if (subnetMode) "Scannt /proc/net/tcp und tcp6 nach Listening-Sockets (0A) auf 0.0.0.0. Identifiziert exponierte Server-Ports installierter Anwendungen." else stringResource(R.string.tools_inbound_port_desc),
                        buttonText = stringResource(R.string.tools_inbound_port_btn),
                        icon = Icons.Outlined.Sensors,
                        onClick = {
                            Toast.makeText(context, context.getString(R.string.tools_scan_running), Toast.LENGTH_SHORT).show()
                            InboundPortAuditor.auditListeningPorts(context) { report ->
                                val resultTitle = if (report.isClean) "Lokale Ports: Geschützt" else "Offene Server-Ports gefunden"
                                // Each exposed port becomes one bullet line. The name falls back
                                // from `appName` to `packageName` to "Unbekannt", so an entry with
                                // neither name reads "• <protocol> Port 8080 (Unbekannt)".
                                val portListStr = if (report.exposedPorts.isEmpty()) "Keine Apps lauschen auf allen Schnittstellen (0.0.0.0)." else report.exposedPorts.joinToString("\n") { "• ${it.protocol} Port ${it.port} (${it.appName ?: it.packageName ?: "Unbekannt"})" }
                                // The final count shows `report.totalListening`, which is a
                                // separate report field and not the size of `exposedPorts`.
                                onAuditResult(resultTitle, report.message + "\n\n" + portListStr + "\n\nGesamtzahl aktiver Listening-Sockets: ${report.totalListening}")
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    // The subnet-mode locked title is shorter than the unlocked one.
                    FeatureLockedCard(
                        title = if (subnetMode) "Inbound Sockets Exposure Audit" else stringResource(R.string.tools_inbound_port_title),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}

/**
 * Builds the auditor card: a header with a device-count label, a description, and two buttons side
 * by side. The primary button calls `onStartScan(false)` and the outlined one calls
 * `onStartScan(true)`. A note below explains when the deep scan is turned off in settings.
 */
@Composable
private fun AuditorScanCard(
    deviceCount: Int,
    scanning: Boolean,
    deepScanEnabled: Boolean,
    subnetMode: Boolean,
    onStartScan: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // The polite live region lets accessibility services announce changes inside the card, such as
    // a new count or "Scannen...", without interrupting current speech.
    SentinelCard(modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite }) {
        // The header's action label reflects only `deviceCount`, not the `scanning` flag.
        SentinelSectionHeader(
            icon = Icons.Outlined.Radar,
            title = if (subnetMode) "Subnet CIDR /24 Discovery Auditor" else stripEmoji(stringResource(R.string.tools_auditor_title)),
            actionLabel = if (deviceCount > 0) {
                // A count above zero is written into the label. In subnet mode, 5 gives "5
                // Discovered Nodes (ARP & Probe)"; otherwise 5 is substituted into the
                // `tools_devices_found` format string using the default locale.
                if (subnetMode) "$deviceCount Discovered Nodes (ARP & Probe)" else String.format(stripEmoji(stringResource(R.string.tools_devices_found)), deviceCount)
            } else {
                // This branch handles a count of 0, and also any negative value, since the check
                // above is `deviceCount > 0`.
                if (subnetMode) "0 Discovered Subnet Nodes" else stripEmoji(stringResource(R.string.tools_no_devices))
            }
        )
        // The 10dp spacer before and the 16dp spacer after the description match the spacing in
        // `ToolCardItem`.
        Spacer(modifier = Modifier.height(10.dp))
        // The description text depends only on `subnetMode`. Both variants are German literals,
        // not resources.
        Text(
            if (subnetMode) "Führt Subnet ARP Lookups und Gateway Port Scans (HTTP 80, 443, SSH 22, Telnet 23, UPnP 1900, TR-069 7547) durch." else "Sucht nach unbekannten Geräten im WLAN und prüft Ihren Router auf Sicherheitslücken.",
            fontSize = SentinelTypeScale.bodyMedium,
            lineHeight = 17.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        // This spacer separates the description from the button row.
        Spacer(modifier = Modifier.height(16.dp))

        // The primary color is read once, so the filled button, the outlined content color and the
        // outlined border all share the same value.
        val primary = MaterialTheme.colorScheme.primary
        // The normal scan is blocked only while a scan is running.
        val primaryDisabled = scanning
        // The deep scan is blocked while scanning or when it is off in settings. For example,
        // `scanning` false with `deepScanEnabled` false leaves only the primary button usable.
        val deepDisabled = scanning || !deepScanEnabled
        // Both buttons get `weight(1f)`, so they split the row width evenly regardless of label
        // length.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The 44dp minimum height keeps the tap target usable even when the label is a single
            // short line.
            Button(
                onClick = { onStartScan(false) },
                modifier = Modifier.weight(1f).heightIn(min = 44.dp),
                enabled = !primaryDisabled,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                )
            ) {
                // While scanning, the label switches to "Scannen..." in both modes. The
                // single-line ellipsis keeps a long localized label from growing the button's
                // height.
                Text(
                    text = if (scanning) "Scannen..." else (if (subnetMode) "Subnet Discovery" else stripEmoji(stringResource(R.string.tools_btn_start_scan))),
                    fontWeight = FontWeight.Bold,
                    fontSize = SentinelTypeScale.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
            // The border alpha follows only `deepScanEnabled` (0.6 when on, 0.2 when off), not
            // `scanning`. So during a scan the button is disabled but keeps its strong border.
            OutlinedButton(
                onClick = { onStartScan(true) },
                modifier = Modifier.weight(1f).heightIn(min = 44.dp),
                enabled = !deepDisabled,
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, primary.copy(alpha = if (deepScanEnabled) 0.6f else 0.2f)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = primary)
            ) {
                // The deep-scan label does not change while scanning, and it uses the smaller
                // caption size.
                Text(
                    text = if (subnetMode) "Deep Port Audit" else stripEmoji(stringResource(R.string.tools_btn_deep_scan)),
                    fontWeight = FontWeight.Bold,
                    fontSize = SentinelTypeScale.labelCaption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
        }
        // The hint appears only when the deep scan is turned off in settings, not when the button
        // is disabled because a scan is running.
        if (!deepScanEnabled) {
            // This spacer separates the hint from the button row and is added only together with
            // the hint.
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stripEmoji(stringResource(R.string.tools_deep_scan_disabled)),
                fontSize = SentinelTypeScale.labelCaption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Draws one row per discovered node. A tinted icon and a status badge take their color from
 * `sentinelThreatColor(node.status)`, while the name, subtitle and badge text follow the
 * mode-specific rules below.
 */
@Composable
private fun DiscoveredDeviceCard(node: NetworkScanner.DiscoveredNode, subnetMode: Boolean, modifier: Modifier = Modifier) {
    val safeThreatColor = sentinelThreatColor(node.status)
    // Fallback chains: in subnet mode, `hostname` falls back to `ip`; otherwise `manufacturer`,
    // then `hostname`, then `name`, then "Unbekanntes Gerät". For example, an empty manufacturer
    // and hostname with the name "printer" shows "printer".
    val displayName = if (subnetMode) node.hostname.ifEmpty { node.ip } else node.manufacturer.ifEmpty { node.hostname.ifEmpty { node.name.ifEmpty { "Unbekanntes Gerät" } } }
    val displaySubtitle = if (subnetMode) "${node.ip} • MAC: ${node.mac.ifEmpty { "Unknown" }} • ${node.manufacturer.ifEmpty { "Generic" }}" else "IP: ${node.ip} • Status: ${node.status.ifEmpty { "Sicher" }}"
    val badgeLabel = if (subnetMode) {
        // Subnet mode shows the raw status upper-cased, with an empty status shown as "SAFE".
        // `Locale.ROOT` keeps the case mapping independent of the device language.
        node.status.ifEmpty { "SAFE" }.uppercase(Locale.ROOT)
    } else {
        // The status is matched case-insensitively through `uppercase`: "risky" becomes "RISKY"
        // and maps to "Warnung". Any unlisted or empty status falls to "Sicher".
        when (node.status.uppercase(Locale.ROOT)) {
            "DANGER", "CRITICAL" -> "Kritisch"
            "WARNING", "RISKY", "MODERATE" -> "Warnung"
            else -> "Sicher"
        }
    }

    // The row sits on a rounded surface with a faint 25%-alpha outline, unlike the tool cards,
    // which use `SentinelCard`.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
    ) {
        // `SpaceBetween` pushes the badge to the far right edge.
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // `weight(1f)` gives the icon and text block all remaining width, so the badge keeps
            // its natural size at the end.
            Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The 32dp tile uses the threat color at 15% alpha as its background, and the same
                // color at full strength for the icon.
                Surface(modifier = Modifier.size(32.dp), shape = RoundedCornerShape(8.dp), color = safeThreatColor.copy(alpha = 0.15f)) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // The icon has a null content description because it is decorative; the
                        // name and badge texts carry the information.
                        Icon(Icons.Outlined.Router, contentDescription = null, tint = safeThreatColor, modifier = Modifier.size(18.dp))
                    }
                }
                // This spacer separates the icon tile from the text column.
                Spacer(modifier = Modifier.width(10.dp))
                // The text column stacks the name above the subtitle.
                Column {
                    // The name uses the major body size in bold.
                    Text(displayName, fontSize = SentinelTypeScale.bodyMajor, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
                    // The subtitle uses the caption size in the variant color.
                    Text(displaySubtitle, fontSize = SentinelTypeScale.labelCaption, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The badge color comes from the raw status, while the label may be a translated
            // category.
            SentinelStatusBadge(label = badgeLabel, color = safeThreatColor)
        }
    }
}

/**
 * Builds the generic tool card from the caller's texts, icon and click handler. It shows a header,
 * a description and a full-width button that is always enabled, since there is no enabled
 * parameter.
 */
@Composable
private fun ToolCardItem(title: String, description: String, buttonText: String, icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Only the caller's modifier is applied, so width is decided by the call site.
    SentinelCard(modifier = modifier) {
        // The header gets only an icon and a title, with no action label, unlike the auditor card.
        SentinelSectionHeader(icon = icon, title = title)
        // The 10dp and 16dp spacers mirror the layout of `AuditorScanCard`, so all cards line up
        // visually.
        Spacer(modifier = Modifier.height(10.dp))
        // The description uses a fixed 17sp line height so wrapped text stays compact.
        Text(description, fontSize = SentinelTypeScale.bodyMedium, lineHeight = 17.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // This spacer separates the description from the button.
        Spacer(modifier = Modifier.height(16.dp))
        // The full-width button with a 44dp minimum height matches the primary button of the
        // auditor card.
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            )
        ) {
            // The button text has no line limit, so a long label wraps instead of being
            // ellipsized.
            Text(buttonText, fontWeight = FontWeight.Bold, fontSize = SentinelTypeScale.bodyMedium)
        }
    }
}

/**
 * Draws the non-interactive placeholder for a tool that is shown but not unlocked. It has a lock
 * icon, the given title and a fixed caption, and no click handler.
 */
@Composable
private fun FeatureLockedCard(title: String, modifier: Modifier = Modifier) {
    // A 40%-alpha `surfaceVariant` background gives the card a dimmed look compared with the
    // unlocked cards.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
    ) {
        // The 18dp padding is applied inside the row, so the surface shape wraps the padding.
        Row(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 36dp tile is slightly larger than the 32dp tile in the device rows.
            Surface(
                modifier = Modifier.size(36.dp),
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.12f)
            ) {
                // The box centres the icon inside the tile.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The lock icon is decorative; the title text names the tool.
                    Icon(Icons.Outlined.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(18.dp))
                }
            }
            // This spacer separates the lock tile from the text.
            Spacer(modifier = Modifier.width(12.dp))
            // The text column stacks the title above the caption.
            Column {
                // The title uses the variant color rather than `onSurface`, so it reads as
                // inactive.
                Text(title, fontSize = SentinelTypeScale.bodyMajor, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleSmall)
                // The caption is a German literal that is the same in both modes and is not taken
                // from resources.
                Text("Funktion im Operator Cockpit gesperrt", fontSize = SentinelTypeScale.labelCaption, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
