/*
 * Handles the status broadcasts that PackageInstaller sends for an in-app update session. A
 * successful install shows a toast and relaunches the app's launcher activity. A pending user
 * action starts the system confirmation screen carried in the broadcast. Every other status is
 * logged and may produce a user message, with signature conflicts explained separately and aborted
 * sessions left silent.
 */
package de.melsatro.sentinel.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import android.widget.Toast

class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || context == null) return

        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "In-app update installed successfully via PackageInstaller session!")
                Toast.makeText(context, "Sentinel Update erfolgreich installiert", Toast.LENGTH_SHORT).show()
                
                // Relaunch the app after the update
                try {
                    // getLaunchIntentForPackage can return null, in which case no relaunch
                    // happens; NEW_TASK is needed because a receiver context is not an Activity.
                    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(launchIntent)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to relaunch MainActivity after update: ${e.message}")
                }
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                Log.i(TAG, "PackageInstaller session requires user confirmation prompt")
                // The system puts the confirmation screen's intent in EXTRA_INTENT, and the
                // install proceeds only after the user confirms there; NEW_TASK is again required
                // from a receiver context.
                val confirmIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirmIntent != null) {
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(confirmIntent)
                }
            }
            else -> {
                Log.w(TAG, "PackageInstaller session status code: $status, message: $message")
                var userMessage: String? = null
                // Common error codes: STATUS_FAILURE_CONFLICT (5), STATUS_FAILURE_INCOMPATIBLE (7)
                if (status == PackageInstaller.STATUS_FAILURE_CONFLICT || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE || (message?.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE", ignoreCase = true) == true) || (message?.contains("signatures do not match", ignoreCase = true) == true)) {
                    userMessage = "Update nicht möglich: Die installierte App und das Update haben unterschiedliche Signaturen (z. B. Debug vs. Release). Bitte deinstalliere die bestehende Version einmalig."
                } else if (status != PackageInstaller.STATUS_FAILURE_ABORTED) {
                    userMessage = "Update-Installation fehlgeschlagen (${message ?: "Status $status"})."
                }

                if (userMessage != null) {
                    Toast.makeText(context, userMessage, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    companion object {
        private const val TAG = "UpdateInstallReceiver"
        const val ACTION_INSTALL_COMMIT = "de.melsatro.sentinel.ACTION_INSTALL_COMMIT"
    }
}
