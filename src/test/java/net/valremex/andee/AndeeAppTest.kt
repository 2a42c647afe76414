/*
 * The application as Robolectric starts it from the manifest: its Log sink reaches logcat.
 */
package net.valremex.andee

import net.valremex.andee.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AndeeAppTest {
    @Test fun logEntriesReachLogcatByLevel() {
        assertTrue(RuntimeEnvironment.getApplication() is AndeeApp)
        // Clearing first keeps anything logged while the application started out of the tag's list
        // read below.
        ShadowLog.clear()
        // This info entry carries a throwable that the sink is expected to drop; the warning's
        // throwable is kept.
        Log.i("T", "info", RuntimeException("dropped"))
        Log.w("T", "warn", IllegalStateException("kept"))
        Log.e("T", "err")
        val logs = ShadowLog.getLogsForTag("T")
        // Each one-character level must arrive as the matching android.util.Log priority, in the
        // order logged.
        assertEquals(listOf(android.util.Log.INFO, android.util.Log.WARN, android.util.Log.ERROR), logs.map { it.type })
        assertEquals(null, logs[0].throwable)
        assertTrue(logs[1].throwable is IllegalStateException)
    }
}
