/*
 * The agent loop that runs on the device. A turn builds the system prompt from the host's persona,
 * rules and indexes, adds the user's line to the running history, and asks the model with the
 * host's tool lists. Each tool call the model makes is resolved through host.methodOf, run through
 * host.dispatch, reported as a BrainEvent and a WorkStep, and its result fed back, until the model
 * answers in words or the host's maxSteps run out. Failures end the turn with the host's BrainText
 * wording. Between turns the history is pruned (ContextPruner), trimmed by whole turns
 * (HistoryTrim) and what leaves it is filed in the ContextArchive.
 */
package net.valremex.andee.brain

import java.io.IOException
import java.io.InterruptedIOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.IdentityHashMap
import java.util.Locale
import net.valremex.andee.config.BrainConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Andee's brain on this device. [config] is read at each turn, so a changed setting applies to
 * the next one; [onStep] receives the work steps of every turn (for the live work log).
 */
class LocalBrain(
    private val host: BrainHost,
    private val config: () -> BrainConfig,
    private val onStep: (WorkStep) -> Unit = {},
) {
    /** One tool call of a turn: its method, its "action" argument, whether it worked, its id. */
    data class WorkCall(val method: String, val action: String, val effective: Boolean, val callId: String)

    /**
     * How a turn ended. [text] is what to show: the answer, or the wording of what went wrong
     * when [failed]. [summary] is the answer only.
     */
    class Outcome(val text: String, val calls: List<WorkCall>, val failed: Boolean) {
        val summary: String? get() = text.takeIf { !failed }
    }

    /** [0] is the system prompt; then the turns so far, as sent to the model. */
    private val history = ArrayList<JSONObject>()
    /** Full contents of messages the pruner shortened, for the archive. */
    private val originals = IdentityHashMap<JSONObject, String>()
    private val archive: ContextArchive? by lazy { host.archiveDir()?.let { ContextArchive(it) } }
    private val turnLock = Any()
    @Volatile private var stopped = false

    /** Stops the running turn before its next step. */
    fun stop() { stopped = true }

    /**
     * Runs one turn on [text] and blocks until it ends. [kind] names the turn ("user", "self",
     * "notify", …); [silent] and [untrusted] are passed to every dispatch.
     */
    fun handle(text: String, kind: String = "user", silent: Boolean = false, untrusted: Boolean = false,
               source: Source? = null): Outcome = synchronized(turnLock) {
        stopped = false
        host.touchActivity()
        host.turnStarted(kind)
        val t0 = System.currentTimeMillis()
        onStep(WorkStep.Start)
        val run = Run(kind, silent, untrusted, source)
        val out = try {
            run.go(text, source)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            stopped()
        }
        onStep(WorkStep.Done(run.steps, run.actions, System.currentTimeMillis() - t0))
        Outcome(out.first, run.calls, out.second)
    }

    /**
     * A work turn of Andee's own: runs [text] on a thread of its own, its closing words going to
     * the record rather than to anyone's ears, and hands the outcome to [done]. [source] is who the
     * turn came from; Andee itself unless said.
     */
    fun work(text: String, kind: String, untrusted: Boolean, source: Source = Source.ofTurn("self"), done: (Outcome) -> Unit) {
        Thread({ done(handle(text, kind, silent = true, untrusted = untrusted, source = source)) },
            "andee-work").start()
    }

    private fun stopped(): Pair<String, Boolean> {
        host.event(BrainEvent(BrainEvent.Kind.STOPPED))
        return host.text(BrainText.ERROR, "stopped") to true
    }

    /** The state of one turn. */
    private inner class Run(val kind: String, val silent: Boolean, val untrusted: Boolean, val source: Source?) {
        val calls = ArrayList<WorkCall>()
        var steps = 0
        var actions = 0
        private var waited = 0.0
        private var lastCall = ""
        private var repeats = 0
        private var tapMisses = 0

        /** The answer and whether the turn failed. */
        fun go(text: String, source: Source?): Pair<String, Boolean> {
            val cfg = config()
            if (cfg.apiKey.isEmpty())
                return host.text(if (cfg.mode == BrainConfig.BRAIN_CODEFLYING) BrainText.NO_KEY_CODEFLYING else BrainText.NO_KEY) to true
            val llm = LlmClient(cfg.baseUrl, cfg.apiKey, cfg.model, cfg.thinking, cfg.reasoningEffort)
            fold(llm, begin(text, source))
            val tools = JSONArray().also { all -> host.toolLists().forEach { l -> for (i in 0 until l.length()) all.put(l.get(i)) } }
            val max = host.maxSteps()
            while (steps < max) {
                if (stopped) return stopped()
                steps++
                onStep(WorkStep.Waiting(steps))
                val reply = try {
                    llm.complete(history, tools)
                } catch (e: InterruptedIOException) {
                    if (stopped) return stopped()
                    return failure(e)
                } catch (e: Exception) {
                    return failure(e)
                }
                host.logInfo(TAG, "step $steps: ${reply.toolCalls.size} call(s), tokens ${reply.promptTokens}/${reply.completionTokens}")
                if (reply.reasoning.isNotBlank()) onStep(WorkStep.Thought(steps, reply.reasoning))
                history += reply.message
                if (reply.toolCalls.isEmpty()) {
                    val said = SpeechMood.strip(reply.content)
                    if (said.isBlank()) return host.text(BrainText.NO_RESULT) to true
                    onStep(WorkStep.Said(steps, said))
                    return reply.content.trim() to false
                }
                if (reply.content.isNotBlank()) onStep(WorkStep.Thought(steps, SpeechMood.strip(reply.content)))
                var looping = false
                for (c in reply.toolCalls) {
                    // Every call gets its result message, so the history stays valid for the next turn.
                    val answer = if (looping) null else call(c)
                    if (answer == null) looping = true
                    history += JSONObject().put("role", "tool").put("tool_call_id", c.id)
                        .put("content", answer ?: "not run: the same call was repeated too often")
                }
                if (looping) return host.text(BrainText.REPEAT_STOP) to true
            }
            return host.text(BrainText.MAX_STEPS, max) to true
        }

        /** Runs one tool call and returns what to tell the model; null when the turn must stop. */
        private fun call(c: LlmClient.ToolCall): String? {
            val method = host.methodOf(c.name)
            val args = runCatching { JSONObject(c.arguments.ifBlank { "{}" }) }.getOrNull()
            if (method == null || args == null) {
                calls += WorkCall(method ?: c.name, args?.optString("action").orEmpty(), false, c.id)
                return if (method == null) "error: there is no tool named ${c.name}"
                    else "error: the arguments are not a JSON object: ${c.arguments.take(200)}"
            }
            // The same call again and again is a loop: taps are refused, anything else ends the turn.
            val key = method + args.toString()
            repeats = if (key == lastCall) repeats + 1 else 1
            lastCall = key
            if (repeats >= REPEAT_STOP) return null
            actions++
            onStep(WorkStep.Action(steps, narrate(method, args)))
            if (AimHints.isTap(method) && repeats >= REPEAT_TAPS) {
                calls += WorkCall(method, args.optString("action"), false, c.id)
                return AimHints.REPEAT_REFUSED + AimHints.REFUSED_WAY_OUT
            }
            if (method == "screen.wait") {
                val ask = args.optDouble("seconds", 1.0).coerceIn(0.0, WaitBudget.PER_CALL_MAX_S)
                WaitBudget.check(waited, ask)?.let {
                    calls += WorkCall(method, args.optString("action"), false, c.id)
                    return it
                }
                waited += ask
            }
            val result = try {
                host.dispatch(method, args, c.id, silent, untrusted, source)
            } catch (e: InterruptedException) {
                throw e
            } catch (e: Exception) {
                host.logWarn(TAG, "$method failed", e)
                calls += WorkCall(method, args.optString("action"), false, c.id)
                return "error: ${e.message ?: e.javaClass.simpleName}"
            }
            BrainEvent.fromTool(method, args, result)?.let { host.event(it) }
            val obj = result as? JSONObject
            calls += WorkCall(method, args.optString("action"), obj?.has("error") != true, c.id)
            val hint = if (obj != null && AimHints.isTap(method)) {
                tapMisses = if (obj.has("screen_changed") && !obj.optBoolean("screen_changed", true)) tapMisses + 1 else 0
                AimHints.afterTap(method, obj, tapMisses)
            } else null
            val text = when (result) { null -> "done"; is String -> result; else -> result.toString() }
            return if (hint == null) text else "$text\n\n$hint"
        }

        private fun failure(e: Exception): Pair<String, Boolean> {
            host.logError(TAG, "model call failed", e)
            return errorText(e) to true
        }
    }

    /** The wording for a failed model call. */
    private fun errorText(e: Exception): String = when (e) {
        is LlmHttpException -> when (e.code) {
            400 -> host.text(BrainText.ERROR_400, e.body.take(200))
            401, 403 -> host.text(BrainText.ERROR_AUTH)
            402 -> host.text(BrainText.ERROR_402)
            404 -> host.text(BrainText.ERROR_404, config().model)
            429 -> host.text(BrainText.ERROR_429)
            in 500..599 -> host.text(BrainText.ERROR_5XX, e.code)
            else -> host.text(BrainText.ERROR, e.message.orEmpty())
        }
        is LlmMovedException -> host.text(BrainText.ERROR_MOVED, e.where.ifEmpty { config().baseUrl })
        is InterruptedIOException -> host.text(BrainText.ERROR_TIMEOUT)
        is IOException -> host.text(BrainText.ERROR_NETWORK)
        else -> host.text(BrainText.ERROR, e.message ?: e.javaClass.simpleName)
    }

    /** A line for the work log saying what a call does. */
    private fun narrate(method: String, args: JSONObject): String = when (method) {
        "screen.ui_tree" -> host.text(BrainText.NARRATE_GET_SCREEN)
        "screen.screenshot", "screen.look_region" -> host.text(BrainText.NARRATE_SCREENSHOT)
        "screen.tap", "screen.tap_id", "screen.tap_target" -> host.text(BrainText.NARRATE_TAP)
        "screen.long_press", "screen.long_press_id" -> host.text(BrainText.NARRATE_LONG_PRESS)
        "screen.swipe", "screen.scroll" -> host.text(BrainText.NARRATE_SWIPE)
        "screen.type" -> host.text(BrainText.NARRATE_TYPE, args.optString("text").take(40))
        "screen.submit" -> host.text(BrainText.NARRATE_SUBMIT)
        "screen.wait" -> host.text(BrainText.NARRATE_WAIT)
        "device.launch", "device.open_url" -> host.text(BrainText.NARRATE_LAUNCH,
            args.optString("app").ifEmpty { args.optString("url") }.take(60))
        "screen.back", "screen.home", "screen.system" -> host.text(BrainText.NARRATE_SYSTEM)
        "ui.show_html" -> host.text(BrainText.NARRATE_SHOW_HTML)
        "ui.list_pages", "ui.get_page" -> host.text(BrainText.NARRATE_PAGES)
        "ui.list_topics", "ui.get_topic" -> host.text(BrainText.NARRATE_TOPICS)
        "device.camera" -> host.text(BrainText.NARRATE_CAMERA)
        "device.dog" -> host.text(BrainText.NARRATE_DOG)
        "market.search" -> host.text(BrainText.NARRATE_MARKET_SEARCH, args.optString("query").take(60))
        "market.call" -> host.text(BrainText.NARRATE_MARKET_CALL, args.optString("name").take(60))
        else -> host.text(BrainText.NARRATE_DEFAULT, method)
    }

    /**
     * Readies the history for a new turn: a fresh system prompt, the earlier turns pruned and the
     * oldest ones archived past [MAX_HISTORY], then the user's line with the time it came. Returns
     * the whole words of the messages archived, for [fold].
     */
    private fun begin(text: String, source: Source?): List<String> {
        val system = JSONObject().put("role", "system").put("content", prompt(source))
        if (history.isEmpty()) {
            history += system
            // The conversation so far, from the host, for a brain that has just started; the
            // line being handled may already be in it.
            val rows = host.scrollback().takeLast(SEED_ROWS).toMutableList()
            if (rows.lastOrNull()?.let { it.isUser && it.text == text } == true) rows.removeAt(rows.lastIndex)
            rows.filter { it.isUser || it.isAssistant }.forEach {
                history += JSONObject().put("role", if (it.isUser) "user" else "assistant").put("content", it.text)
            }
        } else history[0] = system
        ContextPruner.prune(history, history.size, { m ->
            val c = m.optString("content")
            (if (c.startsWith("[now ")) c.substringBefore(']') + "] " else "") + TopicSplitter.spokenText(c)
        }) { m, whole -> originals[m] = whole }
        val drop = HistoryTrim.dropIndexes(history.map { it.optString("role") == "user" }, MAX_HISTORY)
        val gone = drop.map { history[it] }
        val said = gone.map { (originals[it] ?: it.optString("content")).replace(NOW, "") }.filter { it.isNotBlank() }
        if (drop.isNotEmpty()) {
            val filed = ContextArchive.render(gone, { originals[it] }) { name ->
                host.methodOf(name)?.startsWith("screen.") == true
            }
            archive?.write(filed, "conversation", 0, System.currentTimeMillis(), gone.size)
            drop.sortedDescending().forEach { originals.remove(history.removeAt(it)) }
        }
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm EEE", Locale.US).format(Date())
        val note = source?.takeIf { it.kind != "user" && it.kind != "self" }?.let { "\n\n" + it.forPrompt() }.orEmpty()
        history += JSONObject().put("role", "user").put("content", "[now $stamp] $text$note")
        return said
    }

    /**
     * Folds the chat rows of the turns that left the history ([said]) into one topic, its title
     * and summary from one tool-less call on the model. Nothing is folded when no unfolded row
     * matches or the answer gives no title.
     */
    private fun fold(llm: LlmClient, said: List<String>) {
        val rows = host.scrollback().filter { r ->
            r.topicId == null && r.text.isNotBlank() && said.any { it.startsWith(r.text) }
        }
        if (rows.isEmpty()) return
        val text = rows.joinToString("\n") { (if (it.isUser) "User: " else "Andee: ") + it.text }
        val obj = try {
            val raw = llm.complete(listOf(JSONObject().put("role", "system").put("content", FOLD),
                JSONObject().put("role", "user").put("content", text)), JSONArray()).content
            JSONObject(raw.substring(raw.indexOf('{'), raw.lastIndexOf('}') + 1))
        } catch (e: Exception) {
            host.logWarn(TAG, "topic fold failed", e)
            return
        }
        host.foldTopic(obj.optString("title"), obj.optString("summary"), rows, text)
    }

    /** The system prompt: who Andee is, the rules, and what she knows, section by section. */
    private fun prompt(source: Source?): String = buildString {
        append(host.persona().ifBlank { "You are Andee, an assistant who lives on this device." })
        host.platformPrompt().takeIf { it.isNotBlank() }?.let { append("\n\n").append(it) }
        fun section(title: String, body: String) { if (body.isNotBlank()) append("\n\n## ").append(title).append('\n').append(body.trim()) }
        section("Rules you were given", host.guard())
        section("Your notebook", host.notebookIndex())
        section("Yourself", host.selfIndex())
        section("People", host.peopleIndex(source?.personId))
        section("Plans", host.planIndex())
        section("Tasks", host.tasksIndex())
        section("Wiki", host.wikiIndex())
        section("Stage", host.stageIndex())
        section("Gear", host.gearIndex())
        section("Friends", host.friendsIndex())
        section("Scenes", host.scenesIndex())
        host.activeSceneName()?.takeIf { it.isNotBlank() }?.let { host.scene(it) }?.let {
            section("The scene you are in: ${it.title.ifBlank { it.name }}", it.prompt)
        }
        section("Pages", host.pagesIndex())
        section("Topics", host.topicsIndex())
        section("Your last review", host.reviewRecord())
        append("\n\nInterface language: ").append(host.locale().toLanguageTag())
    }

    companion object {
        private const val TAG = "LocalBrain"
        /** Messages the running history may hold before its oldest turns are archived. */
        const val MAX_HISTORY = 80
        /** Conversation rows taken from the host when the history starts empty. */
        private const val SEED_ROWS = 20
        /** The same call this many times in a row ends the turn. */
        private const val REPEAT_STOP = 4
        /** The same tap this many times in a row is refused. */
        private const val REPEAT_TAPS = 3
        /** The time stamp begin puts before the user's line. */
        private val NOW = Regex("^\\[now [^]]*] ")
        private const val FOLD = """Fold this stretch of your conversation with the user into one topic, to be listed and looked up later.

Reply with ONLY a JSON object — no prose, no code fence: {"title": "<a few words>", "summary": "<one or two sentences: what was asked and what came of it>"}."""
    }
}
