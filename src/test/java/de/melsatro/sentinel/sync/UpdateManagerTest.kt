package de.melsatro.sentinel.sync

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.melsatro.sentinel.stubs.server.SentinelStubServer
import de.melsatro.sentinel.stubs.server.StubServerForTests
import de.melsatro.sentinel.ui.DialogManager
import de.melsatro.sentinel.ui.MainActivity
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: SentinelStubServer

    @Before fun start() { server = StubServerForTests.start(context) }
    @After fun stop() { DialogManager.dismissDialog(); server.stop() }

    @Test
    fun appStartOffersTheServersNewerReleaseWithItsChecksum() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val end = System.currentTimeMillis() + 15_000
            while (DialogManager.activeDialog !is DialogManager.ActiveDialogState.UpdateAvailable && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
            }
            val info = (DialogManager.activeDialog as DialogManager.ActiveDialogState.UpdateAvailable).updateInfo
            val served = File("stubs/data/update/sentinel-update.apk").readBytes()
            val sha = MessageDigest.getInstance("SHA-256").digest(served).joinToString("") { "%02x".format(it) }
            assertEquals("6.2.1", info.newVersionName)
            assertEquals(sha, info.expectedSha256)
        }
    }
}
