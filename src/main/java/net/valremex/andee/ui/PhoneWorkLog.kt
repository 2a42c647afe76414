/*
 * Turns a stream of WorkStep events into two outputs: a live list of rows shown at a steady pace,
 * and a short text record that becomes one timeline entry when the task ends. The on method may be
 * called from any thread. It adds to the kept record under a lock and posts every change of live
 * state to the main looper, so the queue, lines and flags are only touched there. Rows go from
 * enqueue into a queue, and the drip runnable moves them into lines one at a time, notifying
 * listeners each time. attach must be called first.
 */
package net.valremex.andee.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import net.valremex.andee.R
import net.valremex.andee.brain.WorkStep
import net.valremex.andee.i18n.AppLocale

/**
 * Live work log shown while a task runs on the phone, fed from the [WorkStep]
 * stream. Rows are revealed one by one at a steady, readable pace.
 */
object PhoneWorkLog {
    enum class Kind { THOUGHT, SAID, ACTION }
    data class Line(val id: Long, val kind: Kind, val text: String)

    var lines: List<Line> = emptyList()
        private set
    var step = 0
        private set
    var waiting = false
        private set
    var startedAt = 0L
        private set
    var active = false
        private set

    private const val MAX_LIVE = 40            // scrollback the screen keeps
    private const val MAX_KEPT = 60            // rows kept for the timeline record
    private const val MAX_THOUGHT_LINES = 24   // per step

    private val listeners = mutableListOf<() -> Unit>()
    fun addListener(l: () -> Unit) { listeners += l }
    fun removeListener(l: () -> Unit) { listeners -= l }
    /**
     * Iterates over a copy so a listener may add or remove listeners while being notified, and
     * runCatching keeps one throwing listener from stopping the rest.
     */
    private fun changed() { listeners.toList().forEach { runCatching { it() } } }

    private val main = Handler(Looper.getMainLooper())
    private var nextId = 1L
    @Volatile private var appContext: Context? = null

    /** Remember the application context so [on] can resolve strings without one
     *  passed per call site (and never leak an Activity). */
    fun attach(c: Context) { appContext = c.applicationContext }

    // New rows go into a queue and are dripped to the screen one at a time on a
    // steady beat.
    private const val DRIP_MS = 160L
    private val queue = ArrayDeque<Line>()
    private var dripping = false
    /**
     * Reveals one queued row per beat and reposts itself. It stops and clears dripping once the
     * queue is empty or the task is inactive, so enqueue knows to start it again.
     */
    private val drip = object : Runnable {
        override fun run() {
            val next = queue.removeFirstOrNull()
            if (next == null || !active) { dripping = false; return }
            lines = (lines + next).takeLast(MAX_LIVE)
            changed()
            // Shorten the beat when the queue is backed up.
            val backlog = queue.size
            // Example: with 9 rows still queued, the next beat comes after 53 ms (160 / 3 in
            // integer math) instead of 160 ms.
            main.postDelayed(this, if (backlog > 8) DRIP_MS / 3 else DRIP_MS)
        }
    }

    // Condensed record of the running task (thoughts, replies, actions), one row
    // each — written to its timeline entry by [on] when the task finishes.
    private const val KEEP_THOUGHT = 2           // rows kept per thought
    private val kept = mutableListOf<String>()

    /** Feeds one [WorkStep] into the live log and the kept record. Callable from
     *  any thread; live state changes are posted to the main thread. */
    fun on(s: WorkStep) {
        // With no context attached, every step is dropped, including Start and Done.
        val ctx = appContext ?: return
        when (s) {
            is WorkStep.Start -> {
                // Reset the record and the live state; the elapsed clock starts now.
                synchronized(kept) { kept.clear() }
                // Cancels any pending drip and empties the queue before setting active, so rows
                // from an earlier task cannot appear in the new log; clearing dripping lets enqueue
                // start the drip again.
                main.post { queue.clear(); main.removeCallbacks(drip); dripping = false; lines = emptyList(); step = 0; waiting = true; startedAt = System.currentTimeMillis(); active = true; changed() }
            }
            is WorkStep.Waiting -> main.post { step = s.step; waiting = true; changed() }
            is WorkStep.Thought -> {
                val parts = cut(s.text)
                // The kept record gets the prefix plus only the first KEEP_THOUGHT sentence rows,
                // joined with no separator. The live log gets up to MAX_THOUGHT_LINES rows.
                synchronized(kept) {
                    kept += AppLocale.str(ctx, R.string.work_thought_prefix) +
                            parts.take(KEEP_THOUGHT).joinToString("")
                }
                enqueue(parts.take(MAX_THOUGHT_LINES).map { Kind.THOUGHT to it })
            }
            is WorkStep.Said -> {
                synchronized(kept) { kept += s.text.replace("\n", " ") }
                // Only the first non-blank line, trimmed, goes to the live log; a blank reply adds no
                // row. The kept record holds the whole reply with its newlines turned into spaces.
                enqueue(listOfNotNull(s.text.lineSequence().firstOrNull { it.isNotBlank() }?.let { Kind.SAID to it.trim() }))
            }
            is WorkStep.Action -> {
                synchronized(kept) { kept += "› ${s.line}" }
                enqueue(listOf(Kind.ACTION to s.line))
            }
            is WorkStep.Done -> {
                // Roll the kept rows up into one timeline entry, then close the live log.
                if (s.actions > 0)
                    // A task with no actions leaves no timeline entry. Otherwise the body is the
                    // last MAX_KEPT kept rows, each on its own line behind a dash.
                    PhoneTimeline.body(PhoneTimeline.Body.STEPS,
                        AppLocale.str(ctx, R.string.tl_steps, s.actions, duration(ctx, s.ms)),
                        synchronized(kept) { kept.takeLast(MAX_KEPT).joinToString("\n") { "- $it" } })
                // Clearing active also turns any enqueue posted after this into a no-op.
                main.post { queue.clear(); main.removeCallbacks(drip); active = false; waiting = false; changed() }
            }
        }
    }

