/*
 * Turns brain events and everyday phone activity into localized timeline entries and hands each to
 * ChatHistory.addEvent, with an enum name stored as the event kind. brain() pairs a headline from
 * brainLine with a detail that depends on the kind. The body helpers format a shown line and keep
 * raw context, such as a reason or an original text, as the detail. Every shown line goes through
 * s, so AppLocale supplies the strings.
 */
package net.valremex.andee.ui

import android.content.Context
import net.valremex.andee.R
import net.valremex.andee.brain.BrainEvent
import net.valremex.andee.i18n.AppLocale

/**
 * Puts the phone's events into your timeline (built on ChatHistory).
 */
object PhoneTimeline {

    /** String with the app locale applied. */
    private fun s(c: Context, id: Int, vararg a: Any?): String = AppLocale.str(c, id, *a)

    /** The brain's events. */
    fun brain(c: Context, e: BrainEvent) {
        // REVIEWED gives one "- " bullet line per item, each using that item's own headline. CARE
        // stores no detail because brainLine already reads e.detail as a marker. Other kinds pass
        // the detail through unchanged.
        val detail = when (e.kind) {
            BrainEvent.Kind.REVIEWED ->
                e.items.joinToString("\n") { "- ${brainLine(c, it)}" }
            BrainEvent.Kind.CARE -> ""
            // ifBlank turns a blank or whitespace-only detail into null, which skips formatting
            // and ends as "" through orEmpty.
            BrainEvent.Kind.TODO -> e.detail.ifBlank { null }
                ?.let { s(c, R.string.tl_todo_at, it) }.orEmpty()
            else -> e.detail
        }
        ChatHistory.addEvent(e.kind.name, brainLine(c, e), detail, e.ref)
    }

    /**
     * The when has no else branch, so a new BrainEvent.Kind will not compile until it gets a
     * headline here.
     */
    private fun brainLine(c: Context, e: BrainEvent): String {
        val x = e.subject; val u = e.updated
        return when (e.kind) {
            BrainEvent.Kind.REVIEWED -> s(c, R.string.tl_reviewed, x)
            // "+" means a subject was added, "done" means finished, and any other value, including
            // "", falls to the drop string.
            BrainEvent.Kind.CARE -> when (e.detail) {
                "+" -> s(c, R.string.tl_care_add, x)
                "done" -> s(c, R.string.tl_care_done)
                else -> s(c, R.string.tl_care_drop)
            }
            BrainEvent.Kind.TODO -> s(c, R.string.tl_todo, x)
            BrainEvent.Kind.WOKE -> s(c, R.string.tl_woke, x)
            BrainEvent.Kind.QUIET -> s(c, R.string.tl_quiet, x)
            // A blank subject means the queue was stopped rather than a named item.
            BrainEvent.Kind.STOPPED -> if (x.isNotBlank()) s(c, R.string.tl_stopped, x)
                else s(c, R.string.tl_stopped_queue)
            BrainEvent.Kind.NOTIFIED -> s(c, R.string.tl_notified)
            BrainEvent.Kind.FRIEND_TASK -> s(c, R.string.tl_friend_task)
            BrainEvent.Kind.FOLDED -> s(c, R.string.tl_folded, x)
            BrainEvent.Kind.DIARY -> s(c, if (u) R.string.tl_diary_updated else R.string.tl_diary)
            BrainEvent.Kind.SELF -> s(c, R.string.tl_self)
            BrainEvent.Kind.WIKI -> s(c, R.string.tl_wiki, x)
            BrainEvent.Kind.WIKI_READ -> s(c, R.string.tl_wiki_read, x)
            BrainEvent.Kind.WIKI_SHOWN -> s(c, R.string.tl_wiki_shown, x)
            BrainEvent.Kind.PERSON -> s(c, R.string.tl_person, x)
            BrainEvent.Kind.PERSON_MERGED -> s(c, R.string.tl_person_merged, x)
            BrainEvent.Kind.TASK_OPENED -> s(c, R.string.tl_task_opened, x)
            BrainEvent.Kind.TASK_WAITING -> s(c, R.string.tl_task_waiting, x, e.detail)
            BrainEvent.Kind.TASK_ANSWERED -> s(c, R.string.tl_task_answered, x)
            BrainEvent.Kind.TASK_DONE -> s(c, R.string.tl_task_done, x)
            BrainEvent.Kind.TASK_DROPPED -> s(c, R.string.tl_task_dropped, x)
            BrainEvent.Kind.MEMORY -> s(c, if (u) R.string.tl_memory_updated else R.string.tl_memory, x)
            // Four strings come from two tests: subject "tomorrow" or not, and the updated flag.
            // For example, x="tomorrow" with u=false gives tl_plan_tomorrow, and x="x" with u=true
            // gives tl_plan_today_updated.
            BrainEvent.Kind.PLAN -> s(
                c,
                if (x == "tomorrow" && u) R.string.tl_plan_tomorrow_updated
                else if (x == "tomorrow") R.string.tl_plan_tomorrow
                else if (u) R.string.tl_plan_today_updated else R.string.tl_plan_today
            )
        }
    }

