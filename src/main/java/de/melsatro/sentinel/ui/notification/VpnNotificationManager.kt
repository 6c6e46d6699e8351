/*
 * Creates the app's notification channels and builds and posts its notifications. These are an
 * ongoing status notification that puts SentinelVpnService into the foreground, one rolling
 * summary for blocked tracker, ad and malware domains, and one alert for apps stopped by the
 * firewall. Domain alerts share an in-memory counter and a ten-entry event history guarded by one
 * lock, and each call updates them before any preference is read. Both alert kinds reuse fixed
 * notification IDs, so a new alert replaces the previous one instead of stacking, and the cancel
 * and clear methods remove them by those same IDs.
 */
package de.melsatro.sentinel.ui.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.store.UiPreferenceStore
import de.melsatro.sentinel.ui.MainActivity
import de.melsatro.sentinel.vpn.SentinelVpnService
import de.melsatro.sentinel.vpn.config.VpnFeatureConfig
import java.util.ArrayDeque

/**
 * Being an object, the counter and history below live as long as the process and are shared by
 * every caller; only clearTrackerBlockedHistory resets them.
 */
object VpnNotificationManager {
    /**
     * Channel settings are stored by the system under these IDs, so renaming an ID registers a
     * separate channel instead of changing the existing one.
     */
    const val CHANNEL_ID = "sentinel_vpn_channel"
    const val CHANNEL_BLOCK_ALERTS_ID = "sentinel_block_alerts"
    const val CHANNEL_FIREWALL_ALERTS_ID = "sentinel_firewall_alerts"
    const val CHANNEL_TRACKER_ALERTS_ID = "sentinel_tracker_alerts"
    const val CHANNEL_ADS_ALERTS_ID = "sentinel_ads_alerts"
    const val CHANNEL_MALWARE_ALERTS_ID = "sentinel_malware_alerts"
    /**
     * 1001 is the foreground status notification, 1002 is reused by every app-block alert and 1003
     * by every domain summary; 1002 and 1003 double as request codes for the tap PendingIntents of
     * those alerts.
     */
    const val NOTIFICATION_ID = 1001
    const val BLOCK_ALERT_SUMMARY_NOTIFICATION_ID = 1002
    const val AD_TRACKER_SUMMARY_NOTIFICATION_ID = 1003

    /**
     * Total domain blocks since the last clear, including ones whose notification was suppressed;
     * it is written only inside blockedEventsLock.
     */
    @Volatile
    private var totalBlockedDomainCount: Int = 0
    /**
     * Holds at most 10 events, oldest first; ArrayDeque is not synchronized, so every access goes
     * through blockedEventsLock.
     */
    private val blockedEventsHistory = ArrayDeque<BlockedDomainEvent>()
    private val blockedEventsLock = Any()

    /**
     * One history entry; category holds the display name (such as "Tracker") rather than the raw
     * key, and timestamp is already formatted as HH:mm:ss.
     */
    data class BlockedDomainEvent(
        val timestamp: String,
        val domain: String,
        val category: String,
        val appLabel: String?
    )

    /**
     * Registers all six channels on every call, and posting paths call it before building;
     * re-creating an existing channel does not override settings the user changed for it. If the
     * notification service can't be obtained, nothing is registered.
     */
    fun createNotificationChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        
        // 1. Permanenter Status-Kanal (LOW)
        val statusChannel = NotificationChannel(
            CHANNEL_ID,
            "Sentinel Netzwerkschutz",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Laufende Statusbenachrichtigung des lokalen VPN-Netzwerkschutzes"
            // The status channel shows no launcher badge, unlike the five alert channels.
            setShowBadge(false)
        }
        manager.createNotificationChannel(statusChannel)

        // 2. Kategorien-spezifischer Benachrichtigungs-Kanal fuer Domains (HIGH Priority)
        val blockAlertName = context.getString(R.string.channel_block_alert_name)
        val blockAlertDesc = context.getString(R.string.channel_block_alert_desc)
        val blockChannel = NotificationChannel(
            CHANNEL_BLOCK_ALERTS_ID,
            blockAlertName,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = blockAlertDesc
            enableVibration(true)
            setShowBadge(true)
        }
        manager.createNotificationChannel(blockChannel)

