/*
 * Collects the relative REST paths the app calls. Every path is built on one shared prefix, so
 * callers only prepend the server base URL.
 */
package de.melsatro.sentinel.sync

object SentinelApiEndpoints {
    /**
     * Starts with a slash and has no trailing slash, so each path below is the prefix followed by
     * a suffix that begins with a slash.
     */
    const val API_PREFIX = "/api/v1/sentinel"
    
    /**
     * Each value is a const template of API_PREFIX, so it is a compile-time constant that can also
     * be used in annotations.
     */
    const val SUPPORT_TICKETS = "$API_PREFIX/support/tickets"
    const val SUPPORT_REPLIES = "$API_PREFIX/support/tickets/replies"
    const val SUPPORT_REPLIES_READ = "$API_PREFIX/support/tickets/replies/read"

    const val BLOCKLIST_DOWNLOAD = "$API_PREFIX/system/blocklist/unified"
    const val OUI_LOOKUP = "$API_PREFIX/system/oui-lookup"
    /**
     * MiniCortexStore.fetchConditionalOnResume appends this directly to the configured server URL.
     */
    const val MINI_CORTEX = "$API_PREFIX/system/mini-cortex-snapshot"
    const val APP_INFO = "$API_PREFIX/system/app-info"
    const val UPDATE_CHECK = "$API_PREFIX/system/updates/check"
    const val UPDATE_DOWNLOAD = "$API_PREFIX/system/updates/download"
    const val VERSION_INFO = "$API_PREFIX/system/version"

    const val TELEMETRY = "$API_PREFIX/telemetry"
    const val APPS_TELEMETRY = "$API_PREFIX/telemetry/apps"
    const val PORTAL_REVOKE_DEVICE = "$API_PREFIX/devices/revoke"

    const val FAMILY_VAULT_GET = "$API_PREFIX/family/vault"
    const val FAMILY_VAULT_SYNC = "$API_PREFIX/family/vault/sync"
    const val FAMILY_DURESS = "$API_PREFIX/family/duress"

    const val APPS_CATALOG = "$API_PREFIX/apps/catalog"
    const val APPS_REPUTATION = "$API_PREFIX/apps/reputation"
    const val DIAGNOSTICS = "$API_PREFIX/diagnostics"
}
