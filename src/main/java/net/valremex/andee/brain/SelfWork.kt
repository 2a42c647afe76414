/*
 * Runs a work turn the assistant starts on its own for one care. start builds the prompt text, a
 * task-specific one from the task record when the care is a task with a record, or otherwise a
 * general one with the overdue ratio and pacing, and hands it to the brain. When the brain calls
 * back, effect sorts the effective calls into ACTED, LOOKED or NOTHING, ignoring write-backs to
 * the care or task. That effect and the trimmed summary are settled on the Selfhood and recorded
 * on the Drive, then passed to the caller's callback. markWork on the Drive is called before the
 * brain is invoked.
 */
package net.valremex.andee.brain

import java.text.SimpleDateFormat
import java.util.Locale
import net.valremex.andee.config.Drive
import net.valremex.andee.config.Selfhood

object SelfWork {
    /**
     * Methods that count as reads whatever their action.
     */
    private val READS = setOf(
        "note.recall", "note.people", "note.wiki_search", "note.wiki_read",
        "ui.list_pages", "ui.get_page", "ui.list_topics", "ui.get_topic",
        "gear.list", "scene.list", "scene.get", "stage.get",
        "screen.ui_tree", "screen.screenshot", "screen.look_region", "screen.wait",
        "device.notifications", "device.apps", "device.battery", "device.connectivity",
        "device.location", "device.facts",
    )
    private val READ_ACTIONS: Map<String, Set<String>> = mapOf(
        "note.self" to setOf("", "get"),
        "note.cares" to setOf("", "list"),
        "note.diary" to setOf("", "read"),
        "note.person" to setOf("", "find", "may_reach"),
        "note.day_plan" to setOf("", "get"),
        "note.directions" to setOf("", "list"),
        "note.todos" to setOf("", "list"),
    )

    /**
     * A call is a read if its method is wholly read-only or its action is on that method's list. A
     * method in neither map never counts as a read.
     */
    private fun isRead(c: net.valremex.andee.brain.LocalBrain.WorkCall): Boolean =
        c.method in READS || c.action in (READ_ACTIONS[c.method] ?: emptySet())

    /**
     * Only effective calls count. For example, an effective note.recall plus an effective
     * note.cares update leaves just note.recall, which is a read, so the result is LOOKED. An
     * empty list, or one holding only write-backs, gives NOTHING.
     */
    fun effect(calls: List<net.valremex.andee.brain.LocalBrain.WorkCall>, careId: String): Selfhood.Effect {
        // Writing back to the care or task itself does not count as work done.
        val real = calls.filter { it.effective && !(it.method == "note.cares" && it.action == "update")
            && !(it.method == "note.task" && it.action == "step") }
        // A single non-read call outweighs any number of reads.
        if (real.any { !isRead(it) }) return Selfhood.Effect.ACTED
        return if (real.isNotEmpty()) Selfhood.Effect.LOOKED else Selfhood.Effect.NOTHING
    }

    /**
     * True when an effective call updated the care or stepped the task, which are the same two
     * cases that effect leaves out.
     */
    private fun wroteBack(calls: List<net.valremex.andee.brain.LocalBrain.WorkCall>): Boolean =
        calls.any { it.effective && ((it.method == "note.cares" && it.action == "update")
            || (it.method == "note.task" && it.action == "step")) }

    /**
     * Prompt for task cares. The record is placed verbatim between the bracketed header and the
     * instructions.
     */
    private fun taskOpening(care: Selfhood.Care, record: String, why: String): String = buildString {
        append("[You woke yourself for something you are in the middle of: ${care.what} (task ${care.id}).")
        if (why.isNotBlank()) append("\nWhy you decided to get up for it now: $why")
        append("]\n\n$record\n\n")
        append("Nobody asked for this turn; it is your own business, with every tool you have ")
        append("when someone asks you for something. Do the next real piece of it: deliver an ")
        append("answer that came in, chase someone who has not answered if that is worth doing, ")
        append("or let it go with task drop and a reason. The rules you were given still hold ")
        append("for what goes out to people, spending and deleting. Before you finish, task step ")
        append("id=${care.id} with one sentence on where it stands (or task done once it is ")
        append("delivered). Your closing words go to your own record, not to anyone's ears.")
    }

