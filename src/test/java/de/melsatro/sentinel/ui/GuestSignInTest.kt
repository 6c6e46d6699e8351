package de.melsatro.sentinel.ui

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
            click("Continue as guest")
            waitFor("Next")
            assertTrue(SessionManager.isGuest(context))
        }
    }
}
