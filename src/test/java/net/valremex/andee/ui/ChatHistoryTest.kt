/*
 * ChatHistory keeps its entries and folded topics across a reload from disk.
 */
package net.valremex.andee.ui

import android.content.ContextWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatHistoryTest {
    @Test fun keepsEntriesAndTopicsAcrossReload() {
        val app = RuntimeEnvironment.getApplication()
        ChatHistory.init(app)
        val u = ChatHistory.addUser("hi")
        val e = ChatHistory.addEvent("WORK", "did it", "why")
        val a = ChatHistory.addAssistant("hello")
        val t = ChatHistory.foldTopic("Greeting", "said hello", listOf(u, a) + ChatHistory.eventsWithin(listOf(u, a)), "full", null)!!
        // A second fold of the same lines is refused.
        assertNull(ChatHistory.foldTopic("Again", "x", listOf(u), "x", null))
        // Opening under another context object reads the file again.
        ChatHistory.init(object : ContextWrapper(app) { override fun getApplicationContext() = this })
        val s = ChatHistory.snapshot()
        assertEquals(listOf("hi", "did it", "hello"), s.map { it.text })
        assertEquals(listOf(ChatHistory.Role.USER, ChatHistory.Role.EVENT, ChatHistory.Role.ASSISTANT), s.map { it.role })
        assertEquals(listOf(t.id, t.id, t.id), s.map { it.topicId })
        assertEquals("why", s[1].detail)
        assertEquals("- #${t.id} Greeting: said hello", ChatHistory.topicsForPrompt())
        assertEquals(e.id, s[1].id)
    }
}
