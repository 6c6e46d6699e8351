package de.melsatro.sentinel.ui

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.AppListManager
import de.melsatro.sentinel.data.FirewallRuleStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp")
class FocusPackageIntentTest : AppUiTest() {
    @Before
    fun setUp() {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.beta.maps"
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            applicationInfo = ApplicationInfo().apply { packageName = "com.beta.maps"; nonLocalizedLabel = "Beta Maps" }
        })
        AppListManager.invalidateCache()
        savedSession("stub-admin-token", "admin")
    }

    @Test
    fun focusPackageExtraAndPackageLinkOpenTheAppsSheetUnderProtectionFirewall() {
        val sheetTitle = context.getString(R.string.app_detail_feedback_title)
        val intents = listOf(
            Intent(context, MainActivity::class.java).putExtra("focus_package", "com.beta.maps"),
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/app?package=com.beta.maps"), context, MainActivity::class.java),
        )
        // The shell's polling and globe loops never let the clock settle: step it by hand.
        compose.mainClock.autoAdvance = false
        for (intent in intents) {
            ActivityScenario.launch<MainActivity>(intent).use {
                compose.waitUntil(15_000) {
                    compose.mainClock.advanceTimeBy(100)
                    compose.onAllNodes(hasText(sheetTitle, substring = true)).fetchSemanticsNodes().isNotEmpty()
                }
                assertEquals(1, FirewallRuleStore(context).getLastActiveTab())
                // The card and the sheet's header; the request is consumed.
                assertEquals(2, compose.onAllNodes(hasText("Beta Maps")).fetchSemanticsNodes().size)
                assertEquals(null, MainActivity.pendingFocusPackage.value)
            }
        }
    }
}
