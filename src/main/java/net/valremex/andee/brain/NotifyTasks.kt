/*
 * Links notifications to pending tasks. It looks up the sender with Source.fromNotification,
 * optionally records it in the book's people, and queries the book's tasks either for tasks
 * awaiting that sender or for tasks the sender answers. turn bundles the source, a prompt
 * paragraph and the answered tasks into a Turn, which answeredEvents turns into events.
 */
package net.valremex.andee.brain

import net.valremex.andee.config.NotebookBook
import net.valremex.andee.config.Tasks

import org.json.JSONObject

/**
 * Task bookkeeping for incoming notifications: which tasks wait on the sender, learning the
 * sender's name, and which tasks a notification answers.
 */
object NotifyTasks {

    /**
     * One line per task waiting on this notification's sender; empty when the lookup fails.
     */
    fun awaited(book: NotebookBook, n: JSONObject): List<String> = try {
        // Each line reads "id: what — waiting on sender", plus the first 120 characters of what
        // was asked when that text isn't blank.
        book.tasks.awaiting(Source.fromNotification(n)).map { (t, w) ->
            "${t.id}: ${t.what} — waiting on ${w.short()}${if (w.asked.isBlank()) "" else ", asked: ${w.asked.take(120)}"}"
        }
    } catch (_: Throwable) {
        // Any failure in lookup or formatting yields no lines rather than an error.
        emptyList()
    }

    /**
     * Records the sender of a notification that gets no turn of its own, when worth recording.
     */
    fun told(book: NotebookBook, n: JSONObject) {
        val s = Source.fromNotification(n)
        // Passes false where turn passes true, and ignores the returned source.
        if (Source.worthRecording(s, false)) Source.recordSpeaker(book.people, s)
    }

    /**
     * Records the sender when worth it and gathers the tasks this notification answers, with a
     * prompt paragraph for them.
     */
    fun turn(book: NotebookBook, n: JSONObject): Turn {
        var s = Source.fromNotification(n)
        if (Source.worthRecording(s, true))
            // Keeps the source returned by recordSpeaker, so the answered lookup below uses it.
            s = Source.recordSpeaker(book.people, s)
        val ready = try {
            book.tasks.answered(s)
        } catch (_: Throwable) {
            emptyList()
        }
        // Empty when nothing is answered. Otherwise the instruction paragraph is followed by each
        // task's forPrompt text, separated by blank lines.
        val extra = if (ready.isEmpty()) "" else "\n\nThis message answers something you are in the middle of — the device matched who sent it to what you were waiting for. Pick it up: deliver to whoever the task is for, then task done.\n" +
            ready.joinToString("\n\n") { book.tasks.forPrompt(it) }
        return Turn(s, extra, ready)
    }

    /** One TASK_ANSWERED event per task the turn answered. */
    fun answeredEvents(t: Turn): List<BrainEvent> = t.answered.map {
        // The detail is the sender's short form, followed by ": quote" only when the quote is not
        // blank.
        BrainEvent(BrainEvent.Kind.TASK_ANSWERED, "${it.id} · ${it.what}",
            "${t.source.short()}${t.source.quote.takeIf(String::isNotBlank)?.let { q -> ": $q" } ?: ""}")
    }

    class Turn(val source: Source, val extra: String, val answered: List<Tasks.Task>)
}
