/*
 * Holds at most one app-wide dialog request in Compose mutable state, so compositions reading
 * activeDialog recompose when it changes. Each show method replaces any pending dialog instead of
 * queuing it, and dismissDialog clears it.
 */
package de.melsatro.sentinel.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import de.melsatro.sentinel.system.ForegroundAppDetector

object DialogManager {
    private val activeDialogState = mutableStateOf<ActiveDialogState?>(null)

    var activeDialog: ActiveDialogState?
        get() = activeDialogState.value
        set(value) {
            activeDialogState.value = value
        }

    fun dismissDialog() {
        activeDialog = null
    }

    @JvmStatic
    fun checkAndPromptUsageStatsPermission(context: Context?) {
        // Falls back to MainActivity.instance when no context is given and returns silently if
        // both are null; when permission is already granted, the current dialog is left as it is.
        val ctx = context ?: MainActivity.instance ?: return
        if (!ForegroundAppDetector.hasUsageStatsPermission(ctx)) {
            activeDialog = ActiveDialogState.UsageAccessPermission
        }
    }

    @JvmStatic
    fun showVoiceSafeVerifyDialog(onNavigateToSetup: Runnable? = null) {
        activeDialog = ActiveDialogState.VoiceSafeVerify(onNavigateToSetup)
    }

    @JvmStatic
    fun showVoiceSafeFamilyGuideDialog() {
        activeDialog = ActiveDialogState.VoiceSafeFamilyGuide
    }

    @JvmStatic
    fun showUpdateAvailable(newVersionName: String, notes: String, downloadPath: String, expectedSha256: String) {
        // The notes argument is stored as releaseNotes in UpdateInfo.
        activeDialog = ActiveDialogState.UpdateAvailable(UpdateInfo(newVersionName, notes, downloadPath, expectedSha256))
    }

    @JvmStatic
    fun showUpdatePermissionGuidance(onContinue: Runnable) {
        activeDialog = ActiveDialogState.UpdatePermissionGuidance(onContinue)
    }

    data class UpdateInfo(
        val newVersionName: String,
        val releaseNotes: String,
        val downloadPath: String,
        val expectedSha256: String
    )

    /**
     * Being sealed, a when over these variants can be exhaustive; the data variants carry exactly
     * what was passed to their show method.
     */
    sealed interface ActiveDialogState {
        object UsageAccessPermission : ActiveDialogState
        data class VoiceSafeVerify(val onNavigateToSetup: Runnable?) : ActiveDialogState
        object VoiceSafeFamilyGuide : ActiveDialogState
        data class UpdateAvailable(val updateInfo: UpdateInfo) : ActiveDialogState
        data class UpdatePermissionGuidance(val onContinue: Runnable) : ActiveDialogState
    }
}
