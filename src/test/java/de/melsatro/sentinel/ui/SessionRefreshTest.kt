package de.melsatro.sentinel.ui

import androidx.test.core.app.ActivityScenario
import de.melsatro.sentinel.auth.SessionManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRefreshTest : AppUiTest() {
    @Test
    fun resumeRefreshesTheRoleAndARevokedSessionGoesBackToTheGate() {
        savedSession("stub-expert-token", "user")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Stub Audit AG • Expert")
            assertTrue(SessionManager.isExpert(context))
        }
        savedSession("stub-revoked-token", "user")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Log in")
            assertFalse(SessionManager.hasSavedSession(context))
        }
    }
}
