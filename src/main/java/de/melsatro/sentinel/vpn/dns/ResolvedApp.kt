/*
 * Holds the package name, app name and UID a query was attributed to.
 */
package de.melsatro.sentinel.vpn.dns

data class ResolvedApp(val packageName: String, val appName: String, val uid: Int)
