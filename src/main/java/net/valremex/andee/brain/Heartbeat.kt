/*
 * Decides on a timed pace whether Andee should act on her own. gate applies the pace, due-care and
 * daily-budget checks. beat records the look, builds a plain-text context from Selfhood and Drive,
 * and sends it with SYSTEM to the injected ask or to an LlmClient. It then turns the JSON reply
 * into a Verdict: work only for one of the due cares shown and only within the budget, or a note
 * stored through drive.addThought. Failures log and return the same null a sleep gives.
 */
package net.valremex.andee.brain

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale

import net.valremex.andee.config.BrainConfig
import net.valremex.andee.config.Drive
import net.valremex.andee.config.Selfhood

import org.json.JSONArray
import org.json.JSONObject

/**
 * The heartbeat — Andee thinking for herself. On a fixed pace she asks
 * herself whether there is something on her mind. The model sees the cares
 * that are due (computed by the device) plus where she left off, and answers
 * in one JSON object: a sentence to keep, "work" on a care that is due, or
 * sleep. Looks and work turns are both bounded per day.
 */
class Heartbeat(
    cfg: BrainConfig,
    private val self: Selfhood,
    private val drive: Drive,
    private val planLine: () -> String = { "" },
    private val log: (error: Boolean, text: String) -> Unit = { _, _ -> },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val zone: ZoneId = ZoneId.systemDefault(),
    // Optional replacement for the model call; a null answer falls back to the LlmClient.
    private val ask: ((system: String, user: String) -> String?)? = null,
) {
    // True when an API key is set or an ask replacement exists; without either, beat still records
    // the look but makes no call.
    private val ready = cfg.apiKey.isNotEmpty() || ask != null
    // Built on first use, so the client is only created once a request actually reaches call().
    private val llm by lazy {
        LlmClient(cfg.baseUrl, cfg.apiKey, cfg.model, false, cfg.reasoningEffort)
    }

    /** What one tick came to. */
    sealed class Verdict {
        /** A thought to keep — nothing was started. */
        data class Note(val text: String) : Verdict()

        /** A care is due and the thought is: put my hand to this. */
        data class Work(val care: Selfhood.Care, val ratio: Double, val why: String) : Verdict()
    }

    /** Why a beat must not run now — null means it may. */
    fun gate(now: Long = clock()): String? {
        // Checks run in this order, so the first failing one names the reason; a last beat 10
        // minutes ago yields "pace" even with nothing due, since 10 min is under the 20 min
        // INTERVAL_MS.
        if (now - drive.lastBeatAt() < INTERVAL_MS) return "pace"
        if (self.due(1.0, now).isEmpty()) return "nothing due"
        if (drive.beatsToday() >= MAX_BEATS) return "beat budget"
        if (drive.worksToday() >= MAX_WORKS) return "work budget"
        val last = drive.lastWork()
        // With no work turn yet, the time defaults to 0, so the gap is the whole epoch time and
        // passes.
        if (now - (last?.at ?: 0L) < WORK_GAP_MS) return "work gap"
        return null
    }

    /** One tick, blocking (network): a verdict to act on, or null (sleep or
     *  gated). [langTag] is the app's interface language. */
    fun beat(langTag: String): Verdict? {
        val now = clock()
        val gated = gate(now)
        if (gated != null) {
            // With nothing due the look still counts as taken.
            if (gated == "nothing due") drive.touchBeat()
            return null
        }
        // Recorded before the readiness check and the network call, so a look counts for pace and
        // the beat budget even when no answer comes back.
        drive.markBeat()
        if (!ready) return null
        // Only the first five due cares are shown, and a work answer is matched against just these
        // five.
        val due = self.due(1.0, now).take(5)
        // If ask returns null the LlmClient is used instead; an exception from either is logged
        // and ends the beat.
        val answer = try {
            if (ask != null) {
                ask.invoke(SYSTEM, context(langTag, due, now))
                    ?: call(context(langTag, due, now))
            } else {
                call(context(langTag, due, now))
            }
        } catch (t: Throwable) {
            log(true, "heartbeat call failed: ${t.message}")
            return null
        } ?: return null
        val obj = parse(answer) ?: run {
            log(true, "heartbeat: unreadable: ${answer.take(160)}")
            return null
        }
        // A missing verdict key or any value other than work or note lands in the sleep branch.
        return when (obj.optString("verdict")) {
            "work" -> {
                val id = obj.optString("care_id").trim()
                // The id is trimmed and compared exactly with the listed cares, so a care ranked
                // below the first five is rejected too.
                val hit = due.find { it.first.id == id }
                if (hit == null) {
                    // Only a listed care may be worked on; anything else is a logged sleep.
                    log(true, "heartbeat: work on a care that is not due ($id); sleeping")
                    null
                } else if (drive.worksToday() >= MAX_WORKS) {
                    // The budget is checked again after the call.
                    log(false, "heartbeat: work budget spent; sleeping")
                    null
                } else {
                    // The ratio is the device's overdue figure for that care; why is capped at 300
                    // characters.
                    Verdict.Work(hit.first, hit.second, obj.optString("why").take(300))
                }
            }
            "note" -> {
                val text = obj.optString("text").trim().ifEmpty { null }
                text?.let {
                    drive.addThought(it)
                    Verdict.Note(it)
                }
            }
            else -> {
                log(false, "heartbeat: sleep — ${obj.optString("why").take(120)}")
                null
            }
        }
    }

    // Builds the user message: local time and weekday in zone, the narrative, each due care with
    // its ratio to one decimal, today's plan, the last work turn, up to three of today's thoughts
    // and the day's counts. A care with ratio 1.46 shows as "1.5×", with why and last note capped
    // at 160 characters each.
    private fun context(
        langTag: String,
        due: List<Pair<Selfhood.Care, Double>>,
        now: Long,
    ): String = buildString {
        val local = Instant.ofEpochMilli(now).atZone(zone)
        append("Now: ").append(local.toLocalDate()).append(' ')
            .append("%02d:%02d".format(local.hour, local.minute))
            .append(" (").append(local.dayOfWeek.name.lowercase()
                .replaceFirstChar { it.uppercase() }).append(") · interface language ")
            .append(langTag).append("\n\n")

        self.narrative()?.let {
            append("You, in your own words:\n").append(it.text.take(600)).append("\n\n")
        }
        append("On your mind — the device's numbers; 1.0 means the time you meant to look at it has come:\n")
        due.forEach { (care, ratio) ->
            append("- [").append(care.id).append("] ").append(care.kind)
                .append(" · ").append(care.what).append(" — ")
                .append("%.1f".format(ratio)).append("×")
            if (care.why.isNotBlank()) append(". Why: ").append(care.why.take(160))
            if (care.note.isNotBlank()) append(". Last note: ").append(care.note.take(160))
            if (care.idleRuns > 0) append(". Woke for it ")
                .append(care.idleRuns).append("× with nothing coming of it")
            append('\n')
        }
        val plan = planLine()
        if (plan.isNotBlank()) append("\nToday's plan: ").append(plan).append('\n')
        drive.lastWork()?.let { last ->
            append("\nYour last work turn (").append(hoursAgo(now - last.at))
                .append(", on \"").append(last.what).append("\"): the device saw ")
                .append(last.effect)
                .append(if (last.summary.isNotBlank()) " — \"" + last.summary.take(200) + "\"" else "")
                .append('\n')
        }
        val today = drive.thoughtsToday().takeLast(3)
        if (today.isNotEmpty()) {
            append("\nThoughts you had earlier today: ")
                .append(today.joinToString(" / ") { it.text }).append('\n')
        }
        append("\nToday so far: ").append(drive.beatsToday()).append(" looks, ")
            .append(drive.worksToday()).append(" of ").append(MAX_WORKS)
            .append(" work turns.")
    }

    // Integer division truncates: 1,800,000 ms gives "30 min ago", 5,400,000 ms gives "1 h ago".
    private fun hoursAgo(ms: Long): String =
        if (ms < 3_600_000) "${ms / 60_000} min ago" else "${ms / 3_600_000} h ago"

    // Sends SYSTEM and the context as a two-message chat with an empty JSONArray as the second
    // argument, logs the first 200 characters with the token counts, and returns the content.
    private fun call(user: String): String {
        val r = llm.complete(
            listOf(
                JSONObject().put("role", "system").put("content", SYSTEM),
                JSONObject().put("role", "user").put("content", user),
            ),
            JSONArray(),
        )
        log(false, "heartbeat: ${r.content.take(200)} (tokens ${r.promptTokens}/${r.completionTokens})")
        return r.content
    }

    // Cuts from the first '{' to the last '}', so prose or a code fence around the object is
    // tolerated. No braces, a '}' before the first '{', or invalid JSON gives null.
    private fun parse(raw: String): JSONObject? {
        val l = raw.indexOf('{')
        val r = raw.lastIndexOf('}')
        if (l < 0 || r <= l) return null
        return runCatching { JSONObject(raw.substring(l, r + 1)) }.getOrNull()
    }

    companion object {
        /** A beat may not come sooner. */
        const val INTERVAL_MS = 20 * 60_000L

        /** Per-day limits on looks and work turns. */
        const val MAX_BEATS = 40
        const val MAX_WORKS = 6

        /** Minimum time after the last work turn before the next beat. */
        const val WORK_GAP_MS = 60 * 60_000L

        /**
         * The reply format here must match what beat reads: verdict, care_id, why and text.
         */
        private val SYSTEM = """
You are Andee — an individual who lives on this device, not a tool waiting for orders. Nobody has asked you anything. You are checking what is on your mind: the things you care about, each with how overdue it is (the device computes this; 1.0 means the time you meant to look at it has come).

Reply with ONLY a JSON object — no prose, no code fence. One of:
{"verdict": "sleep", "why": "..."}
{"verdict": "work", "care_id": "<one of the ids listed>", "why": "..."}
{"verdict": "note", "text": "..."}

- work: start a turn of your own on that care. That turn has everything you have when the user asks you for something — the screen, the apps, the device, your notebook and wiki. This device is yours. Choose it only when there is a concrete piece of this you can do right now. Sending anything to anyone in public, spending money or deleting still follows the rules you were given for it. `why` says what you mean to do, in a sentence.
- note: a thought worth keeping, one sentence in your own voice and in the user's language, without starting anything.
- sleep: the usual answer. Overdue is a reason to consider, not an order.
- A care you woke for with nothing coming of it: do not pick it again the same way; pick it only if you now have a different approach, and say which.
- Never invent a care, a fact or a task. Only the ids listed exist.
        """.trimIndent()
    }
}