    /** Hand new rows to the drip. Posted to the main thread so feeding and
     *  resetting stay in order. */
    private fun enqueue(items: List<Pair<Kind, String>>) {
        if (items.isEmpty()) return
        main.post {
            if (!active) return@post   // ignore late rows once the task has finished
            items.forEach { (kind, text) -> queue += Line(nextId++, kind, text) }
            waiting = false
            // Only one drip chain runs at a time; the drip clears this flag when it runs dry, and
            // Start clears it when it cancels the drip.
            if (!dripping) {
                dripping = true
                main.post(drip)
            }
            changed()
        }
    }

    // ── debug rehearsal ─────────────────────────────────────────────────────────
    // Plays a canned session through the same pipeline a real task uses
    // (Start → Waiting → Thought → Action … → Done), so the live log can be seen
    // without running a task.
    /** Told true when a rehearsal starts and false when it ends. */
    @Volatile
    var onRehearse: ((Boolean) -> Unit)? = null

    /** Play the canned session for about [seconds] seconds, then report it done.
     *  Blocks the calling thread. */
    fun rehearse(seconds: Int) {
        val t0 = System.currentTimeMillis()
        onRehearse?.invoke(true)
        on(WorkStep.Start)
        val script = listOf(
            "用户要查明天北京的天气。先打开浏览器，搜索框应该在页面顶部。" to "打开应用…",
            "浏览器打开了。搜索框在中间偏上，先点它，再输入关键词。" to "点一下…",
            "输入「北京明天天气」，然后提交。" to "输入文字…",
            "结果出来了，第一条是中国天气网。看温度那一栏：晴，最高 18 度。" to "看一眼屏幕…",
        )
        var step = 0
        // Time is checked only before each round, and one round sleeps 4.7 s in total, so a run
        // can overshoot by up to that much.
        while (System.currentTimeMillis() - t0 < seconds * 1000L) {
            val (thought, action) = script[step % script.size]; step++
            on(WorkStep.Waiting(step))
            Thread.sleep(2200)          // simulated thinking
            on(WorkStep.Thought(step, thought))
            Thread.sleep(900)
            on(WorkStep.Action(step, action))
            Thread.sleep(1600)          // simulated action
        }
        on(WorkStep.Done(step, step, System.currentTimeMillis() - t0))
        onRehearse?.invoke(false)
    }

    /** The live panel's footer: elapsed clock plus which step we're on. */
    fun status(c: Context, now: Long = System.currentTimeMillis()): String {
        // Whole seconds since Start, clamped at 0. For example, 125 000 ms gives s = 125 and the
        // clock 2:05.
        val s = ((now - startedAt) / 1000).coerceAtLeast(0)
        val clock = "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
        return when {
            waiting && step <= 1 -> AppLocale.str(c, R.string.work_status_thinking, clock)
            waiting -> AppLocale.str(c, R.string.work_status_step_thinking, step, clock)
            else -> AppLocale.str(c, R.string.work_status_step, step, clock)
        }
    }

    /** Duration copy for a finished task: seconds while quick, minutes after. */
    private fun duration(ctx: Context, ms: Long): String {
        // Rounds down to whole seconds but never below 1. For example, 59 999 ms gives 59 s, and
        // 61 000 ms gives 1 min 1 s.
        val s = (ms / 1000).coerceAtLeast(1)
        return if (s < 60) AppLocale.str(ctx, R.string.work_secs, s.toInt())
        else AppLocale.str(ctx, R.string.work_mins_secs, (s / 60).toInt(), (s % 60).toInt())
    }

    // Maximum characters per row.
    private const val LINE_CHARS = 40

    /** One row per sentence, long sentences wrapped at [LINE_CHARS]; fragments of
     *  a single character are dropped. */
    internal fun cut(text: String): List<String> =
        Regex("[^。！？!?\\n]+[。！？!?]?").findAll(text)
            .map { it.value.trim() }
            .filter { it.length > 1 }
            .flatMap { s ->
                if (s.length <= LINE_CHARS) sequenceOf(s)
                else s.chunked(LINE_CHARS).asSequence()
            }
            .toList()
}
