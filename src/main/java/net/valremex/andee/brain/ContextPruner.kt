/*
 * Shrinks older entries of a chat history in place. prune first scans the range to map each tool
 * call id to its function name. It then walks the same range again, swapping long tool results for
 * a stub built by stub and user messages for the shorter text core returns. The JSONObjects in the
 * list are changed directly, and keep sees each original content just before it is overwritten.
 */
package net.valremex.andee.brain

import org.json.JSONArray
import org.json.JSONObject

/**
 * Cuts what has already been seen out of the running list of things said, so a long turn does not
 * keep carrying old tool output and long messages in full.
 */
object ContextPruner {

    /** A tool result no longer than this is never replaced with a stub. */
    const val KEEP_TOOL_CHARS = 600

    /** Every stub the pruner writes begins with these words; a result that already starts with
     *  them is not pruned again. */
    const val STUB_PREFIX = "(an older result of "

    /**
     * Prunes the history from index 1 up to (not including) [until]; index 0 always stays.
     *
     * A long tool result is replaced by a stub naming the tool and its size. A user message is
     * replaced by what [core] returns for it, when that is shorter. Before a message is changed,
     * [keep] is handed the message and its full content.
     *
     * Returns how many characters were saved.
     */
    fun prune(
        history: List<JSONObject>,
        until: Int,
        core: (JSONObject) -> String?,
        keep: (msg: JSONObject, whole: String) -> Unit,
    ): Int {
        // Clamps until to the list size, so a value past the end prunes everything after index 0.
        val end = until.coerceAtMost(history.size)
        // With at most one entry in range, or a zero or negative until, nothing is changed.
        if (end <= 1) return 0
        val names = HashMap<String, String>()
        for (i in 1 until end) {
            val calls = history[i].optJSONArray("tool_calls") ?: continue
            for (k in 0 until calls.length()) {
                val c = calls.optJSONObject(k) ?: continue
                // A call without an id is stored under the empty key, and one without a function
                // maps to an empty name, which later falls back to "a tool".
                names[c.optString("id")] = c.optJSONObject("function")?.optString("name") ?: ""
            }
        }
        var saved = 0
        for (i in 1 until end) {
            val m = history[i]
            // Only string content is considered; null, JSON null or structured content is skipped.
            val content = m.opt("content") as? String ?: continue
            if (m.optString("role") == "tool" && content.length > KEEP_TOOL_CHARS) {
                if (content.startsWith(STUB_PREFIX)) continue   // already a stub
                val name = names[m.optString("tool_call_id")].orEmpty().ifEmpty { "a tool" }
                val stub = stub(name, content.length)
                keep(m, content)   // the full content is handed over before it is replaced
                m.put("content", stub)
                // For example, a 1,000-character result saves 1,000 minus the stub's length.
                saved += content.length - stub.length
            } else if (m.optString("role") == "user") {
                // Replaced only when the core text is shorter than the whole message.
                val words = core(m) ?: continue
                if (words.length < content.length) {
                    keep(m, content)
                    m.put("content", words)
                    // A 500-character message whose core is 120 characters saves 380.
                    saved += content.length - words.length
                }
            }
        }
        return saved
    }

    /** The stub put where a long tool result used to be: which tool ran, and how much it returned. */
    fun stub(toolName: String, chars: Int): String =
        "$STUB_PREFIX`$toolName` ($chars characters) — pruned from the context to save room, " +
            "now that the turn it belonged to is over. If you need it again, call the tool again " +
            "rather than guessing what it said.)"
}
