/*
 * Keeps an inventory of installed apps in one JSON section of the notebook, merging device scans
 * with notes written by the model or the user. applyScan marks rows present or missing, while
 * note, edit, setIgnored and forget change one row found by id or label. Every write loads the
 * whole section, changes it and saves it back inside one lock; reads skip the lock and rebuild
 * Item values from the stored JSON. The read paths filter on missing, ignored and per-category
 * visibility, and rank by score, which weighs use count against time since last use.
 */
package net.valremex.andee.config

import kotlin.math.ln
import org.json.JSONArray
import org.json.JSONObject

/**
 * Inventory only — what's installed, how recently it ran, and a short
 * note of what it does.
 *
 * Learning list:
 *   - what does this app do?
 *   - what kind of thing can I do _in_ it?
 *   - am I signed in?
 *
 * Persistence:
 *   items     { id -> { label, version, last_used_at, uses, category,
 *                       does, can_do, signed_in, signed_in_at, limit,
 *                       missing, ignored, by_user } }
 *   shown     { category -> bool }    -- user's per-category visibility
 *   scanned_at  long (ms)
 */
class Gear(private val book: NotebookBook) {
    /**
     * Guards each load, change and save cycle; without it two writers could load the same
     * snapshot, and the later save would drop the other's change.
     */
    private val lock = Any()

    private fun load() = book.section(SECTION)
    private fun save(g: JSONObject) = book.putSection(SECTION, g)

    /**
     * A scan row overwrites only the device facts (label, version, last_used_at, uses) and clears
     * missing, so learned fields from the earlier row survive. Stored ids absent from the scan are
     * flagged missing, never deleted.
     */
    fun applyScan(scan: List<Item>): ScanDiff {
        synchronized(lock) {
            val g = load()
            val items = g.optJSONObject("items") ?: JSONObject()
            val seen = HashSet<String>()
            val newly = mutableListOf<String>()
            for (n in scan) {
                // Blank ids never enter seen, so they cannot keep a stored row from being flagged
                // missing.
                if (n.id.isBlank()) continue
                seen.add(n.id)
                val prev = items.optJSONObject(n.id)
                // Only ids with no stored row count as new, so a row that was missing and
                // reappears is not reported as added.
                if (prev == null) newly.add(n.label)
                val row = prev ?: JSONObject()
                row.put("label", n.label)
                row.put("version", n.version)
                row.put("last_used_at", n.lastUsedAt)
                row.put("uses", n.uses)
                // No category recomputation here — guessed on read if absent.
                if (n.category.isNotBlank() && row.optString("category").isBlank()) {
                    row.put("category", n.category)
                }
                row.put("missing", false)
                items.put(n.id, row)
            }
            val gone = mutableListOf<String>()
            // Ids added by this scan are already in seen, so only stale rows are touched here. An
            // empty scan flags every stored row missing.
            val it = items.keys()
            while (it.hasNext()) {
                val k = it.next()
                if (k !in seen) {
                    val r = items.getJSONObject(k)
                    // Only present-to-missing transitions are reported, so gone lists each
                    // vanished app once: stored {a, b}, scan {b} reports a; the same scan again
                    // reports nothing.
                    if (!r.optBoolean("missing")) gone.add(r.optString("label", k))
                    r.put("missing", true)
                }
            }
            // scanned_at is stamped on every call, even when nothing changed.
            g.put("items", items).put("scanned_at", System.currentTimeMillis())
            save(g)
            return ScanDiff(newly, gone)
        }
    }

