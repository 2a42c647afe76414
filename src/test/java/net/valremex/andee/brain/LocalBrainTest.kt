/*
 * LocalBrain over the app's host, as MainActivity joins them, against the LLM stand-in: a turn's
 * steps run out at the maxSteps setting, a refused request ends with the host's wording, no
 * request is made without an API key, and the turns that leave the history fold into a topic.
 */
package net.valremex.andee.brain

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import net.valremex.andee.R
import net.valremex.andee.config.Notebook
import net.valremex.andee.device.AndroidPeers
import net.valremex.andee.market.MarketTools
import net.valremex.andee.net.CallExtensionRegistry
import net.valremex.andee.net.CommandDispatcher
import net.valremex.andee.stubs.LlmStub
import net.valremex.andee.ui.ChatHistory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Builds a LocalBrain the way the app joins it and drives handle() against the LLM stub. brain()
 * writes the mode, base URL, key and a max_steps of 2 into the "voice" preferences, then wires a
 * CommandDispatcher over the notebook tools and market into an AndroidBrainHost. The brain gets
 * its settings through a lambda over VoiceConfig.brainConfig rather than a fixed value. Each test
 * reads the outcome from the returned result's failed flag, its text and its recorded calls, and
 * compares the text with the app's string resources.
 */
@RunWith(RobolectricTestRunner::class)
class LocalBrainTest {
    private val app = RuntimeEnvironment.getApplication()
    private val llm = LlmStub().start()

    @After fun stop() = llm.stop()

    /**
     * commit() rather than apply() writes the settings synchronously, so they are in the
     * preferences before the brain is built. The max_steps of 2 is the limit that
     * stepsRunOutAtMaxSteps counts against.
     */
    private fun brain(baseUrl: String, key: String = "k"): LocalBrain {
        ChatHistory.init(app)
        app.getSharedPreferences("voice", 0).edit().putString("brain_mode", "local")
            .putString("brain_base_url", baseUrl).putString("brain_api_key", key).putInt("max_steps", 2).commit()
        val registry = CallExtensionRegistry()
        val market = MarketTools(app)
        val dispatcher = CommandDispatcher(Notebook.lifeTools(app), Notebook.gear(app), Notebook.plans(app),
            registry = registry, market = market)
        return LocalBrain(AndroidBrainHost(app, dispatcher, registry, market, AndroidPeers(app)),
            { net.valremex.andee.config.VoiceConfig.brainConfig(app) })
    }

    @Test fun stepsRunOutAtMaxSteps() {
        // The line names three tools, but with max_steps at 2 only two calls are recorded before
        // the turn stops.
        val out = brain(llm.baseUrl).handle("note_people; note_task; note_self")
        assertTrue(out.failed)
        // The expected text is the brain_max_steps resource formatted with the same limit of 2.
        assertEquals(app.getString(R.string.brain_max_steps, 2), out.text)
        assertEquals(listOf("note.people", "note.task"), out.calls.map { it.method })
        assertTrue(out.calls.all { it.effective })
    }

    @Test fun turnsThatLeaveTheHistoryFoldIntoATopic() {
        val b = brain(llm.baseUrl)
        // Each round adds a user row and an assistant row, so MAX_HISTORY / 2 + 1 rounds push two
        // rows past MAX_HISTORY. For example, a limit of 20 gives 11 rounds and 22 rows.
        repeat(LocalBrain.MAX_HISTORY / 2 + 1) { ChatHistory.addUser("line $it"); ChatHistory.addAssistant(b.handle("line $it").text) }
        val rows = ChatHistory.snapshot()
        // Only the first round's pair carries a topic id, so rows 0 and 1 are folded and row 2 is
        // not.
        assertEquals(listOf(true, true, false), rows.take(3).map { it.topicId != null })
        assertTrue(ChatHistory.topicsForPrompt(), ChatHistory.topicsForPrompt().startsWith("- #${rows[0].topicId} line 0: "))
    }

    @Test fun refusedRequestAndMissingKeyEndTheTurnWithTheHostsWording() {
        // Port 0 takes any free port. Every request gets a 429 with no body, where -1 means no
        // response body.
        val busy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(429, -1); ex.close() }
            start()
        }
        try {
            val out = brain("http://127.0.0.1:${busy.address.port}/v1").handle("hello")
            assertTrue(out.failed)
            assertEquals(app.getString(R.string.brain_error_429), out.text)
        } finally {
            busy.stop(0)
        }
        assertEquals(app.getString(R.string.brain_no_key), brain(llm.baseUrl, key = "").handle("hello").text)
    }
}
