package de.melsatro.sentinel.ui.screens.firewall.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.ui.components.SentinelBannerCard

/**
 * Shown instead of the protection controls: a WebAPK is filtered through its parent app, and an
 * app without internet permission needs no rule. Advanced mode names the parent package.
 */
@Composable
fun AppDetailSpecialStateBanner(
    webApkInfo: AppListManager.WebApkInfo,
    hasInternet: Boolean,
    advancedMode: Boolean,
) {
    val parent = if (advancedMode) "${webApkInfo.parentLabel} (${webApkInfo.parentPackage})" else webApkInfo.parentLabel
    SentinelBannerCard(
        icon = Icons.Outlined.Info,
        body = if (webApkInfo.isWebApk) {
            stringResource(R.string.app_detail_webapk_desc, parent)
        } else if (!hasInternet) {
            stringResource(R.string.app_detail_no_internet_desc)
        } else {
            null
        },
    )
}