    /**
     * Notes about one app. Only the fields that are given and not blank
     * get merged.
     *
     * @param category one of [Categories.ALL], or blank to leave alone.
     */
    fun note(
        id: String,
        does: String?,
        canDo: String?,
        signedIn: String?,    // "yes" | "no"
        limit: String?,
        category: String?,
    ): Item? {
        synchronized(lock) {
            val g = load()
            val items = g.optJSONObject("items") ?: return null
            // A null return means there is no items section or no row matches the id or label.
            val key = resolve(items, id) ?: return null
            val row = items.getJSONObject(key)
            // A line the user wrote is not overwritten; limit, category and sign-in state always are.
            val byUser = row.optBoolean("by_user")
            // The same caps as edit: does 160 chars, can_do 200, limit 120.
            if (!does.isNullOrBlank() && !byUser) row.put("does", does.take(160))
            if (!canDo.isNullOrBlank() && !byUser) row.put("can_do", canDo.take(200))
            if (!limit.isNullOrBlank()) row.put("limit", limit.take(120))
            // A category outside Categories.ALL, or a sign-in value other than "yes" or "no", is
            // dropped without error.
            if (!category.isNullOrBlank() && category in Categories.ALL) {
                row.put("category", category)
            }
            if (!signedIn.isNullOrBlank() && signedIn in setOf("yes", "no")) {
                // The timestamp is renewed on every valid sign-in note; list reports its age as
                // signed_in_checked.
                row.put("signed_in", signedIn).put("signed_in_at", System.currentTimeMillis())
            }
            save(g.put("items", items))
            return toItem(key, row)
        }
    }

    /** The user's own description; it is marked as theirs unless both parts are blank. */
    fun edit(id: String, does: String, canDo: String): Item? {
        synchronized(lock) {
            val g = load()
            val items = g.optJSONObject("items") ?: return null
            val key = resolve(items, id) ?: return null
            val row = items.getJSONObject(key)
            // Both fields are always replaced, even when blank. Blank does and blank canDo clear
            // the description and set by_user false, so note may fill them again.
            row.put("does", does.trim().take(160))
                .put("can_do", canDo.trim().take(200))
                .put("by_user", does.isNotBlank() || canDo.isNotBlank())
            save(g.put("items", items))
            return toItem(key, row)
        }
    }

    /** Hide one from the card and everything the model sees. The facts are kept. */
    fun setIgnored(id: String, ignored: Boolean): Boolean {
        synchronized(lock) {
            val g = load()
            val items = g.optJSONObject("items") ?: return false
            val key = resolve(items, id) ?: return false
            // Ignored rows leave visible(), and so the prompt and list, but stay in all() and
            // appear in forCard() flagged hidden.
            items.getJSONObject(key).put("ignored", ignored)
            save(g.put("items", items))
            return true
        }
    }

    /** Clears what you or an earlier pass wrote; device facts survive. */
    fun forget(id: String): Boolean {
        synchronized(lock) {
            val g = load()
            val items = g.optJSONObject("items") ?: return false
            val key = resolve(items, id) ?: return false
            val row = items.getJSONObject(key)
            // Removing by_user too lets the next note write does and can_do again. category,
            // ignored and the scan facts are kept.
            for (k in listOf("does", "can_do", "signed_in", "signed_in_at", "limit", "by_user")) row.remove(k)
            save(g.put("items", items))
            return true
        }
    }

    /**
     * Reads 0 when no scan has ever been saved.
     */
    fun scannedAt(): Long = load().optLong("scanned_at")

    /** Read also accepts a bare label, so a human need not know the id. */
    private fun resolve(items: JSONObject, ref: String): String? {
        // An exact id wins first. Otherwise ref is trimmed and compared case-insensitively with
        // each stored label, and the first match in key iteration wins when labels repeat.
        if (items.has(ref)) return ref
        val want = ref.trim().lowercase()
        return items.keys().asSequence().firstOrNull { k ->
            items.getJSONObject(k).optString("label").lowercase() == want
        }
    }

    /** Stored per-category visibility, else [Categories.defaultShown]. */
    fun shown(category: String): Boolean {
        val s = load().optJSONObject("shown")
        // A stored choice wins over the default; unlike setShown, any category string is accepted
        // here.
        return if (s != null && s.has(category)) s.optBoolean(category)
               else Categories.defaultShown(category)
    }

    fun setShown(category: String, on: Boolean): Boolean {
        synchronized(lock) {
            // Unknown categories are refused with false, so shown() never holds entries that
            // visibility() would not list.
            if (category !in Categories.ALL) return false
            val g = load()
            val s = g.optJSONObject("shown") ?: JSONObject()
            s.put(category, on)
            save(g.put("shown", s))
            return true
        }
    }

