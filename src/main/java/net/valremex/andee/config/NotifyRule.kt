/*
 * Keeps one notification rule and its update time in a single NotebookBook section, reading both
 * back on each call and writing under a lock so concurrent set calls cannot interleave.
 */
package net.valremex.andee.config

import org.json.JSONObject

/** A short standing instruction about notifications, in the user's own words. */
class NotifyRule(private val book: NotebookBook) {
    private val lock = Any()

    /** The current rule, or empty when none is set. */
    fun text(): String = book.section(SECTION).optString("text").trim()
    fun updatedAt(): Long = book.section(SECTION).optLong("updated")

    /** Replaces the rule; empty text removes it. */
    fun set(text: String, now: Long = System.currentTimeMillis()): Boolean = synchronized(lock) {
        // Trims the text first, then keeps at most the first 600 characters.
        val t = text.trim().take(MAX_CHARS)
        // An identical rule returns true without writing, so the stored update time keeps its
        // earlier value.
        if (t == text()) return true
        runCatching {
            if (t.isEmpty()) book.removeSection(SECTION)
            else book.putSection(SECTION, JSONObject().put("text", t).put("updated", now))
        }.isSuccess
    }

    companion object {
        const val SECTION = "notify_rule"
        const val MAX_CHARS = 600
    }
}
