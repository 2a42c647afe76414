/*
 * The app's one timer, started with the app: a tick on the main looper each minute, whose work
 * runs on a thread of its own, one tick after another. A tick takes the notebook's todos whose moment has
 * come: a plan bubble's goes through Plans.bubbleFor to NudgeUi (to Plans.missed when its moment
 * passed before the app was running), any other wakes the brain with WakeText.due as a turn of
 * its own. Then PlanMind muses over the loose-time plan items and the Heartbeat beats, each on
 * the pace its own checks give.
 */
package net.valremex.andee

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import net.valremex.andee.brain.Heartbeat
import net.valremex.andee.brain.LocalBrain
import net.valremex.andee.brain.NudgeBook
import net.valremex.andee.brain.PlanMind
import net.valremex.andee.brain.SelfWork
import net.valremex.andee.brain.WakeText
import net.valremex.andee.config.Notebook
import net.valremex.andee.config.Todo
import net.valremex.andee.config.VoiceConfig
import net.valremex.andee.i18n.AppLocale
import net.valremex.andee.ui.NudgeUi
import net.valremex.andee.ui.PhoneTimeline
import net.valremex.andee.util.Log

class TimedWork(
    private val ctx: Context,
    private val brain: LocalBrain,
    private val stillActive: (String) -> Boolean,
    /** Where a woken turn's answer goes: the chat, like any other answer. */
    private val answer: (LocalBrain.Outcome) -> Unit,
) {
    /** The app's one record of the bubbles that went up. */
    val nudges = NudgeBook()
    /** The kinds the user muted from a bubble. */
    val muted: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val handler = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "andee-timer") }
    private val startedAt = System.currentTimeMillis()
    private val tick = object : Runnable {
        override fun run() {
            handler.postDelayed(this, TICK_MS)
            worker.execute { try { work() } catch (e: Exception) { Log.w(TAG, "tick failed", e) } }
        }
    }

    /** Brings the plan's bubbles in line and starts ticking. */
    fun start() {
        runCatching { Notebook.plans(ctx).reconcile() }
        handler.post(tick)
    }

    fun stop() {
        handler.removeCallbacks(tick)
        worker.shutdown()
    }

    private fun work() {
        val plans = Notebook.plans(ctx)
        val level = NudgeBook.Level.of(VoiceConfig.prefs(ctx).getString(KEY_LEVEL, null))
        val now = System.currentTimeMillis()
        for (t in Notebook.notebook(ctx).todos("active").filter { it.nextRunAt in 1..now }) when {
            t.nudge.isEmpty() -> wake(t)
            t.nextRunAt < startedAt -> plans.missed(t)
            else -> plans.bubbleFor(t, nudges, level, muted)?.let(NudgeUi::post)
        }
        val lang = AppLocale.localeOf(ctx).toLanguageTag()
        val cfg = VoiceConfig.brainConfig(ctx)
        PlanMind(cfg, plans).muse(lang)?.let { plans.bubbleForItem(it, nudges, level, muted) }?.let(NudgeUi::post)
        val self = Notebook.selfhood(ctx)
        val drive = Notebook.drive(ctx)
        when (val v = Heartbeat(cfg, self, drive, { plans.day(plans.today())?.intent.orEmpty() }).beat(lang)) {
            is Heartbeat.Verdict.Note -> PhoneTimeline.thought(ctx, v.text)
            is Heartbeat.Verdict.Work -> {
                PhoneTimeline.workStarted(ctx, v.care.what, v.why)
                SelfWork.start(brain, self, drive, v.care, v.ratio, v.why) { effect, summary ->
                    PhoneTimeline.workDone(ctx, v.care.what, effect.name, summary)
                }
            }
            null -> {}
        }
    }

    /** A todo with no bubble is spent once it has woken the brain, in a turn of its own. */
    private fun wake(t: Todo) {
        if (!stillActive(t.id)) return
        Notebook.notebook(ctx).patchTodo(t.id, "done")
        answer(brain.handle(WakeText.due(t.id, t.what, t.untrusted, t.mode != "once"), "todo", untrusted = t.untrusted))
    }

    companion object {
        private const val TAG = "TimedWork"
        private const val TICK_MS = 60_000L
        /** The bubbles setting: off, few (unset) or normal. */
        private const val KEY_LEVEL = "nudge_level"
    }
}
