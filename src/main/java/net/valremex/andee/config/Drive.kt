/*
 * Keeps per-day activity counters for the drive section. Each call reads the whole section from
 * the notebook, changes it and writes it back inside one synchronized block. Every read or write
 * of today's data goes through day(), which swaps in a zeroed day when its stored date differs
 * from today(). The last beat and last work are stored beside the day object, so they outlive a
 * date change.
 */
package net.valremex.andee.config

import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Daily drive counters, kept inside the notebook under the `drive` section:
 * beats and works per day, the last beat time, today's tool calls, the last
 * recorded work and today's short thoughts.
 *
 * All access is synchronized on one internal lock. The per-day data rolls over
 * when the local date changes, so stale `calls` / counts reset themselves.
 */
class Drive(
    private val book: NotebookBook,
    private val clock: () -> Long = System::currentTimeMillis,
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    /**
     * Held for every load-modify-save so that two calls on this instance cannot overwrite each
     * other's changes; other instances sharing the same book are not covered by it.
     */
    private val lock = Any()

    private fun load(): JSONObject = book.section(SECTION)
    private fun save(o: JSONObject) { book.putSection(SECTION, o) }

    /**
     * Local date in ISO form for the configured zone; the same instant can fall on different days
     * in different zones, which moves the rollover.
     */
    fun today(): String = Instant.ofEpochMilli(clock()).atZone(zone).toLocalDate().toString()

    // ── internals (caller holds lock, operates on the root object) ────────────
    private fun day(root: JSONObject): JSONObject {
        val d = root.optJSONObject("day")
        // A missing day, or one whose date differs from today, is replaced, dropping the old
        // counts, calls and thoughts. Getters call this without saving, so the reset is written
        // only by the next mutating call.
        if (d != null && d.optString("date") == today()) return d
        val fresh = JSONObject()
            .put("date", today())
            .put("beats", 0)
            .put("works", 0)
            .put("calls", JSONArray())
            .put("thoughts", JSONArray())
        root.put("day", fresh)
        return fresh
    }

    /**
     * Zero when no beat was ever recorded.
     */
    fun lastBeatAt(): Long = synchronized(lock) { load().optLong("last_beat") }
    fun beatsToday(): Int = synchronized(lock) { day(load()).optInt("beats") }
    fun worksToday(): Int = synchronized(lock) { day(load()).optInt("works") }

    fun markBeat() = synchronized(lock) {
        val root = load(); val d = day(root)
        d.put("beats", d.optInt("beats") + 1)
        root.put("last_beat", clock())
        save(root)
    }

    /** Updates the last beat timestamp without counting a beat for today. */
    fun touchBeat() = synchronized(lock) { val root = load(); root.put("last_beat", clock()); save(root) }

    fun markWork() = synchronized(lock) {
        val root = load(); val d = day(root)
        d.put("works", d.optInt("works") + 1)
        save(root)
    }

    /** Appends the work's calls to today's list and stores it as the last work. */
    fun recordWork(careId: String, what: String, effect: String, summary: String, calls: List<String>) =
        synchronized(lock) {
            val root = load(); val d = day(root)
            val a = d.optJSONArray("calls") ?: JSONArray()
            for (c in calls) a.put(c)
            // Drops the oldest entries: with 195 stored and 10 new calls the list reaches 205, and
            // the first five are removed, leaving 200.
            while (a.length() > MAX_CALLS) a.remove(0)
            d.put("calls", a)
            // Kept on the root, not the day, so the last work survives a date change.
            root.put(
                "last_work",
                JSONObject()
                    .put("at", clock())
                    .put("care", careId)
                    .put("what", what)
                    .put("effect", effect)
                    .put("summary", summary.take(MAX_SUMMARY)),
            )
            save(root)
        }

    fun todaysCalls(): List<String> = synchronized(lock) {
        val a = day(load()).optJSONArray("calls") ?: return emptyList()
        (0 until a.length()).map { a.optString(it) }
    }

    fun lastWork(): LastWork? = synchronized(lock) {
        val o = load().optJSONObject("last_work") ?: return null
        LastWork(o.optLong("at"), o.optString("care"), o.optString("what"), o.optString("effect"), o.optString("summary"))
    }

    /** Stores one trimmed thought ([clock], [text]); clipped to [MAX_THOUGHT] chars, blank ones are skipped. */
    fun addThought(text: String) = synchronized(lock) {
        val t = text.trim().take(MAX_THOUGHT)
        // Returning here skips both load and save, so a blank thought leaves the notebook
        // untouched.
        if (t.isEmpty()) return@synchronized
        val root = load(); val d = day(root)
        val a = d.optJSONArray("thoughts") ?: JSONArray()
        a.put(JSONObject().put("at", clock()).put("text", t))
        // A thirteenth thought pushes out the oldest one.
        while (a.length() > MAX_THOUGHTS) a.remove(0)
        d.put("thoughts", a)
        save(root)
    }

    /** Today's thoughts, oldest → newest (≤ [MAX_THOUGHTS]). */
    fun thoughtsToday(): List<Thought> = synchronized(lock) {
        // Non-object entries are skipped by mapNotNull, so the result may be shorter than the
        // stored array.
        val a = day(load()).optJSONArray("thoughts") ?: return emptyList()
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .map { Thought(it.optLong("at"), it.optString("text")) }
    }

    data class LastWork(val at: Long, val careId: String, val what: String, val effect: String, val summary: String)

    /** One thought — [at] (millis), [text]. */
    data class Thought(val at: Long, val text: String)

    companion object {
        const val SECTION = "drive"
        /** Maximum number of calls kept for today. */
        const val MAX_CALLS = 200
        const val MAX_SUMMARY = 400
        /** Maximum number of thoughts kept for today. */
        const val MAX_THOUGHTS = 12
        const val MAX_THOUGHT = 200
    }
}
