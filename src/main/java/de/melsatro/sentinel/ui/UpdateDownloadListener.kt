package de.melsatro.sentinel.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.melsatro.sentinel.sync.UpdateManager
import java.io.File

class UpdateDownloadListener(
    private val downloadPercentDelegate: MutableIntState,
    private val statusTextDelegate: MutableState<String>,
    private val isDownloadingDelegate: MutableState<Boolean>,
    private val isInstallingStateDelegate: MutableState<Boolean>,
    private val downloadErrorDelegate: MutableState<String>
) : UpdateManager.DownloadProgressListener {
    
    /**
     * The percent is stored exactly as received, with no clamping.
     */
    override fun onProgress(percent: Int, status: String) {
        downloadPercentDelegate.intValue = percent
        statusTextDelegate.value = status
    }

    /**
     * The dialog stays open so the error text can be shown in it.
     */
    override fun onError(errorMessage: String) {
        isDownloadingDelegate.value = false
        isInstallingStateDelegate.value = false
        downloadErrorDelegate.value = errorMessage
    }

    /**
     * Success and installing both switch to the installing state and close the active dialog.
     */
    override fun onSuccess(apkFile: File) {
        isDownloadingDelegate.value = false
        isInstallingStateDelegate.value = true
        DialogManager.dismissDialog()
    }

    override fun onInstalling(status: String) {
        isDownloadingDelegate.value = false
        isInstallingStateDelegate.value = true
        statusTextDelegate.value = status
        DialogManager.dismissDialog()
    }
}
