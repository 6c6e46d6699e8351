// Stand-in helper for tests: starts the server stand-in in-process on a free 127.0.0.1 port and points
// the app's ServerConfig (sentinel_prefs/server_url) at it. Stop it with stop() after the test.
package de.melsatro.sentinel.stubs.server

import android.content.Context
import de.melsatro.sentinel.sync.ServerConfig
import java.io.File

object StubServerForTests {
    fun start(context: Context, dataDir: File = File("stubs/data")): SentinelStubServer =
        SentinelStubServer(dataDir, 0).start().also { ServerConfig.setServerUrl(context, it.baseUrl) }
}
