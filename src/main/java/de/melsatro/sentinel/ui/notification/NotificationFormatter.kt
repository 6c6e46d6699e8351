/*
 * Builds localized notification titles and bodies by choosing a string resource from the advanced
 * flag and filling its placeholders. Every function is stateless and uses the Context only to
 * resolve resources, so callers may invoke them in any order. Traffic rates become text through
 * SparklineChartRenderer.formatSpeed, so rate wording here matches the chart legend. Normal
 * variants never pass more arguments than advanced ones and often leave out rates, rule status,
 * times or package names.
 */
package de.melsatro.sentinel.ui.notification

import android.content.Context
import de.melsatro.sentinel.R

/**
 * Formatting functions for shield, alerts, and operational notifications.
 */
object NotificationFormatter {

    /**
     * Title for the shield notification, chosen only by the advanced flag.
     */
    fun formatShieldTitle(context: Context, isAdvanced: Boolean): String {
        return if (isAdvanced) {
            context.getString(R.string.notification_shield_title_advanced)
        } else {
            context.getString(R.string.notification_shield_title_normal)
        }
    }

    /**
     * Advanced mode shows both rates and the rule status; normal mode ignores those and reports
     * the restricted-app count instead.
     */
    fun formatShieldContent(
        context: Context,
        isAdvanced: Boolean,
        rxRate: Long,
        txRate: Long,
        ruleStatus: String,
        restrictedAppCount: Int
    ): String {
        return if (isAdvanced) {
            // Example: rxRate 2048 and txRate 512 are inserted as "2.0 KB/s" and "512 B/s",
            // followed by ruleStatus.
            context.getString(
                R.string.notification_shield_msg_advanced,
                SparklineChartRenderer.formatSpeed(rxRate),
                SparklineChartRenderer.formatSpeed(txRate),
                ruleStatus
            )
        } else {
            // A count of zero or below falls through to the generic active text, so the count
            // placeholder is never filled with zero.
            if (restrictedAppCount > 0) {
                context.getString(R.string.notification_shield_msg_normal_restricted, restrictedAppCount)
            } else {
                context.getString(R.string.notification_shield_msg_normal_active)
            }
        }
    }

    fun formatShieldBigTitle(context: Context, isAdvanced: Boolean): String {
        return if (isAdvanced) {
            context.getString(R.string.notification_shield_big_title_advanced)
        } else {
            context.getString(R.string.notification_shield_big_title_normal)
        }
    }

    /**
     * Expanded-view text; unlike formatShieldContent it takes no restricted-app count, so the
     * normal branch is a fixed string.
     */
    fun formatShieldBigContent(
        context: Context,
        isAdvanced: Boolean,
        rxRate: Long,
        txRate: Long,
        ruleStatus: String
    ): String {
        return if (isAdvanced) {
            context.getString(
                R.string.notification_shield_big_msg_advanced,
                SparklineChartRenderer.formatSpeed(rxRate),
                SparklineChartRenderer.formatSpeed(txRate),
                ruleStatus
            )
        } else {
            context.getString(R.string.notification_shield_big_msg_normal)
        }
    }

    // Alerts: blocked traffic
    fun formatBlockAlertTitle(context: Context, isAdvanced: Boolean, appLabel: String): String {
        // Both branches receive appLabel; only the resource differs.
        return if (isAdvanced) {
            context.getString(R.string.notification_blocked_title_advanced, appLabel)
        } else {
            context.getString(R.string.notification_blocked_title_normal, appLabel)
        }
    }

    // Alerts: tracker blocked
    fun formatTrackerBlockedTitle(context: Context, appLabel: String): String {
        // No mode flag here, so advanced and normal users see the same tracker title.
        return context.getString(R.string.notification_tracker_blocked_title, appLabel)
    }

    fun formatTrackerBlockedMsg(context: Context, appLabel: String, domain: String): String {
        // App label and domain fill the placeholders in that order.
        return context.getString(R.string.notification_tracker_blocked_msg, appLabel, domain)
    }

    /**
     * The normal text carries only the app label and drops time and reason; in advanced text a
     * null reason is replaced by the block_reason_sink string.
     */
    fun formatBlockAlertMsg(
        context: Context,
        isAdvanced: Boolean,
        timeStr: String,
        appLabel: String,
        reason: String?
    ): String {
        return if (isAdvanced) {
            context.getString(
                R.string.notification_blocked_msg_advanced,
                timeStr,
                appLabel,
                reason ?: context.getString(R.string.block_reason_sink)
            )
        } else {
            context.getString(R.string.notification_blocked_msg_normal, appLabel)
        }
    }

    fun formatBlockAlertSummaryTitle(context: Context, isAdvanced: Boolean, distinctAppCount: Int): String {
        // Both branches pass distinctAppCount as the single integer argument.
        return if (isAdvanced) {
            context.getString(R.string.notification_blocked_summary_title_advanced, distinctAppCount)
        } else {
            context.getString(R.string.notification_blocked_summary_title_normal, distinctAppCount)
        }
    }

    /**
     * Advanced text lists time, app label and total block count; normal mode ignores all three and
     * returns a fixed string.
     */
    fun formatBlockAlertSummaryMsg(
        context: Context,
        isAdvanced: Boolean,
        timeStr: String,
        appLabel: String,
        totalBlocksCount: Int
    ): String {
        return if (isAdvanced) {
            context.getString(
                R.string.notification_blocked_summary_msg_advanced,
                timeStr,
                appLabel,
                totalBlocksCount
            )
        } else {
            context.getString(R.string.notification_blocked_summary_msg_normal)
        }
    }

    // Scan completion summary
    fun formatScanCompletionTitle(context: Context, isAdvanced: Boolean): String {
        return if (isAdvanced) {
            context.getString(R.string.notification_scan_title_advanced)
        } else {
            context.getString(R.string.notification_scan_title_normal)
        }
    }

    fun formatScanCompletionMsg(context: Context, isAdvanced: Boolean, deviceCount: Int): String {
        // deviceCount is formatted in both modes; only the wording resource changes.
        return if (isAdvanced) {
            context.getString(R.string.notification_scan_msg_advanced, deviceCount)
        } else {
            context.getString(R.string.notification_scan_msg_normal, deviceCount)
        }
    }

    // AdBlock domain collision
    fun formatAdBlockCollisionTitle(context: Context, isAdvanced: Boolean, appLabel: String, packageName: String): String {
        // Advanced mode names the package, normal mode the readable app label; each branch leaves
        // the other argument unused.
        return if (isAdvanced) {
            context.getString(R.string.adblock_collision_title_advanced, packageName)
        } else {
            context.getString(R.string.adblock_collision_title_normal, appLabel)
        }
    }

    fun formatAdBlockCollisionMsg(context: Context, isAdvanced: Boolean, appLabel: String, domain: String): String {
        // The advanced message receives domain before appLabel, the reverse of the parameter
        // order, so the resource placeholders must follow that order.
        return if (isAdvanced) {
            context.getString(R.string.adblock_collision_msg_advanced, domain, appLabel)
        } else {
            context.getString(R.string.adblock_collision_msg_normal)
        }
    }

    fun formatAdBlockCollisionAction(context: Context, isAdvanced: Boolean): String {
        // Label for the collision notification's action, picked by the advanced flag.
        return if (isAdvanced) {
            context.getString(R.string.adblock_collision_action_advanced)
        } else {
            context.getString(R.string.adblock_collision_action_normal)
        }
    }
}
