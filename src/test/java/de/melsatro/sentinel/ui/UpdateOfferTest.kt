/*
 * Launches MainActivity with a saved user session and waits for the update offer. It then starts
 * the download and waits up to 20 seconds for the dialog to close. The next activity started on
 * the application must be either a view intent or the unknown-sources settings screen.
 */
package de.melsatro.sentinel.ui

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateOfferTest : AppUiTest() {
    @Test
    fun launchOffersTheStandInsUpdateAndInstallsTheVerifiedDownload() {
        savedSession("stub-user-token", "user")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Update 6.2.1 available")
            click("Download and install")
            // Verified and handed to the installer, the dialog closes.
            compose.waitUntil(20_000) { !shows("Download and install") }
            val started = shadowOf(context as Application).nextStartedActivity
            // Two actions are accepted because the handed-off intent is either the installer view
            // or the unknown-sources settings page; the actual action is the assertion message
            // when neither matches.
            assertTrue(started.action, started.action == Intent.ACTION_VIEW || started.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        }
    }
}