    /** Full visibility map, one entry per category. */
    fun visibility(): JSONObject {
        val o = JSONObject()
        // Calls shown() once per category, and each call reloads the section.
        for (c in Categories.ALL) o.put(c, shown(c))
        return o
    }

    /** Every stored item, missing and ignored ones included. */
    fun all(): List<Item> {
        val items = load().optJSONObject("items") ?: return emptyList()
        // Rows are rebuilt on each call, so the Items are snapshots and do not track later writes.
        return items.keys().asSequence().map { toItem(it, items.getJSONObject(it)) }.toList()
    }

    /** What the model is allowed to know about. */
    fun visible(): List<Item> = all().filter { !it.missing && !it.ignored && shown(effectiveCategory(it)) }

    /** Every present gear item, hidden ones included but marked. */
    fun forCard(): List<Pair<Item, Boolean>> =
        all().filter { !it.missing }
            .map { it to (it.ignored || !shown(effectiveCategory(it))) }
            .sortedWith(compareByDescending<Pair<Item, Boolean>> { score(it.first, System.currentTimeMillis()) }
                .thenBy { it.first.label.lowercase() })

    /** The stored category, or a guess when none was stored. */
    fun categoryOf(i: Item): String = effectiveCategory(i)

    /**
     * The guess is not stored, so it is redone on every read until note or a scan stores a
     * category. Both visible() and forCard() use it to decide visibility.
     */
    private fun effectiveCategory(i: Item): String =
        i.category.ifBlank { Categories.guess(i.id, i.label) }

    /**
     * Only the N most relevant apps go into the prompt. The rest stay
     * reachable via `list_gear`.
     * Relevance = frequency × recency — same score `list` uses.
     */
    fun indexForPrompt(max: Int = 10): String {
        // Returns an empty string when nothing qualifies, so nothing is added to the prompt.
        val vis = visible()
        if (vis.isEmpty()) return ""
        val now = System.currentTimeMillis()
        val ranked = vis.sortedWith(compareByDescending<Item> { score(it, now) }
            .thenBy { it.label.lowercase() })
        // Only apps that are described or have been used earn a slot.
        val show = ranked.filter { it.does.isNotBlank() || score(it, now) > 0 }.take(max)
        if (show.isEmpty()) return ""
        // Each entry reads "Label (does, signed in)", or only the label when there is nothing to
        // add.
        val line = show.joinToString(" · ") { a ->
            val parts = mutableListOf<String>()
            if (a.does.isNotBlank()) parts.add(a.does)
            if (a.signedIn == "yes") parts.add("signed in")
            if (a.signedIn == "no") parts.add("not signed in")
            if (parts.isEmpty()) a.label else "${a.label} (${parts.joinToString(", ")})"
        }
        // rem counts all visible apps left out, including zero-score undescribed ones: 15 visible,
        // 10 shown gives "…and 5 more (list_gear)".
        val rem = vis.size - show.size
        return if (rem > 0) "$line · …and $rem more (list_gear)" else line
    }

    /** (ln(uses+1)+1) × week-decay × recency gate. Zero means never touched. */
    fun score(i: Item, now: Long): Double {
        // Future timestamps clamp to 0 days. An app with uses but no last_used_at is treated as
        // 365 days old, so its recency is 1/(1+52.14) ≈ 0.019.
        val days = if (i.lastUsedAt > 0) ((now - i.lastUsedAt) / 86_400_000.0).coerceAtLeast(0.0) else 365.0
        // Example: 3 uses, last used 7 days ago gives (ln 4 + 1) × 1/(1+1) ≈ 2.386 × 0.5 ≈ 1.19.
        val recency = 1.0 / (1.0 + days / 7.0)
        // With neither a use time nor a use count the score is 0, which is what keeps such apps
        // out of the prompt unless they are described.
        val gate = if (i.lastUsedAt > 0 || i.uses > 0) 1.0 else 0.0
        return (ln(i.uses + 1.0) + 1.0) * recency * gate
    }

