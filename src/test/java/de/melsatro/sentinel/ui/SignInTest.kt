/*
 * Drives the first sign-in from the login screen. Pressing Log in with no token and then
 * submitting an unknown token each show their error. A valid token then stores the client name and
 * leads through three onboarding steps into the shell header. Finally FirewallRuleStore must
 * report the first launch as done.
 */
package de.melsatro.sentinel.ui

import androidx.test.core.app.ActivityScenario
import de.melsatro.sentinel.auth.SessionManager
import de.melsatro.sentinel.data.FirewallRuleStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppUiTest() {
    @Test
    fun signInWithATokenLeadsThroughOnboardingToTheShell() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Pressing Log in before a token is entered must show the empty-token prompt.
            click("Log in")
            waitFor("Please enter an access token.")
            submitToken("no-such-token")
            waitFor("Invalid or expired access token.")

            submitToken("stub-user-token")
            waitFor("Next")
            // The client name is already stored once the token is accepted, before onboarding
            // finishes.
            assertEquals("Familie Muster", SessionManager.getSavedClientName(context))
            click("Next")
            click("Next")
            click("Get started")
            waitFor("Familie Muster • User")
            assertTrue(FirewallRuleStore(context).isFirstLaunchDone())
        }
    }
}
