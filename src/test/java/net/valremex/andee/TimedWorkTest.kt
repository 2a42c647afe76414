/*
 * The app's timer as MainActivity starts it, with the LLM stand-in up and the app's classes on the
 * device's clock, which the test moves on: a time wait wakes the brain with WakeText's words, a
 * timed plan item becomes a bubble whose answer is recorded on the item, PlanMind raises a
 * loose-time item, and a due care makes the Heartbeat run SelfWork.
 */
package net.valremex.andee

import android.os.SystemClock
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import net.valremex.andee.brain.Source
import net.valremex.andee.config.Notebook
import net.valremex.andee.config.Tasks
import net.valremex.andee.stubs.LlmStub
import net.valremex.andee.stubs.textsIn
import net.valremex.andee.ui.CardUi
import net.valremex.andee.ui.ChatHistory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["net.valremex.andee"])
class TimedWorkTest {
    private val llm = LlmStub().start()

    @After fun stop() = llm.stop()

    private fun open(): MainActivity {
        // The device's clock starts at this machine's time; the app reads it as System.currentTimeMillis.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        RuntimeEnvironment.getApplication().getSharedPreferences("voice", 0).edit().putString("brain_mode", "local")
            .putString("brain_base_url", llm.baseUrl).putString("brain_api_key", "k").commit()
        ShadowChoreographer.setPaused(true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Types a line, sends it and waits for the answer. */
    private fun send(a: MainActivity, line: String) {
        a.requireViewById<EditText>(R.id.input).setText(line)
        a.requireViewById<Button>(R.id.send).performClick()
        later(0) { ChatHistory.snapshot().lastOrNull()?.role == ChatHistory.Role.ASSISTANT }
    }

    /** Moves the device's clock on [minutes], then lets it run until [done] or [waitMs] have passed. */
    private fun later(minutes: Long, waitMs: Long = 30_000, done: () -> Boolean) {
        ShadowLooper.idleMainLooper(minutes, TimeUnit.MINUTES)
        val until = System.currentTimeMillis() + waitMs
        while (!done() && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); Thread.sleep(50)
        }
    }

    private fun bubble(a: MainActivity): List<String> = if (!CardUi.isBubbleUp()) emptyList()
        else a.requireViewById<FrameLayout>(R.id.root).let { r -> textsIn(r.getChildAt(r.childCount - 1)).map { it.text.toString() } }

    @Test
    fun timeWaitWakesTheBrainWhenItsMomentComes() {
        val a = open()
        val tasks = Notebook.tasks(a)
        val t = tasks.open("call mum", "", 0, Source(kind = "user"), false).getOrThrow()
        tasks.wait(t.id, Tasks.Wait("time", due = SystemClock.uptimeMillis() + 3 * 60_000)).getOrThrow()
        later(2, waitMs = 2_000) { false }
        assertTrue(ChatHistory.snapshot().isEmpty())
        later(2) { ChatHistory.snapshot().lastOrNull()?.role == ChatHistory.Role.ASSISTANT }
        val answer = ChatHistory.snapshot().last().text
        assertTrue(answer, answer.startsWith("## (time's up · this is a todo you set yourself, id=task-${t.id}-"))
    }

    @Test
    fun timedPlanItemBecomesABubbleAndItsAnswerIsRecorded() {
        val a = open()
        val at = LocalTime.now(ZoneId.systemDefault()).plusMinutes(3).withSecond(0).withNano(0)
        send(a, "note_day_plan {\"action\":\"write\",\"intent\":\"calm\",\"items\":[{\"time\":\"$at\",\"what\":\"Stretch\"," +
            "\"because\":\"health\",\"buttons\":[\"Done\",\"Later\"],\"dismiss\":\"Later\"}]}")
        later(4) { CardUi.isBubbleUp() }
        assertEquals(listOf("Stretch", "Done", "Later"), bubble(a))
        textsIn(a.requireViewById(R.id.root)).last { it.text.toString() == "Done" }.performClick()
        val plans = Notebook.plans(a)
        assertEquals("done", plans.day(plans.today())!!.items.single().status)
    }

    @Test
    fun planMindRaisesALooseTimeItem() {
        val a = open()
        send(a, "note_day_plan {\"action\":\"write\",\"intent\":\"calm\",\"items\":[{\"slot\":\"afternoon\",\"what\":\"Tea?\",\"kind\":\"ask\",\"because\":\"rest\"}]}")
        later(1) { CardUi.isBubbleUp() }
        assertEquals(listOf("Tea?"), bubble(a))
    }

    @Test
    fun dueCareMakesTheHeartbeatRunSelfWork() {
        val a = open()
        Notebook.selfhood(a).addCare("habit", "tidy the notes", "they pile up", "the user asked", intervalHours = 0.5)
        later(31) { ChatHistory.snapshot().count { it.kind == "WORK" } == 2 }
        val work = ChatHistory.snapshot().filter { it.kind == "WORK" }
        assertEquals(work.toString(), 2, work.size)
        assertTrue(work[0].text, work[0].text.contains("tidy the notes"))
    }
}