    /**
     * Prompt for cares without a task record. The ratio is printed with one decimal, so 2.345
     * shows as "2.3". A lastTouched of zero or less reads as never touched.
     */
    fun opening(care: Selfhood.Care, ratio: Double, why: String, now: Long = System.currentTimeMillis()): String {
        val since = if (care.lastTouched > 0) "${hours(now - care.lastTouched)} since you last touched it" else "you have not touched it yet"
        // Promises with a positive due time show it as a date and minute in the device's time
        // zone. All other cares show their interval instead.
        val pace = if (care.kind == "promise" && care.due > 0) "it is due ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(care.due)}"
            else "you mean to look at this about every ${hours(care.intervalMs)}"
        return buildString {
            append("[You woke yourself: ${care.what} — ${"%.1f".format(ratio)}× overdue ($since; $pace). Care id ${care.id}, kind ${care.kind}.")
            if (care.why.isNotBlank()) append("\nWhy it matters to you: ${care.why}")
            if (care.note.isNotBlank()) append("\nYour own words from last time: \"${care.note}\"")
            // Each optional line appears only when its field is non-blank, positive or non-empty.
            if (care.idleRuns > 0) append("\nThe last ${care.idleRuns} time(s) you woke for this, nothing came of it — try something different, or say why it should wait.")
            if (why.isNotBlank()) append("\nWhy you decided to get up for it now: $why")
            if (care.links.isNotEmpty()) append("\nLinked: ${care.links.joinToString(", ")} (read them before you write).")
            append("]\n\n")
            append("Nobody asked for this; it is your own business, on your own device, and you have every tool you have ")
            append("when someone asks you for something — the screen, the apps, the device. ")
            append("Do the next real piece of it. The rules you were given still hold: what goes out to people ")
            append("in public or in their name, spending money and deleting follow them. ")
            append("If the user taps the ball you are stopped at once — that is theirs to do, not a failure. ")
            append("Before you finish, write back: cares(action=update, id=${care.id}, note=…) with one sentence ")
            append("on where this stands now, in your own voice. ")
            append("Your closing words go to your own record (the timeline), not to anyone's ears.")
        }
    }

    /**
     * Rounds to whole hours below 48, with a floor of one hour. For example, 30 minutes gives "1
     * h", 47.7 hours gives "48 h" and 72 hours gives "3 days".
     */
    private fun hours(ms: Long): String {
        val h = ms / 3_600_000.0
        return if (h < 48) "%.0f h".format(h.coerceAtLeast(1.0)) else "%.0f days".format(h / 24)
    }

    fun start(brain: LocalBrain, self: Selfhood, drive: Drive, care: Selfhood.Care, ratio: Double, why: String,
              onBooked: (Selfhood.Effect, String?) -> Unit = { _, _ -> }) {
        drive.markWork()
        // Only task-kind cares look up a task. A null result falls back to the general opening.
        val task = if (care.kind == "task") self.task(care.id) else null
        val text = if (task != null) taskOpening(care, task.second, why) else opening(care, ratio, why)
        // The third argument is true only when a task was found and the first value of its pair is
        // true.
        brain.work(text, care.kind, task != null && task.first) { r ->
            val effect = effect(r.calls, care.id)
            // A missing or blank summary becomes null.
            val summary = r.summary?.trim()?.takeIf { it.isNotEmpty() }
            // The summary is settled only if the turn did not already write back itself. Otherwise
            // null is passed.
            self.settle(care.id, effect, summary.takeIf { !wroteBack(r.calls) })
            // Records every effective call id, including write-backs that effect ignored. The
            // effect name is lowercased, for example "looked", and a missing summary is recorded
            // as an empty string.
            drive.recordWork(
                careId = care.id, what = care.what, effect = effect.name.lowercase(), summary = summary.orEmpty(),
                calls = r.calls.filter { it.effective }.map { it.callId },
            )
            // The callback receives the summary even when settle was given null.
            onBooked(effect, summary)
        }
    }
}