    /** The agent's read path into what it knows about the phone — not what to do with it. */
    fun list(query: String, limit: Int): JSONObject {
        // A blank query keeps every visible app. Otherwise the query must be a case-insensitive
        // substring of the label, id, does or can_do.
        val q = query.trim().lowercase()
        val now = System.currentTimeMillis()
        val rows = visible().filter { q.isEmpty() ||
                listOf(it.label, it.id, it.does, it.canDo)
                    .any { s -> s.lowercase().contains(q) } }
            .sortedByDescending { score(it, now) }
            .take(limit.coerceIn(1, 100))
        val arr = JSONArray()
        for (i in rows) {
            val o = JSONObject().put("id", i.id).put("label", i.label)
            if (i.does.isNotBlank()) o.put("does", i.does)
            if (i.canDo.isNotBlank()) o.put("can_do", i.canDo)
            if (i.signedIn.isNotBlank()) o.put("signed_in", i.signedIn)
                .put("signed_in_checked", Ages.ago(now - i.signedInAt))
            if (i.limit.isNotBlank()) o.put("limit", i.limit)
            if (i.lastUsedAt > 0) o.put("last_used", Ages.ago(now - i.lastUsedAt))
            if (i.uses > 0) o.put("uses", i.uses)
            // Flags apps with no does line so the caller knows the entry has not been described
            // yet.
            if (i.does.isBlank()) o.put("unlearned", true)
            arr.put(o)
        }
        return JSONObject().put("apps", arr).put("count", arr.length())
            .put("note", "Facts (last_used, uses) come from the device. "
                + "does / can_do / signed_in are what you or an earlier you wrote — "
                + "signed_in_checked says how old that is; a login older than a few days is a guess until you look.")
    }

    /** Used before but never described — the agent should go look. */
    fun unlearnedUsed(): List<Item> = visible().filter {
        // The same test that puts an undescribed app in the prompt: no does line, but at least one
        // use or a use time.
        it.does.isBlank() && (it.uses > 0 || it.lastUsedAt > 0)
    }

    /**
     * Drops the whole section, including per-category visibility choices and scanned_at.
     */
    fun wipe(): Unit = synchronized(lock) { book.removeSection(SECTION) }

    /**
     * Keys absent from the row fall back to empty, zero or false, and the label falls back to the
     * id.
     */
    private fun toItem(id: String, o: JSONObject) = Item(
        id = id,
        label = o.optString("label", id),
        version = o.optString("version"),
        lastUsedAt = o.optLong("last_used_at"),
        uses = o.optInt("uses"),
        category = o.optString("category"),
        does = o.optString("does"),
        canDo = o.optString("can_do"),
        signedIn = o.optString("signed_in"),
        signedInAt = o.optLong("signed_in_at"),
        limit = o.optString("limit"),
        missing = o.optBoolean("missing"),
        ignored = o.optBoolean("ignored"),
        byUser = o.optBoolean("by_user"),
    )

    /**
     * Both lists hold labels rather than ids; gone uses the id when the row had no label.
     */
    data class ScanDiff(val added: List<String>, val gone: List<String>)

    /**
     * One phone app as the agent sees it. Learned fields come in two flavours:
     *
     *   - Facts measured off the device (lastUsedAt, uses, version).
     *   - Facts a model inferred (does, canDo, signedIn, limit, category) — earlier
     *     you wrote them down so this you does not walk into the same wall again.
     *
     * The split matters because they age differently. Last Tuesday you used
     * Thunderbird is true for as long as you have a phone. "Was signed into
     * it" was true when someone looked, and may not be now — which is why the
     * second flavour carries the age of the judgement with it.
     */
    data class Item(
        val id: String,
        val label: String,
        val version: String = "",
        val lastUsedAt: Long = 0L,
        val uses: Int = 0,
        val category: String = "",
        val does: String = "",
        val canDo: String = "",
        val signedIn: String = "",
        val signedInAt: Long = 0L,
        val limit: String = "",
        val missing: Boolean = false,
        val ignored: Boolean = false,
        val byUser: Boolean = false,
    )

    private companion object {
        // The name of the notebook section that holds items, shown and scanned_at.
        const val SECTION = "gear"
    }
}
