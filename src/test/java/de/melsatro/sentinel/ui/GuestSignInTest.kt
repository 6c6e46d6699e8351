package de.melsatro.sentinel.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import de.melsatro.sentinel.auth.SessionManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuestSignInTest : AppUiTest() {
    @Test
    fun guestButtonSignsInWithTheIssuedGuestToken() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Continue as guest")
            // Below the login button: scrolled into the small default screen first.
            compose.onNode(hasText("Continue as guest")).performScrollTo().performClick()
            waitFor("Next")
            assertTrue(SessionManager.isGuest(context))
        }
    }
}
