package de.melsatro.sentinel.sync

/**
 * Shared wire conventions of the app's HTTP clients.
 */
object SentinelContract {
    object Http {
        /**
         * The User-Agent the other clients write out by hand, e.g. "AiaSentinelArmor/620".
         */
        fun buildUserAgent(versionName: String): String = "AiaSentinelArmor/$versionName"
    }
}
