/*
 * The launcher screen under Robolectric: it builds the stage, pet, page bar and timeline from the
 * real views, and a line typed and sent lands in ChatHistory and on the timeline.
 */
package net.valremex.andee

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import net.valremex.andee.ui.ChatHistory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun sentLineGoesToChatAndTimeline() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(a.stage); assertNotNull(a.pet); assertNotNull(a.pageBar)
        a.requireViewById<EditText>(R.id.input).setText("hello there")
        a.requireViewById<Button>(R.id.send).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("hello there", ChatHistory.snapshot().last { it.role == ChatHistory.Role.USER }.text)
        val rows = (0 until a.timeline.childCount).map { a.timeline.getChildAt(it) }
        assertTrue(rows.any { it is TextView && it.text.toString().contains("hello there") })
    }
}
