/*
 * The launcher screen under Robolectric with the LLM and voice stand-ins up: it builds the stage,
 * pet, page bar and timeline from the real views, and a line typed and sent lands in ChatHistory
 * and on the timeline, goes through LocalBrain, whose note.* call the dispatcher runs, and the
 * answer comes back to the timeline. A notification from the one a task waits on answers it and
 * starts the brain's turn on it.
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
        RuntimeEnvironment.getApplication().getSharedPreferences("voice", 0).edit()
            .putString("brain_mode", "local").putString("brain_base_url", llm.baseUrl).putString("brain_api_key", "k")
            .putString("google_base_url", "http://127.0.0.1:${tts.address.port}/v1").commit()
        // The pet re-posts a frame callback every frame; frames run only as the clock is moved on.
        ShadowChoreographer.setPaused(true)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(a.stage); assertNotNull(a.pet); assertNotNull(a.pageBar)

        a.requireViewById<EditText>(R.id.input).setText("remember note_person {\"action\":\"upsert\",\"name\":\"Ada Byron\"}")
        a.requireViewById<Button>(R.id.send).performClick()
        val until = System.currentTimeMillis() + 30_000
        while (ChatHistory.snapshot().last().role != ChatHistory.Role.ASSISTANT && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper(FRAME_MS, TimeUnit.MILLISECONDS); Thread.sleep(50)
        }
        ShadowLooper.idleMainLooper(FRAME_MS, TimeUnit.MILLISECONDS)
        val answer = ChatHistory.snapshot().last()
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
    fun notificationFromTheOneATaskWaitsOnAnswersIt() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("voice", 0).edit().putString("brain_mode", "local")
            .putString("brain_base_url", llm.baseUrl).putString("brain_api_key", "k").commit()
        VoiceConfig.enableNotifications(app)
        ShadowChoreographer.setPaused(true)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tasks = Notebook.tasks(a)
        val t = tasks.open("send Ann the address", "", 0, Source(kind = "user"), false).getOrThrow()
        tasks.wait(t.id, Tasks.Wait("person", name = "Bob")).getOrThrow()

        postMessage(Robolectric.setupService(NotifyListener::class.java), "org.chat", "Bob", "it is 4 Elm Street")
        val until = System.currentTimeMillis() + 30_000
        while (ChatHistory.snapshot().last().role != ChatHistory.Role.ASSISTANT && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper(FRAME_MS, TimeUnit.MILLISECONDS); Thread.sleep(50)
        }
        val rows = ChatHistory.snapshot().takeLast(2)
        assertEquals("TASK_ANSWERED", rows[0].kind)
        assertTrue(rows[1].text, rows[1].role == ChatHistory.Role.ASSISTANT && rows[1].text.contains("4 Elm Street"))
    }

    private companion object { const val FRAME_MS = 20L }
}