        // 3. Firewall-spezifischer Benachrichtigungs-Kanal fuer gesperrte Apps (HIGH Priority)
        val firewallChannel = NotificationChannel(
            CHANNEL_FIREWALL_ALERTS_ID,
            "Firewall-Sperren",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Mitteilungen bei gesperrten App-Verbindungen"
            setShowBadge(true)
        }
        manager.createNotificationChannel(firewallChannel)

        // 4. Tracker-spezifischer Benachrichtigungs-Kanal (HIGH Priority)
        val trackerChannel = NotificationChannel(
            CHANNEL_TRACKER_ALERTS_ID,
            "Tracker & Analytics",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Mitteilungen bei abgefangenen Tracking-Domains"
            setShowBadge(true)
        }
        manager.createNotificationChannel(trackerChannel)

        // 5. Werbung-spezifischer Benachrichtigungs-Kanal (HIGH Priority)
        val adsChannel = NotificationChannel(
            CHANNEL_ADS_ALERTS_ID,
            "Werbung & Popups",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Mitteilungen bei abgefangenen Werbeservern"
            setShowBadge(true)
        }
        manager.createNotificationChannel(adsChannel)

        // 6. Malware-spezifischer Benachrichtigungs-Kanal (HIGH Priority)
        val malwareChannel = NotificationChannel(
            CHANNEL_MALWARE_ALERTS_ID,
            "Schadsoftware & Betrugsdomains",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Sofortige Warnung bei gesperrten Betrugsdomains"
            setShowBadge(true)
        }
        manager.createNotificationChannel(malwareChannel)
    }

    /**
     * Builds but does not post the ongoing status notification; the caller hands it to
     * startForegroundService or to notify. The ad-block state reaches NotificationFormatter as the
     * fixed text "AdBlock ON" or "AdBlock OFF".
     */
    fun buildStatusNotification(
        context: Context,
        isAdvancedMode: Boolean,
        activeRxRate: Long,
        activeTxRate: Long,
        adBlockActive: Boolean,
        sinkPackagesCount: Int
    ): Notification {
        createNotificationChannel(context)

        val launchIntent = Intent(context, MainActivity::class.java)
        // Request code 0 keeps this tap intent separate from the alert intents with codes 1002 and
        // 1003; an explicit mutability flag such as FLAG_IMMUTABLE is required for apps targeting
        // Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = NotificationFormatter.formatShieldTitle(context, isAdvancedMode)
        val adBlockTxt = if (adBlockActive) "AdBlock ON" else "AdBlock OFF"
        val contentTxt = NotificationFormatter.formatShieldContent(context, isAdvancedMode, activeRxRate, activeTxRate, adBlockTxt, sinkPackagesCount)

        // Ongoing and low priority on the low-importance channel, so it stays in the shade and
        // can't be swiped away.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle(title)
            .setContentText(contentTxt)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)

        return builder.build()
    }

    /**
     * From Android 10 the data-sync foreground service type is passed explicitly, and it has to be
     * among the types the service declares in its manifest or startForeground throws; older
     * versions use the overload without a type.
     */
    fun startForegroundService(vpnService: SentinelVpnService, notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vpnService.startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            vpnService.startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Records a blocked domain, then repaints the single domain summary if preferences allow.
     * category is matched case-insensitively: "ads" and "malware" select their own channel, mode
     * and sound setting, while every other value, unknown ones included, uses the tracker channel
     * and tracker settings.
     */
    fun notifyTrackerBlocked(
        context: Context,
        appLabel: String?,
        packageName: String?,
        domain: String,
        category: String = "trackers"
    ) {
        // SimpleDateFormat is not thread-safe, so a new instance is made per call instead of being
        // shared between concurrent callers.
        val timestamp = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.GERMANY).format(java.util.Date(System.currentTimeMillis()))

        // Example: "ADS" lowercases to "ads" and is stored as "Werbung"; an unknown key such as
        // "phishing" is stored and shown unchanged.
        val categoryName = when (category.lowercase()) {
            "trackers" -> "Tracker"
            "ads" -> "Werbung"
            "malware" -> "Malware"
            else -> category
        }

        val event = BlockedDomainEvent(timestamp, domain, categoryName, appLabel)
        val totalCount: Int
        val eventsCopy: List<BlockedDomainEvent>

        // Counter bump, eviction and snapshot run under one lock so concurrent calls can't
        // interleave, and the snapshot lets the notification be built outside the lock. Example:
        // with 10 events stored, the next call evicts the oldest before adding, so the size stays
        // 10 while totalCount rises to 11.
        synchronized(blockedEventsLock) {
            totalBlockedDomainCount++
            totalCount = totalBlockedDomainCount
            if (blockedEventsHistory.size >= 10) {
                blockedEventsHistory.removeFirst()
            }
            blockedEventsHistory.addLast(event)
            eventsCopy = blockedEventsHistory.toList()
        }

        // Any exception while reading preferences or posting is swallowed; the event stays counted
        // in either case.
        try {
            val prefStore = UiPreferenceStore(context)
            // Returning here still leaves the event in the count and history, so a later shown
            // summary includes it.
            if (!prefStore.isGlobalBlockNotificationsEnabled()) return

            // Kategorie-spezifische Einstellungen abrufen
            val modeSettings = when (category.lowercase()) {
                "ads" -> Triple(prefStore.getAdsNotifyMode(), CHANNEL_ADS_ALERTS_ID, prefStore.isSoundAdsEnabled())
                "malware" -> Triple(prefStore.getMalwareNotifyMode(), CHANNEL_MALWARE_ALERTS_ID, prefStore.isSoundMalwareEnabled())
                else -> Triple(prefStore.getTrackersNotifyMode(), CHANNEL_TRACKER_ALERTS_ID, prefStore.isSoundTrackersEnabled())
            }
            
            // Only "disabled" stops here; "silent" and any other value post the notification and
            // differ below in priority and defaults.
            val modeValue = modeSettings.first
            if (modeValue == "disabled") return
            
            val channelToUse = modeSettings.second
            val playSoundToUse = modeSettings.third

            createNotificationChannel(context)

            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            // With CLEAR_TOP plus SINGLE_TOP, an existing MainActivity in the task has the
            // activities above it cleared and receives this intent through onNewIntent instead of
            // being recreated; target_tab carries 2.
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("target_tab", 2)
            }
            // Request code 1003 differs from the 1002 used by app alerts, so FLAG_UPDATE_CURRENT
            // on one doesn't overwrite the extras of the other.
            val pendingIntent = PendingIntent.getActivity(
                context,
                AD_TRACKER_SUMMARY_NOTIFICATION_ID,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val title = context.getString(R.string.notif_shield_adblock_title)
            // Example: label "Browser", domain "ads.example.net", category "ads" gives "Browser:
            // ads.example.net (Werbung)"; a null or empty label drops the prefix.
            val contentText = if (appLabel != null && appLabel.isNotEmpty()) {
                "$appLabel: $domain ($categoryName)"
            } else {
                "$domain ($categoryName)"
            }

            // The count covers every block since the last clear, not just the lines listed below
            // it.
            val summaryText = "$totalCount Anfragen abgewehrt (zuletzt $timestamp)"

            val inboxStyle = NotificationCompat.InboxStyle()
                .setBigContentTitle(title)
                .setSummaryText(summaryText)

            // The history keeps up to 10 events but only the newest 7 are listed, oldest first;
            // with 10 stored, entries 4 through 10 appear.
            val recentEvents = eventsCopy.takeLast(7)
            for (event in recentEvents) {
                val line = if (event.appLabel != null && event.appLabel.isNotEmpty()) {
                    "\u2022 [${event.timestamp}] ${event.appLabel}: ${event.domain} (${event.category})"
                } else {
                    "\u2022 [${event.timestamp}] ${event.domain} (${event.category})"
                }
                inboxStyle.addLine(line)
            }

            // The channel follows the category; on Android 8 and later the channel's importance
            // governs, and the priority set below applies on older versions.
            val builder = NotificationCompat.Builder(context, channelToUse)
                .setSmallIcon(R.drawable.ic_stat_shield)
                .setContentTitle(title)
                .setContentText(contentText)
                .setStyle(inboxStyle)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

            // tone/priority settings
            if (modeValue == "silent") {
                // setDefaults(0) turns off default sound, vibration and lights for this
                // notification; the per-category sound preference is consulted only outside silent
                // mode.
                builder.setPriority(NotificationCompat.PRIORITY_LOW)
                builder.setDefaults(0) // stumm
            } else {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                if (playSoundToUse) {
                    builder.setDefaults(NotificationCompat.DEFAULT_ALL)
                } else {
                    builder.setDefaults(0)
                }
            }

            // Action-Button: "Domain stumm schalten"
            val muteIntent = Intent(context, SentinelVpnService::class.java).apply {
                // Tapping the button starts SentinelVpnService with the blocked domain in
                // target_domain.
                action = SentinelVpnService.ACTION_MUTE_TRACKER_DOMAIN
                putExtra("target_domain", domain)
            }
            // Fixed request code 201 with FLAG_UPDATE_CURRENT means each post rewrites the extras
            // of one shared PendingIntent, so the button carries the latest domain, matching the
            // single visible summary.
            val mutePendingIntent = PendingIntent.getService(
                context,
                201,
                muteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(NotificationCompat.Action.Builder(null, context.getString(R.string.notification_action_mute_tracker), mutePendingIntent).build())

            // The fixed ID replaces any earlier domain summary instead of adding a new one.
            manager.notify(AD_TRACKER_SUMMARY_NOTIFICATION_ID, builder.build())
        } catch (e: Exception) {
            // Fehler beim Anzeigen werden ignoriert
        }
    }

    /**
     * Posts the single firewall alert for a blocked app; unlike notifyTrackerBlocked it keeps no
     * count or history. It returns without posting when global block notifications, notifications
     * for this package, or the firewall mode are off, and swallows any exception.
     */
    fun notifyAppBlocked(
        context: Context,
        packageName: String,
        appLabel: String?,
        reason: String,
        currentMode: String
    ) {
        // Falls back to the package name when the label is null or empty, so the title is never
        // blank.
        val labelToUse = if (!appLabel.isNullOrEmpty()) appLabel else packageName
        val timestamp = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.GERMANY).format(java.util.Date())

        try {
            val prefStore = UiPreferenceStore(context)
            if (!prefStore.isGlobalBlockNotificationsEnabled()) return
            // Per-package opt-out; the mute button below sends ACTION_MUTE_APP_NOTIF for the same
            // package.
            if (!prefStore.isAppNotificationEnabled(packageName)) return

            val modeValue = prefStore.getFirewallNotifyMode()
            if (modeValue == "disabled") return

            createNotificationChannel(context)

            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            val launchIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("target_tab", 1)
                // focus_package goes along with target_tab 1; FLAG_UPDATE_CURRENT on the shared
                // request code makes the tap intent carry the latest blocked package.
                putExtra("focus_package", packageName)
            }
            val pendingIntent = PendingIntent.getActivity(
                context,
                BLOCK_ALERT_SUMMARY_NOTIFICATION_ID,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val title = context.getString(R.string.notif_shield_app_blocked, labelToUse)
            // Example: reason "Hintergrunddaten" at 12:00:00 gives "Hintergrunddaten (12:00:00)".
            val contentText = "$reason ($timestamp)"

            val builder = NotificationCompat.Builder(context, CHANNEL_FIREWALL_ALERTS_ID)
                .setSmallIcon(R.drawable.ic_stat_shield)
                .setContentTitle(title)
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

            if (modeValue == "silent") {
                builder.setPriority(NotificationCompat.PRIORITY_LOW)
                builder.setDefaults(0)
            } else {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                // The firewall sound preference is read only when the mode is not silent.
                if (prefStore.isSoundFirewallEnabled()) {
                    builder.setDefaults(NotificationCompat.DEFAULT_ALL)
                } else {
                    builder.setDefaults(0)
                }
            }

            // Interaktive Buttons via Konfiguration steuern
            if (VpnFeatureConfig.isAppBlockActionButtonsEnabled) {
                // Aktions-Buttons: zwei Moduswechsel und Stummschalten
                val nextAllowMode = if (currentMode == "block") "allow" else if (currentMode == "foreground_only") "allow" else "foreground_only"
                // Together with nextAllowMode: currentMode "block" offers allow and
                // foreground_only; "foreground_only" offers allow and block; any other value, such
                // as "allow", offers foreground_only and block. For these three modes neither
                // button targets the current mode.
                val nextAllowLabelRes = if (currentMode == "block") R.string.notification_action_allow else if (currentMode == "foreground_only") R.string.notification_action_allow else R.string.notification_action_fg

                val (nextBlockMode, blockLabelRes) = when (currentMode) {
                    "block" -> "foreground_only" to R.string.notification_action_fg
                    "foreground_only" -> "block" to R.string.notification_action_block
                    else -> "block" to R.string.notification_action_block
                }

                // Button 1: erster Moduswechsel
                val allowIntent = Intent(context, SentinelVpnService::class.java).apply {
                    // Both mode buttons send the same action and differ only in target_mode.
                    action = SentinelVpnService.ACTION_SET_APP_MODE
                    putExtra("target_package", packageName)
                    putExtra("target_mode", nextAllowMode)
                }
                // PendingIntent matching ignores extras, so the two mode intents, sharing action
                // and component, need distinct request codes 101 and 102, or the second would
                // overwrite the first; each new alert rewrites their extras for the latest
                // package.
                val allowPendingIntent = PendingIntent.getService(
                    context,
                    101,
                    allowIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                builder.addAction(NotificationCompat.Action.Builder(null, context.getString(nextAllowLabelRes), allowPendingIntent).build())

                // Button 2: zweiter Moduswechsel
                val blockIntent = Intent(context, SentinelVpnService::class.java).apply {
                    action = SentinelVpnService.ACTION_SET_APP_MODE
                    putExtra("target_package", packageName)
                    putExtra("target_mode", nextBlockMode)
                }
                val blockPendingIntent = PendingIntent.getService(
                    context,
                    102,
                    blockIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                builder.addAction(NotificationCompat.Action.Builder(null, context.getString(blockLabelRes), blockPendingIntent).build())

                // Button 3: Stummschalten
                val muteIntent = Intent(context, SentinelVpnService::class.java).apply {
                    // Asks the service to mute alerts for this package.
                    action = SentinelVpnService.ACTION_MUTE_APP_NOTIF
                    putExtra("target_package", packageName)
                }
                val mutePendingIntent = PendingIntent.getService(
                    context,
                    103,
                    muteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                builder.addAction(NotificationCompat.Action.Builder(null, context.getString(R.string.notification_action_mute), mutePendingIntent).build())
            }

            // Fixed ID 1002 means each new app-block alert replaces the previous one.
            manager.notify(BLOCK_ALERT_SUMMARY_NOTIFICATION_ID, builder.build())
        } catch (e: Exception) {
            // Fehler beim Anzeigen werden ignoriert
        }
    }

    /**
     * Entfernt die "App User Block" Zusammenfassungsbenachrichtigung aus der Statusleiste.
     */
    fun cancelAppBlockedAlert(context: Context) {
        try {
            // A missing service or an exception ends the call silently, and cancelling an ID that
            // isn't shown does nothing.
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            manager.cancel(BLOCK_ALERT_SUMMARY_NOTIFICATION_ID)
        } catch (e: Exception) {
            // Fehler werden ignoriert
        }
    }

    /**
     * Entfernt die "Ad-Tracker" Zusammenfassungsbenachrichtigung aus der Statusleiste.
     */
    fun cancelTrackerBlockedAlert(context: Context) {
        try {
            // The counter and history stay intact, so the next blocked domain repaints the summary
            // with the full count; clearTrackerBlockedHistory resets both.
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            manager.cancel(AD_TRACKER_SUMMARY_NOTIFICATION_ID)
        } catch (e: Exception) {
            // Fehler werden ignoriert
        }
    }

    /**
     * Setzt den counter und die Historie der geblockten Domains zurück.
     */
    fun clearTrackerBlockedHistory(context: Context? = null) {
        // Resets count and history under the same lock as notifyTrackerBlocked, so no concurrent
        // call sees a half-cleared state.
        synchronized(blockedEventsLock) {
            totalBlockedDomainCount = 0
            blockedEventsHistory.clear()
        }
        // Without a context only the in-memory state is reset, and a summary already shown stays
        // visible.
        if (context != null) {
            try {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                manager?.cancel(AD_TRACKER_SUMMARY_NOTIFICATION_ID)
            } catch (e: Exception) {
                // Fehler werden ignoriert
            }
        }
    }
}
