/*
 * Keeps a persona's identity in one JSON section of the book: an optional name, a versioned
 * narrative with rollback history, a list of cares scored by how overdue they are, and one diary
 * page per day. Every mutating method follows the same load, change, save sequence under a single
 * lock, so two writes through this instance cannot interleave. Active cares and open tasks from
 * book.tasks are scored by the same overdue arithmetic and ranked by due and top. settle then
 * moves lastTouched, and that feeds the next score. Refusals meant for the model come back as
 * sentences, while an invalid kind or status throws from require.
 */
package net.valremex.andee.config

import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Andee's identity: who she is, what she carries, and what she has lived —
 * her name, her narrative, her cares and her diary, kept in the [SECTION]
 * section of [NotebookBook].
 *
 * Nothing here decides what matters: overdue is arithmetic, care selection
 * is her judgement, and she changes her narrative only through
 * [setNarrative].
 */
class Selfhood(
    private val book: NotebookBook,
    private val clock: () -> Long = System::currentTimeMillis,
    private val zone: ZoneId = ZoneId.systemDefault(),
) {

    /**
     * Kotlin's synchronized is reentrant, so methods holding this lock can still call cares(),
     * name() or due(), which take it again.
     */
    private val lock = Any()

    /**
     * Reads the section through the book on each call; nothing is cached in this class between
     * calls.
     */
    private fun load(): JSONObject = book.section(SECTION)

    /**
     * Writes the whole section object back, so callers always pass the object they loaded, with
     * keys they did not touch left in place.
     */
    private fun save(o: JSONObject) = book.putSection(SECTION, o)

    // ── name ───────────────────────────────────────────────────────────────

    /**
     * Her name, if she took one — Andee is the default, and she may change
     * it. Null means "Andee".
     */
    fun name(): String? = synchronized(lock) {
        // optString yields an empty string for a missing key, so a missing, empty or
        // whitespace-only name all come back as null.
        load().optString("name").trim().ifEmpty { null }
    }

    /** Whatever was typed becomes her name; blank or "Andee" returns her to Andee. */
    fun setName(name: String) = synchronized(lock) {
        val o = load()
        // Truncation happens before the "Andee" comparison, so the check applies to at most the
        // first 24 characters that remain after trimming.
        val cleaned = name.trim().take(MAX_NAME)
        // The default is stored as an absent key rather than the word itself, which keeps name()
        // null and leaves the name clause out of indexForPrompt.
        if (cleaned.isEmpty() || cleaned.equals("Andee", ignoreCase = true)) o.remove("name")
        else o.put("name", cleaned)
        save(o)
    }

    // ── narrative ──────────────────────────────────────────────────────────

    data class Narrative(val text: String, val updatedAt: Long, val byUser: Boolean, val version: Int)

    fun narrative(): Narrative? = synchronized(lock) {
        /**
         * A missing or non-object "narrative" entry means no narrative.
         */
        val o = load().optJSONObject("narrative") ?: return null
        /**
         * An entry with no version counts as version 1, which matches how setNarrative numbers the
         * first write.
         */
        val n = Narrative(o.optString("text"), o.optLong("at"), o.optBoolean("by_user"), o.optInt("version", 1))
        if (n.text.isBlank()) null else n
    }

    /** The versions she wrote before this one, newest first. */
    fun narrativeHistory(): List<Narrative> = synchronized(lock) {
        // setNarrative appends to the end of this array, so it is oldest first on disk, and the
        // reversal turns it newest first; entries that are not objects are skipped.
        val a = load().optJSONArray("narrative_history") ?: return emptyList()
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .map { Narrative(it.optString("text"), it.optLong("at"), it.optBoolean("by_user"), it.optInt("version", 1)) }
            .reversed()
    }

    /**
     * Replace her narrative. The old words are kept in the history, up to
     * [MAX_NARRATIVE_VERSIONS] of them.
     *
     * @param byUser true when the user wrote these words; false when she
     *   wrote them herself. A user-owned narrative is left alone by everyone
     *   else: a change has to be offered for the user to accept, not made.
     *   Returns null on success, else a sentence that is returned to her.
     */
    fun setNarrative(text: String, byUser: Boolean): String? = synchronized(lock) {
        val t = text.trim()
        if (t.isEmpty()) return "The narrative cannot be empty."
        // The limit applies to the trimmed text, so 601 characters after trimming is refused and
        // 600 is accepted.
        if (t.length > MAX_NARRATIVE) {
            return "Too long (${t.length} characters; the limit is $MAX_NARRATIVE). " +
                "Keep what is true and matters now; the rest belongs in the diary or the wiki."
        }
        val o = load()
        val cur = o.optJSONObject("narrative")
        // Only her own writes are blocked by a user-owned narrative; a user write replaces either
        // kind, and only the current entry's flag is consulted.
        if (!byUser && cur != null && cur.optBoolean("by_user")) {
            return "The user wrote or edited this narrative, so it is theirs to change. " +
                "Say what you would change and let them decide."
        }
        if (cur != null) {
            val h = o.optJSONArray("narrative_history") ?: JSONArray()
            h.put(cur)
            // The displaced narrative goes on the end and the oldest entries fall off the front;
            // with 20 kept versions, a 21st push removes index 0.
            while (h.length() > MAX_NARRATIVE_VERSIONS) h.remove(0)
            o.put("narrative_history", h)
        }
        // The first narrative gets version 1, and each replacement is the current version plus
        // one; a stored entry without a version counts as 1, so the next one is 2.
        val version = (cur?.optInt("version", 1) ?: 0) + 1
        o.put(
            "narrative",
            JSONObject().put("text", t).put("at", clock()).put("by_user", byUser).put("version", version),
        )
        save(o)
        null
    }

    /**
     * Roll the narrative back to an earlier version. The current one is kept
     * in the history, so a rollback can itself be rolled back.
     */
    fun rollbackNarrative(version: Int): Boolean = synchronized(lock) {
        val o = load()
        val h = o.optJSONArray("narrative_history") ?: return false
        // History is scanned oldest first, and the first entry whose version matches is restored.
        for (i in 0 until h.length()) {
            val v = h.optJSONObject(i) ?: continue
            if (v.optInt("version", 1) != version) continue
            val cur = o.optJSONObject("narrative")
            if (cur != null) h.put(cur)
            // The restored text is marked user-owned, gets a fresh timestamp and a version one
            // past the current one. For example, rolling back to 2 while 5 is current yields
            // version 6 carrying version 2's text, and 2 stays in history.
            o.put(
                "narrative",
                JSONObject().put("text", v.optString("text")).put("at", clock())
                    .put("by_user", true).put("version", (cur?.optInt("version", 1) ?: 0) + 1),
            )
            o.put("narrative_history", h)
            save(o)
            return true
        }
        // Returns false when there is no history or no entry has that version; nothing is saved in
        // that case.
        return false
    }

    // ── cares ──────────────────────────────────────────────────────────────

    /**
     * What Andee keeps coming back to. [kind] is one of [KINDS]; a promise is
     * a task now.
     */
    data class Care(
        val id: String,
        val what: String,
        val why: String,
        val kind: String,
        val intervalMs: Long,
        val due: Long,
        val lastTouched: Long,
        val source: String,
        val status: String,
        val note: String,
        val idleRuns: Int,
        val byUser: Boolean,
        val createdAt: Long,
        val pinnedAt: Long,
        val links: List<String>,
    )

    /** Her active and paused cares; with [includeClosed], every care she has kept. */
    fun cares(includeClosed: Boolean = false): List<Care> = synchronized(lock) {
        /**
         * Any status other than active or paused, such as done, dropped or moved, is treated as
         * closed and hidden unless includeClosed is true.
         */
        val a = load().optJSONArray("cares") ?: return emptyList()
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { it.toCare() }
            .filter { includeClosed || it.status == "active" || it.status == "paused" }
    }

    /**
     * Searches closed cares too, so an id still resolves after the care is done, dropped or moved.
     */
    fun care(id: String): Care? = cares(includeClosed = true).find { it.id == id }

    private fun putCares(o: JSONObject, list: List<Care>) {
        // Replaces the entire cares array in o; the caller still has to save.
        o.put("cares", JSONArray().apply { list.forEach { put(it.toJson()) } })
    }

    /**
     * She adds a care. Returns `id:<id>` on success, else a sentence that is
     * returned to her.
     *
     * A care the user took away is not one she can hold again: a dropped or
     * paused care with the same `what` bars the add. A care she closed
     * herself may be taken up again later by her own hand.
     */
    fun addCare(
        kind: String,
        what: String,
        why: String,
        source: String,
        intervalHours: Double? = null,
        due: Long = 0L,
        links: List<String> = emptyList(),
    ): String = synchronized(lock) {
        // Promises are tasks now — they have a due time and a completed
        // state, which is not a care's business.
        if (kind == "promise") {
            // Returning a sentence here means kind "promise" never reaches the require below and
            // so never throws.
            return "A promise ends, so it is a task now: task open (with due, when it has a deadline). " +
                "Cares are what you keep coming back to."
        }
        // Any other kind outside KINDS is a caller error and throws IllegalArgumentException
        // instead of returning a sentence.
        require(kind in KINDS) { "kind is one of $KINDS; got $kind" }
        require(what.isNotBlank()) { "what is required" }
        if (source.isBlank()) return "A care needs a source: whose words, or what you saw, and when. " +
            "One you cannot source is not yours yet."
        val o = load()
        // Closed cares are included so the user-removed check below can see dropped entries.
        val list = cares(includeClosed = true).toMutableList()
        // The bar needs an exact, case-sensitive match on the trimmed what, a user-owned care, and a
        // status of dropped or paused; a care she paused herself does not block the add.
        list.find { it.what == what.trim() && it.byUser && (it.status == "dropped" || it.status == "paused") }
            ?.let { return "The user ${if (it.status == "dropped") "removed" else "paused"} \"$what\" themselves. " +
                "Do not take it back up unless they ask for it in so many words." }
        // Only an active care counts as a duplicate, so a matching care that is done, or that she
        // paused herself, lets the new one through.
        val dup = list.find { it.what == what.trim() && it.status == "active" }
        if (dup != null) return "\"$what\" is already one of your cares (${dup.id}); use update."
        // Only active cares count toward the cap; with 7 active, the eighth add is refused.
        if (list.count { it.status == "active" } >= MAX_ACTIVE) {
            return "You already hold $MAX_ACTIVE cares. More than that is not caring, it is a list: " +
                "finish, pause or let one go first."
        }
        require(kind != "promise" || due > 0) { "a promise needs a due time" }
        val now = clock()
        // The id is "c", the current millis in base 36 and the list size, so at millis 1000000
        // with 3 stored cares it is "clfls3". The interval is intervalHours, else the kind's
        // default, else 24 hours, and never below half an hour: a curiosity defaults to 72 hours,
        // while 0.1 hours is raised to 1,800,000 ms.
        val care = Care(
            id = "c" + (now.toString(36)) + list.size,
            what = what.trim(),
            why = why.trim(),
            kind = kind,
            intervalMs = ((intervalHours ?: DEFAULT_HOURS[kind] ?: 24.0) * HOUR_MS).toLong()
                .coerceAtLeast(HOUR_MS / 2),
            due = due,
            lastTouched = now,
            source = source.trim(),
            status = "active",
            note = "",
            idleRuns = 0,
            byUser = false,
            createdAt = now,
            pinnedAt = 0L,
            links = links,
        )
        list.add(care)
        putCares(o, list)
        save(o)
        "id:${care.id}"
    }

    /**
     * She changes a care she already holds: its status, note, interval,
     * [links] and [due]. Leaving `active` is her decision — except on a
     * user-owned care, where the user's word stands until they say otherwise.
     */
    fun updateCare(
        id: String,
        status: String?,
        note: String?,
        intervalHours: Double?,
        links: List<String>?,
        due: Long?,
    ): String? = synchronized(lock) {
        val o = load()
        val list = cares(includeClosed = true).toMutableList()
        val i = list.indexOfFirst { it.id == id }
        if (i < 0) return "No care with id $id; list first."
        val c = list[i]
        // A user-owned care refuses only a real status change; passing its current status, or
        // editing note, interval, links or due, still goes through.
        if (c.byUser && status != null && status != c.status) {
            return "The user set this one to ${c.status} themselves. Leave it; " +
                "ask them if you think it should change."
        }
        // Runs after the ownership check, so an invalid status on a user-owned care gets the
        // sentence rather than an exception.
        require(status == null || status in setOf("active", "paused", "done", "dropped")) {
            "status is active, paused, done or dropped"
        }
        // A null argument keeps the old value. A note is trimmed and cut to 400 characters, so an
        // empty string clears it. The interval has the same half-hour floor as addCare.
        list[i] = c.copy(
            status = status ?: c.status,
            note = note?.trim()?.take(MAX_NOTE) ?: c.note,
            intervalMs = intervalHours?.let { (it * HOUR_MS).toLong().coerceAtLeast(HOUR_MS / 2) } ?: c.intervalMs,
            links = links ?: c.links,
            due = due ?: c.due,
        )
        putCares(o, list)
        save(o)
        null
    }

    /** An explicit verdict from the user. Any status but active takes it out of her hands. */
    fun setCareByUser(id: String, status: String) = synchronized(lock) {
        val o = load()
        val list = cares(includeClosed = true).map {
            // Any status except active makes the care user-owned; setting it back to active hands
            // it back to her. An unknown id leaves the list unchanged but it is still saved.
            if (it.id == id) it.copy(status = status, byUser = status != "active") else it
        }
        putCares(o, list)
        save(o)
    }

    /** "Look at this now": bumps the care's overdue until it is next touched. */
    fun pin(id: String) = synchronized(lock) {
        val o = load()
        // The boost in overdue lasts while pinnedAt is later than lastTouched; only an ACTED
        // settle resets pinnedAt.
        putCares(o, cares(includeClosed = true).map { if (it.id == id) it.copy(pinnedAt = clock()) else it })
        save(o)
    }

    // ── attention (pure) ───────────────────────────────────────────────────

    /**
     * How urgently a care wants a look, as a multiple of its own interval.
     * >= 1.0 means it is due for a look. Pure — given a care and a clock,
     * always the same answer; this is arithmetic, not judgement.
     */
    fun overdue(c: Care, now: Long = clock()): Double {
        // For a promise with a due time, the score is the share of the span from creation to due
        // that has elapsed. For example, created at 0, due at 10 hours and checked at 5 hours
        // gives 1 - 5/10 = 0.5; at the due time it is 1.0, and it keeps growing past due.
        val base = if (c.kind == "promise" && c.due > 0) {
            // A promise grows owed as its due time nears.
            val span = (c.due - c.createdAt).coerceAtLeast(HOUR_MS)
            1.0 - (c.due - now).toDouble() / span
        } else {
            (now - c.lastTouched).toDouble() / c.intervalMs.coerceAtLeast(1)
        }
        val boost = if (c.pinnedAt > c.lastTouched) PIN_BUMP else 0.0
        // The score is clamped at zero before the pin multiplier, so a pinned 0.8 becomes 1.2 and
        // crosses the default threshold.
        return (base.coerceAtLeast(0.0)) * (1.0 + boost)
    }

    /** Cares due for a look this pass, worst first. */
    fun due(threshold: Double = THRESHOLD, now: Long = clock()): List<Pair<Care, Double>> =
        withTasks(now).filter { it.second >= threshold }.sortedByDescending { it.second }

    /** The [n] most overdue cares. */
    fun top(n: Int = 5, now: Long = clock()): List<Pair<Care, Double>> =
        withTasks(now).sortedByDescending { it.second }.take(n)

    /** Open tasks enter the same overdue arithmetic as cares — one care, not two. */
    private fun withTasks(now: Long): List<Pair<Care, Double>> {
        // Paused cares are left out here, so they never surface in due or top.
        val cares = this.cares().filter { it.status == "active" }.map { it to overdue(it, now) }
        // If the task store throws, its items are simply dropped from the ranking and care scoring
        // still works.
        val tasks = runCatching { book.tasks.asCares(now) }.getOrDefault(emptyList())
        return cares + tasks
    }

    /** Whether the task [id] is untrusted, and its prompt text; null when no task has that id. */
    fun task(id: String): Pair<Boolean, String>? = book.tasks.get(id)?.let { it.untrusted to book.tasks.forPrompt(it) }

    /** Marks the care [id] as moved. */
    fun markMoved(id: String) = synchronized(lock) {
        val o = load()
        // moved is not one of the statuses updateCare accepts, and cares() treats it as closed.
        putCares(o, cares(includeClosed = true).map { if (it.id == id) it.copy(status = "moved") else it })
        save(o)
    }

    // ── outcomes ───────────────────────────────────────────────────────────

    /** What really happened when her attention turned to a care. */
    enum class Effect { ACTED, LOOKED, NOTHING }

    /**
     * Record an outcome. Pure bookkeeping from an observed [effect]; this only
     * writes it down.
     * - ACTED: fresh now; idle streak resets; any pin is spent.
     * - LOOKED: half-steps toward surfacing again.
     * - NOTHING: idle streak grows; half-steps toward surfacing again.
     */
    fun settle(careId: String, effect: Effect, note: String?): Care? = synchronized(lock) {
        val o = load()
        val list = cares(includeClosed = true).toMutableList()
        val i = list.indexOfFirst { it.id == careId }
        // An id that is not a care is looked up among tasks instead; either way the result is
        // null.
        if (i < 0) {
            // A task, not a care: touch the task instead.
            if (book.tasks.get(careId) != null) book.tasks.touch(careId)
            return null
        }
        val c = list[i]
        val now = clock()
        list[i] = when (effect) {
            // ACTED resets the care to zero overdue, clears the idle streak and any pin, and
            // replaces the note only when one is given.
            Effect.ACTED -> c.copy(
                lastTouched = now,
                note = note?.trim()?.take(MAX_NOTE) ?: c.note,
                idleRuns = 0,
                pinnedAt = 0L,
            )
            // The max puts the care half an interval into its cycle without ever moving
            // lastTouched backward. On a 24-hour interval untouched for 40 hours, the score drops
            // from about 1.67 to 0.5, so it resurfaces in 12 hours; one touched 5 hours ago keeps
            // its time.
            Effect.LOOKED -> c.copy(
                lastTouched = maxOf(c.lastTouched, now - c.intervalMs / 2),
                note = note?.trim()?.take(MAX_NOTE) ?: c.note,
            )
            // Same half-step as LOOKED, but any note passed in is ignored and only the idle streak
            // grows.
            Effect.NOTHING -> c.copy(
                lastTouched = maxOf(c.lastTouched, now - c.intervalMs / 2),
                idleRuns = c.idleRuns + 1,
            )
        }
        putCares(o, list)
        save(o)
        // Returns the updated care as written.
        list[i]
    }

    // ── the stage care (seeded once) ───────────────────────────────────────

    /**
     * One habit care, seeded once only — the seeded flag is set even when the
     * add is refused, so the idea cannot be re-minted after the user drops it.
     * Returns the care id.
     */
    fun seedStageCare(what: String, why: String, source: String): String? = synchronized(lock) {
        // Once the flag is set, later calls return null without touching cares.
        if (load().optBoolean(STAGE_CARE_SEEDED)) return null
        // A refusal sentence from addCare still leads to the flag being set below, but a blank
        // what throws from addCare before anything is written here.
        val res = addCare("habit", what, why, source, intervalHours = 24.0)
        val id = res.takeIf { it.startsWith("id:") }?.removePrefix("id:")
        // Loaded after addCare has saved, so the object written here already includes the new
        // care.
        val o = load()
        o.put(STAGE_CARE_SEEDED, true)
        if (id != null) o.put(STAGE_CARE_ID, id)
        save(o)
        id
    }

    /** The stage care, while she still holds it active; null otherwise or never seeded. */
    fun stageCare(): Care? {
        // Returns null when the stage care was never seeded or the add was refused, since no id
        // was stored then.
        val id = load().optString(STAGE_CARE_ID).ifEmpty { return null }
        return care(id)?.takeIf { it.status == "active" }
    }

    /** The stage habit was served: settle its care as acted. */
    fun stageTouched() {
        // Does nothing when the stage care is no longer active.
        stageCare()?.let { settle(it.id, Effect.ACTED, null) }
    }

    // ── the diary ──────────────────────────────────────────────────────────

    data class DiaryPage(val date: String, val text: String, val at: Long, val calls: List<String>)

    /** YYYY-MM-DD in the clock's zone. */
    fun today(): String = Instant.ofEpochMilli(clock()).atZone(zone).toLocalDate().toString()

    /**
     * Pages are stored in write order; takeLast keeps the newest limit pages and the reversal
     * returns them newest first.
     */
    fun diary(limit: Int = 7): List<DiaryPage> = synchronized(lock) {
        val a = load().optJSONArray("diary") ?: return emptyList()
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .map { DiaryPage(it.optString("date"), it.optString("text"), it.optLong("at"), it.optStrings("calls")) }
            .takeLast(limit).reversed()
    }

    /**
     * Write today's page. Today has one page — writing again replaces it.
     * Other days' pages are never touched, beyond keeping the newest
     * [MAX_DIARY_PAGES].
     */
    fun writeDiary(text: String, calls: List<String>): String? = synchronized(lock) {
        val t = text.trim()
        // Both bounds use the trimmed text: 39 characters is too short and 1201 is too long.
        if (t.length < MIN_DIARY) {
            return "A diary page is a few sentences in your own voice; this is too short to be one."
        }
        if (t.length > MAX_DIARY) {
            return "Too long (${t.length}; the limit is $MAX_DIARY). A page, not a report."
        }
        // A status report in lived-voice clothing: a list or a count of what
        // was done, written as the day.
        reportVoice(t)?.let { return it }

        val o = load()
        val a = o.optJSONArray("diary") ?: JSONArray()
        // The date comes from clock and zone, so what counts as today's page depends on the
        // configured zone.
        val date = today()
        val kept = JSONArray()
        for (i in 0 until a.length()) {
            val p = a.optJSONObject(i) ?: continue
            // Every page stamped with today's date is dropped, which makes a second write today a
            // replacement rather than a second page.
            if (p.optString("date") != date) kept.put(p)
        }
        kept.put(JSONObject().put("date", date).put("text", t).put("at", clock()).put("calls", JSONArray(calls)))
        // The new page goes on the end, and pages past 60 are removed from the front, oldest
        // first.
        while (kept.length() > MAX_DIARY_PAGES) kept.remove(0)
        o.put("diary", kept)
        save(o)
        null
    }

    // ── prompt material ────────────────────────────────────────────────────

    /**
     * What her prompt carries about herself every turn: what she is called if
     * she chose a name, who she is (the first line of her narrative), and what
     * is on her mind.
     *
     * @param ownerName the user's chosen name, woven into this same line.
     */
    fun indexForPrompt(now: Long = clock(), ownerName: String? = null): String = synchronized(lock) {
        val name = name()
        val narrative = narrative()
        // The two most overdue items that reach the threshold, cares and tasks together.
        val due = due(now = now).take(2)
        // Returns an empty string when there is nothing at all to say, so the caller can leave the
        // line out.
        if (name == null && ownerName == null && narrative == null && due.isEmpty()) return ""
        // Each clause adds a leading space only if something precedes it, giving a single line
        // such as "Your name: X (…). Call them: Y. You: … On your mind: Z (1.5× overdue)."
        buildString {
            if (name != null) append("Your name: ").append(name)
                .append(" (what they named you; Andee is what you are).")
            if (ownerName != null) append(if (isEmpty()) "" else " ").append("Call them: ").append(ownerName).append('.')
            if (narrative != null) append(if (isEmpty()) "" else " ").append("You: ")
                .append(narrative.text.lineSequence().first { it.isNotBlank() }.take(120))
            if (due.isNotEmpty()) append(if (isEmpty()) "" else " ")
                .append("On your mind: ")
                .append(due.joinToString("; ") { (c, r) -> "${c.what} (${"%.1f".format(r)}× overdue)" })
                .append('.')
        }
    }

    // ── private ────────────────────────────────────────────────────────────

    private fun JSONObject.toCare() = Care(
        id = optString("id"),
        what = optString("what"),
        why = optString("why"),
        kind = optString("kind", "curiosity"),
        intervalMs = optLong("interval_ms", 24 * HOUR_MS),
        due = optLong("due"),
        lastTouched = optLong("last_touched"),
        source = optString("source"),
        status = optString("status", "active"),
        note = optString("note"),
        idleRuns = optInt("idle_runs"),
        byUser = optBoolean("by_user"),
        createdAt = optLong("created_at"),
        pinnedAt = optLong("pinned_at"),
        links = optStrings("links"),
    )

    /**
     * Writes the same keys that toCare reads. toCare fills gaps with defaults: kind curiosity,
     * status active and a 24-hour interval. A key renamed on one side only would silently reset
     * that field on the next load.
     */
    private fun Care.toJson() = JSONObject()
        .put("id", id).put("what", what).put("why", why).put("kind", kind)
        .put("interval_ms", intervalMs).put("due", due).put("last_touched", lastTouched)
        .put("source", source).put("status", status).put("note", note)
        .put("idle_runs", idleRuns).put("by_user", byUser).put("created_at", createdAt)
        .put("pinned_at", pinnedAt).put("links", JSONArray(links))

    /**
     * A missing or non-array key gives an empty list; each element is read with optString.
     */
    private fun JSONObject.optStrings(key: String): List<String> {
        val a = optJSONArray(key) ?: return emptyList()
        return (0 until a.length()).map { a.optString(it) }
    }

    companion object {
        /** The [NotebookBook] section all of this lives in. */
        const val SECTION = "self"

        /**
         * Stored in the same section object as name, narrative, cares and diary.
         */
        private const val STAGE_CARE_ID = "stage_care_id"
        private const val STAGE_CARE_SEEDED = "stage_care_seeded"

        const val MAX_DIARY_PAGES = 60
        /**
         * Counts active cares only; paused ones do not use up a slot.
         */
        const val MAX_ACTIVE = 7
        /** Longest diary page, in characters. */
        const val MAX_DIARY = 1200
        /** Old narrative versions kept for rollback. */
        const val MAX_NARRATIVE_VERSIONS = 20

        /**
         * Narrative limit in characters after trimming; name and note limits are applied by
         * truncation instead of refusal.
         */
        const val MAX_NARRATIVE = 600
        const val MAX_NAME = 24
        const val MAX_NOTE = 400
        const val MIN_DIARY = 40

        /**
         * Milliseconds per hour; half of it is the floor on any care interval.
         */
        const val HOUR_MS = 3_600_000L

        /** Extra overdue share of a pinned care. */
        const val PIN_BUMP = 0.5

        /**
         * promise stays listed so stored promise cares still pass, but addCare turns new ones away
         * before checking this set.
         */
        val KINDS = setOf("place", "person", "promise", "curiosity", "habit")
        /**
         * Default intervals in hours per kind, used when addCare is given no intervalHours.
         */
        val DEFAULT_HOURS = mapOf(
            "place" to 12.0, "person" to 168.0, // a week
            "curiosity" to 72.0, "habit" to 24.0, "promise" to 24.0,
        )

        /** Overdue at which a care surfaces in a pass. */
        const val THRESHOLD = 1.0

        /**
         * Refuse a list-shaped diary page, or one that tallies what was done.
         * "Completed 5 items" is a report, not an evening. Null = fine.
         */
        fun reportVoice(t: String): String? {
            // Blank lines are ignored when counting lines.
            val lines = t.lines().map { it.trim() }.filter { it.isNotEmpty() }
            // A line counts as a bullet if it starts with -, * or •, or with digits followed by .,
            // 、 or ).
            val bullets = lines.count { it.startsWith("-") || it.startsWith("*") || it.startsWith("•") || Regex("^\\d+[.、)]").containsMatchIn(it) }
            // A page is a list when it has at least 3 lines and more than half are bullets: 4
            // lines with 2 bullets passes (4 > 4 is false), while 3 bullets are refused (6 > 4). A
            // page of one or two lines never trips this check.
            if (lines.size >= 3 && bullets * 2 > lines.size) {
                return "This reads as a list of items done. A diary page is in your own voice: " +
                    "what stayed with you, what you are unsure about, what you think of someone now, " +
                    "why you want to do X tomorrow. Write sentences."
            }
            // Counts followed by a task noun ("completed 5 items"), not any
            // sentence that mentions numbers.
            val tally = Regex(
                "(完成了?\\s*\\d+\\s*(项|件|个)|共\\s*\\d+\\s*(项|件|个)\\s*(工作|任务)" +
                    "|completed\\s+\\d+\\s+(tasks?|items?)|\\d+\\s+tasks?\\s+(done|completed))",
                RegexOption.IGNORE_CASE,
            )
            // Case-insensitive. The English alternatives catch "Completed 5 tasks" or "12 tasks
            // done", but not a number standing alone, such as "slept 8 hours".
            if (tally.containsMatchIn(t)) {
                return "\"Completed N items\" is a status report, not a diary. " +
                    "Say what it was like, what you noticed, what you are not sure of."
            }
            // Null means the page is accepted as written.
            return null
        }
    }
}
