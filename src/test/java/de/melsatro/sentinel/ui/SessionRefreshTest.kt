/*
 * Robolectric tests of how a saved session is refreshed against the server. The first launches
 * MainActivity twice: once with an expert token, checking the header and the expert role, and once
 * with a revoked token, checking that the app falls back to the login screen and drops the saved
 * session. The second points ServerConfig at a local HttpServer that answers with a status code
 * and no body. It then calls SessionManager's refresh and device revoke directly and spins the
 * main looper until each callback fires. Each server is stopped as soon as its callback arrives,
 * before the assertions run.
 */
package de.melsatro.sentinel.ui

import android.os.Looper
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import de.melsatro.sentinel.auth.SessionManager
import de.melsatro.sentinel.sync.ServerConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SessionRefreshTest : AppUiTest() {
    @Test
    fun resumeRefreshesTheRoleAndARevokedSessionGoesBackToTheGate() {
        savedSession("stub-expert-token", "user")
        // Each scenario is closed by use before the next launch, so the second MainActivity starts
        // from the session saved just before it.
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

    /** Points the app at a server that answers every request with [code] and no body. */
    private fun bodilessServer(code: Int) = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // A response length of -1 tells HttpServer there is no body, and close ends the exchange,
        // so the client receives only the status line and headers.
        createContext("/") { it.sendResponseHeaders(code, -1); it.close() }
        start()
        // The server was bound to port 0, so the OS picked a free port; the URL is built from the
        // bound port read back from address.
        ServerConfig.setServerUrl(context, "http://127.0.0.1:${address.port}")
    }

    /**
     * Each poll idles the main looper before checking, because the callbacks are delivered there;
     * waitUntil fails the test after 10 seconds.
     */
    private fun waitMain(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun answersWithoutABodyStillReachTheCaller() {
        savedSession("stub-user-token", "user")
        val failing = bodilessServer(500)
        var refreshed: Boolean? = null
        // A 500 without a body must still reach the callback, with false, and must leave the saved
        // session in place.
        SessionManager.refreshSessionFromServer(context) { refreshed = it }
        waitMain { refreshed != null }
        // stop(0) shuts the server down without waiting for open exchanges, and it runs before the
        // assertion so a failing check does not leave it bound.
        failing.stop(0)
        assertEquals(false, refreshed)
        assertTrue(SessionManager.hasSavedSession(context))

        // a revoke the server accepts with 200 and an empty body is a success
        val accepting = bodilessServer(200)
        var revoked: Boolean? = null
        // Only the success flag of the two-argument callback is kept.
        SessionManager.revokeDeviceAsync(context, "old-phone") { ok, _ -> revoked = ok }
        waitMain { revoked != null }
        accepting.stop(0)
        assertEquals(true, revoked)
    }
}
