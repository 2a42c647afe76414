/*
 * Asks the configured model, in one short call, whether a plan item with only a loose time should
 * be raised now. muse first checks with Plans that a muse is due and that context exists, then
 * marks the muse, then calls ask. ask sends the system and user messages with an empty tools
 * array, logs the reply, and parses the outermost {...} in it. Every failure (no key, a thrown
 * call, unparsable JSON, a "hold" verdict, a blank id) ends as null.
 */
package net.valremex.andee.brain

import net.valremex.andee.config.BrainConfig
import net.valremex.andee.config.Plans
import org.json.JSONArray
import org.json.JSONObject

/**
 * Andee's planning mind: a cheap call on the configured model that decides whether now is the moment for
 * a loose-time plan item ([muse], verdict nudge/hold).
 *
 * No key, no calls.
 */
class PlanMind(
    cfg: BrainConfig,
    private val plans: Plans,
    private val log: (boom: Boolean, msg: String) -> Unit = { _, _ -> },
) {
    private val llm = LlmClient(cfg.baseUrl, cfg.apiKey, cfg.model, false, cfg.reasoningEffort)
    // When false, muse still marks the muse before returning null, so Plans sees an attempt even
    // without a key.
    private val ready = cfg.apiKey.isNotEmpty()

    /**
     * Returns the id of a loose-time item whose moment fits *now*, or null. The prompt is assembled from
     * local facts ([Plans.museContext]); silent when nothing is waiting.
     */
    fun muse(langTag: String): String? {
        if (!plans.museDue()) return null
        val context = plans.museContext() ?: return null   // nothing loose, nothing to muse — no timer
        // Marking before the key check and the call means a missing key, a failed call or a "hold"
        // all count as a muse to Plans.
        plans.markMuse()   // marked before the call, whatever comes of it
        if (!ready) return null
        val obj = ask(MUSE, "Interface language: $langTag\n\n$context", "muse") ?: return null
        // Only an exact "nudge" passes. A missing verdict or any other value holds.
        if (obj.optString("verdict") != "nudge") return null
        // The id is returned as the model wrote it, only trimmed. A blank id gives null.
        return obj.optString("id").trim().takeIf { it.isNotEmpty() }
    }

    private fun ask(system: String, user: String, what: String): JSONObject? {
        // Any Throwable from the call is logged with boom = true and turns into null rather than
        // propagating.
        val reply = try {
            llm.complete(listOf(
                JSONObject().put("role", "system").put("content", system),
                JSONObject().put("role", "user").put("content", user),
            ), JSONArray())
        } catch (t: Throwable) { log(true, "$what call failed: ${t.message}"); return null }
        val raw = reply.content.trim()
        log(false, "$what: ${raw.take(200)} (tokens ${reply.promptTokens}/${reply.completionTokens})")
        // Tolerates text around the object: in "Sure: {"verdict":"hold"} done" it takes the first
        // '{' through the last '}'. If either is missing, start in 0..end fails and null is
        // returned.
        val start = raw.indexOf('{'); val end = raw.lastIndexOf('}')
        return if (start in 0..end) runCatching { JSONObject(raw.substring(start, end + 1)) }.getOrNull() else null
    }

    companion object {
        private const val MUSE = """You are Andee, deciding whether now is the moment to speak to the person you look after. You will be given the time, today's intent, what already happened today, and the plan items that have only a loose time ("before lunch", "in the afternoon").

Reply with ONLY a JSON object — no prose, no code fence: {"verdict": "hold"} or {"verdict": "nudge", "id": "<item id>"}.

Choose "nudge" only when the item's loose time clearly fits now and nothing that already happened today makes it wrong (they just declined something similar, it is past its moment, or today's "not today" covers it). Otherwise "hold" — holding is the usual answer, and a missed moment costs less than an interruption at the wrong one."""

    }
}
