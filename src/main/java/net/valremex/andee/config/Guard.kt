/*
 * Reads and writes the guard text in the notebook; reads go straight to the book, while set()
 * serializes writes on a private lock.
 */
package net.valremex.andee.config

import org.json.JSONObject

/**
 * The user's guard text, stored as the [SECTION] section inside the notebook.
 */
class Guard(private val book: NotebookBook) {
    private val lock = Any()

    /** The guard text, or "" when unset/empty. */
    fun text(): String = book.section(SECTION).optString("text").trim()

    val isEmpty: Boolean get() = text().isEmpty()

    /** Millis of the last edit, or 0. */
    fun updatedAt(): Long = book.section(SECTION).optLong("updated")

    /** Replace the guard text (blank → clear). Returns whether the write landed. */
    fun set(text: String, now: Long = System.currentTimeMillis()): Boolean = synchronized(lock) {
        val t = text.trim().take(MAX_CHARS)
        // Compares against the trimmed stored text; an unchanged value reports success without
        // writing, so the stored updated time is kept.
        if (t == this.text()) return true
        // Any exception from the notebook becomes false instead of escaping.
        runCatching {
            if (t.isEmpty()) book.removeSection(SECTION)
            else book.putSection(SECTION, JSONObject().put("text", t).put("updated", now))
        }.isSuccess
    }

    companion object {
        const val SECTION = "guard"
        const val MAX_CHARS = 2000
    }
}
