/*
 * The launcher screen under Robolectric with the LLM and voice stand-ins up: it builds the stage,
 * pet, page bar and timeline from the real views, and a line typed and sent lands in ChatHistory
 * and on the timeline, goes through LocalBrain, whose note.* call the dispatcher runs, and the
 * answer comes back to the timeline. Apps installed on the device are scanned onto the gear shelf
 * when it opens, so gear_list finds them. A notification from the one a task waits on answers it
 * and starts the brain's turn on it.
 */
package net.valremex.andee

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import net.valremex.andee.brain.Source
import net.valremex.andee.config.Notebook
import net.valremex.andee.config.Tasks
import net.valremex.andee.config.VoiceConfig
import net.valremex.andee.device.NotifyListener
import net.valremex.andee.stubs.LlmStub
import net.valremex.andee.stubs.TtsStub
import net.valremex.andee.stubs.installApps
import net.valremex.andee.stubs.postMessage
import net.valremex.andee.ui.ChatHistory
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val llm = LlmStub().start()
    private val tts = TtsStub.start(0)

    @After fun stop() { llm.stop(); tts.stop(0) }

    @Test
    fun sentLineGoesThroughTheBrainAndTheAnswerShows() {
        val a = open()
        assertNotNull(a.stage); assertNotNull(a.pet); assertNotNull(a.pageBar)

        val answer = send(a, "remember note_person {\"action\":\"upsert\",\"name\":\"Ada Byron\"}")
        assertEquals(ChatHistory.Role.ASSISTANT, answer.role)
        assertTrue(answer.text, answer.text.contains("note_person") && answer.text.contains("Ada Byron"))
        assertTrue(Notebook.notebook(a).peopleIndex(null).contains("Ada Byron"))
        val rows = (0 until a.timeline.childCount).map { a.timeline.getChildAt(it) }
        assertTrue(rows.any { it is TextView && it.text.toString().contains("remember note_person") })
        // The answer is markdown: its heading is the first line of the last row.
        val heading = ((rows.last() as android.view.ViewGroup).getChildAt(0) as TextView).text.toString()
        assertTrue(heading, heading.startsWith("remember note_person"))
    }

    @Test
    fun installedAppsAreOnTheGearShelf() {
        installApps(RuntimeEnvironment.getApplication())
        val a = open()
        val answer = send(a, "gear_list")
        assertTrue(answer.text, answer.text.contains("\"id\":\"org.example.maps\",\"label\":\"Maps\""))
        assertTrue(Notebook.gear(a).indexForPrompt().contains("Camera"))
    }

    private fun open(): MainActivity {
        RuntimeEnvironment.getApplication().getSharedPreferences("voice", 0).edit()
            .putString("brain_mode", "local").putString("brain_base_url", llm.baseUrl).putString("brain_api_key", "k")
            .putString("google_base_url", "http://127.0.0.1:${tts.address.port}/v1").commit()
        // The pet re-posts a frame callback every frame; frames run only as the clock is moved on.
        ShadowChoreographer.setPaused(true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Types the line, sends it and waits for the answer. */
    private fun send(a: MainActivity, line: String): ChatHistory.Entry {
        a.requireViewById<EditText>(R.id.input).setText(line)
        a.requireViewById<Button>(R.id.send).performClick()
        return answer()
    }

    @Test
    fun notificationFromTheOneATaskWaitsOnAnswersIt() {
        VoiceConfig.enableNotifications(RuntimeEnvironment.getApplication())
        val a = open()
        val tasks = Notebook.tasks(a)
        val t = tasks.open("send Ann the address", "", 0, Source(kind = "user"), false).getOrThrow()
        tasks.wait(t.id, Tasks.Wait("person", name = "Bob")).getOrThrow()

        postMessage(Robolectric.setupService(NotifyListener::class.java), "org.chat", "Bob", "it is 4 Elm Street")
        val answer = answer()
        assertEquals("TASK_ANSWERED", ChatHistory.snapshot().takeLast(2)[0].kind)
        assertTrue(answer.text, answer.text.contains("4 Elm Street"))
    }

    /** Waits for Andee's answer to come to the chat. */
    private fun answer(): ChatHistory.Entry {
        val until = System.currentTimeMillis() + 30_000
        while (ChatHistory.snapshot().last().role != ChatHistory.Role.ASSISTANT && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper(FRAME_MS, TimeUnit.MILLISECONDS); Thread.sleep(50)
        }
        ShadowLooper.idleMainLooper(FRAME_MS, TimeUnit.MILLISECONDS)
        return ChatHistory.snapshot().last()
    }

    private companion object { const val FRAME_MS = 20L }
}
