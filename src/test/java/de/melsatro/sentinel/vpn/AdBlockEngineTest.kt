/*
 * Checks that the shared AdBlockEngine maps names to their block category or to null for unlisted
 * ones, before any download has run. The trailing dot on the tracker name shows that a fully
 * qualified name still matches.
 */
package de.melsatro.sentinel.vpn

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdBlockEngineTest {
    @Test
    fun beforeTheFirstDownloadTheBundledListBlocksByCategory() {
        val engine = AdBlockEngine.getInstance(ApplicationProvider.getApplicationContext<Application>())!!
        assertEquals(AdBlockEngine.CATEGORY_ADS, engine.checkDomainBlock("pagead.doubleclick.net"))
        assertEquals(AdBlockEngine.CATEGORY_TRACKERS, engine.checkDomainBlock("google-analytics.com."))
        assertNull(engine.checkDomainBlock("example.org"))
    }
}