    /** Body log: the phone's everyday life, as lines with the raw record
     *  in detail. The kind name is stored as the event kind. */
    enum class Body {
        /**
         * held, capped, lostListener and lateBySleep all log as IGNORED, so the kind alone does
         * not tell them apart.
         */
        THOUGHT, WORK, BUBBLE, BUBBLE_MUTED, IGNORED, MORNING, SCENE, VAULT, TOLD, STEPS
    }

    /** A body event: the shown line plus its raw detail. */
    fun body(kind: Body, text: String, detail: String = "") {
        ChatHistory.addEvent(kind.name, text, detail)
    }

    fun thought(c: Context, text: String) =
        body(Body.THOUGHT, s(c, R.string.tl_thought, text))

    fun workStarted(c: Context, what: String, why: String) =
        body(Body.WORK, s(c, R.string.tl_work_started, what), detail = why)

    fun workDone(c: Context, what: String, effect: String, summary: String?) {
        // Matching is exact, so any other effect, including lowercase "acted", gets the nothing
        // string.
        val text = when (effect) {
            "ACTED" -> s(c, R.string.tl_work_acted, what)
            "LOOKED" -> s(c, R.string.tl_work_looked, what)
            else -> s(c, R.string.tl_work_nothing, what)
        }
        // A null summary is stored as "".
        body(Body.WORK, text, detail = summary.orEmpty())
    }

    fun bubble(c: Context, text: String) =
        body(Body.BUBBLE, s(c, R.string.tl_bubble, text))

    fun ignored(c: Context, app: String, why: String) =
        body(Body.IGNORED, s(c, R.string.tl_ignored, app), detail = why)

    /**
     * The shown line carries the app and the rewritten line, and the detail keeps the original
     * text.
     */
    fun told(c: Context, app: String, line: String, original: String) =
        body(Body.TOLD, s(c, R.string.tl_told, app, line), detail = original)

    fun held(c: Context, app: String, text: String) =
        body(Body.IGNORED, s(c, R.string.tl_held, app), detail = text)

    fun capped(c: Context, app: String, text: String) =
        body(Body.IGNORED, s(c, R.string.tl_capped, app), detail = text)

    fun lostListener(c: Context) =
        body(Body.IGNORED, s(c, R.string.tl_listener_lost))

    /**
     * Integer division floors ms to whole minutes, with a minimum of 1. For example, 30_000 gives
     * 0 and is raised to 1, and 150_000 gives 2.
     */
    fun lateBySleep(c: Context, app: String, ms: Long) =
        body(Body.IGNORED,
            s(c, R.string.tl_notify_late, app, (ms / 60_000).coerceAtLeast(1)))
}
