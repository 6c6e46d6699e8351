/*
 * Turns download callbacks into writes on Compose state holders that the caller owns, so UI
 * observing them follows progress, errors and installation. Each terminal callback sets
 * isDownloading and isInstalling together, and the success and installing callbacks also clear the
 * active dialog.
 */
package de.melsatro.sentinel.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.melsatro.sentinel.sync.UpdateManager
import java.io.File

class UpdateDownloadListener(
    private val downloadPercent: MutableIntState,
    private val statusText: MutableState<String>,
    private val isDownloading: MutableState<Boolean>,
    private val isInstalling: MutableState<Boolean>,
    private val downloadError: MutableState<String>
) : UpdateManager.DownloadProgressListener {
    
    /**
     * Only percent and status change here; the download and install flags are left as they are.
     */
    override fun onProgress(percent: Int, status: String) {
        downloadPercent.intValue = percent
        statusText.value = status
    }

    /**
     * Both flags end false, while downloadPercent and statusText keep their last values.
     */
    override fun onError(errorMessage: String) {
        isDownloading.value = false
        isInstalling.value = false
        downloadError.value = errorMessage
    }

    /**
     * Unlike onInstalling, this leaves statusText unchanged.
     */
    override fun onSuccess(apkFile: File) {
        isDownloading.value = false
        isInstalling.value = true
        DialogManager.dismissDialog()
    }

    override fun onInstalling(status: String) {
        isDownloading.value = false
        isInstalling.value = true
        statusText.value = status
        DialogManager.dismissDialog()
    }
}
