/*
 * Keeps a catalogue of wiki articles as a JSON array under the "articles" key of one notebook
 * section, while each article body lives in a WikiStore chosen by the article's where key. Reads
 * parse that array into Meta values through all(); every change goes through put(), which reloads
 * the section, replaces or appends one entry by id and saves the whole section back. write and
 * know validate their input, let the backend store the body or point at an existing one, and then
 * file the card. read fetches a body, refreshes the card's summary, and marks the card lost when
 * the backend is unreachable.
 */
package net.valremex.andee.wiki

import net.valremex.andee.config.NotebookBook
import net.valremex.andee.text.Md
import org.json.JSONArray
import org.json.JSONObject

/**
 * The notebook wiki — metadata here, bodies in the backends.
 *
 * The summary, source and update time of each article are kept in the
 * notebook, so search, the index and confidentiality filtering do not need
 * to reach the backend.
 */
class WikiBook(
    private val book: NotebookBook,
    private val stores: Map<String, WikiStore>,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Guards the load, modify and save sequences in all(), read, write, know, update(), setStatus,
    // setLevel, link, deleteByUser and indexForPrompt. JVM monitors are reentrant, so those methods
    // can call meta() and all() while already holding the lock.
    private val lock = Any()

    companion object {
        const val SECTION = "wiki"
        // Compared against all(), which skips archived cards, so archiving frees room for new
        // articles.
        const val MAX_ARTICLES = 200
        // Counted in characters of the body alone, before withHeader adds its header.
        const val MAX_BODY = 40_000
        const val MAX_SUMMARY = 240

        /** A short preview of the body, for the index. */
        fun summarize(body: String): String = Md.preview(body, MAX_SUMMARY)

        /**
         * Two titles that plainly name the same subject.
         *
         * After normalising, they match when they are equal, when one contains
         * the other, or when their shared characters make up at least eighty
         * per cent of the larger title's distinct characters.
         */
        fun sameSubject(a: String, b: String): Boolean {
            // Normalising lowercases the title and strips whitespace, ASCII and full-width
            // punctuation, digits and every letter v. "Plan v2" and "plan" therefore both become
            // "plan" and match.
            val x = norm(a); val y = norm(b)
            // A title made only of digits or punctuation normalises to empty and never matches
            // anything.
            if (x.isEmpty() || y.isEmpty()) return false
            if (x == y || x.contains(y) || y.contains(x)) return true

            // Comparison uses sets of characters, so order and repeats are ignored. "abcde"
            // against "abcdx" shares 4 of 5 distinct characters, 4/5 = 0.8, which counts as the
            // same subject.
            val sa = x.toSet()
            val sb = y.toSet()
            val shared = sa.intersect(sb).size
            return shared.toDouble() / maxOf(sa.size, sb.size) >= 0.8
        }

        private fun norm(s: String): String =
            s.lowercase().replace(Regex("[\\s\\p{Punct}，。、：；！？（）《》「」『』【】—·v\\d]+"), "")

        /**
         * A small header so every backend file carries its own provenance.
         */
        fun withHeader(
            title: String, kind: String, level: Level,
            source: String, version: Int, body: String,
        ): String {
            // The header is front matter between two --- lines; only the source is passed through
            // oneLine, with a 160 limit.
            val head = buildString {
                appendLine("---")
                appendLine("title: $title")
                appendLine("kind: $kind")
                appendLine("confidentiality: ${level.key}")
                appendLine("source: ${oneLine(source, 160)}")
                appendLine("version: $version")
                appendLine("---")
            }
            // A blank line separates the header from the trimmed body, and the file ends with one
            // newline.
            return head + "\n" + body.trim() + "\n"
        }
    }

    // Nothing is cached: every call reads the section again, so each save is seen by the next
    // read.
    private fun load(): JSONObject = book.section(SECTION)
    private fun save(o: JSONObject) = book.putSection(SECTION, o)

    // --- reads ---------------------------------------------------------------

    fun all(includeArchived: Boolean = false): List<Meta> = synchronized(lock) {
        // A missing array gives an empty list, and entries that are not objects are skipped.
        val a = load().optJSONArray("articles") ?: return emptyList()
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .map { it.toMeta() }
            .filter { includeArchived || it.status != Status.ARCHIVED }
    }

    // Archived cards are included, so an archived id still resolves here and in the methods built
    // on meta().
    fun meta(id: String): Meta? = all(includeArchived = true).firstOrNull { it.id == id }

    /**
     * Ranks articles by how many query words appear in their title, summary,
     * kind and links; an exact id wins outright.
     */
    fun search(query: String, kind: String? = null, limit: Int = 8): List<Meta> {
        val q = query.lowercase()
        // Tokens are split on whitespace, ASCII and full-width commas, the ideographic comma, and
        // semicolons.
        val tokens = q.split(Regex("[\\s,，、;；]+")).filter { it.isNotEmpty() }
        val pool = all().filter { kind == null || it.kind == kind }
        // An exact id is unambiguous.
        meta(query.trim())?.let { if (it.status != Status.ARCHIVED) return listOf(it) }
        // A query with no words lists the newest articles of the pool.
        if (tokens.isEmpty()) return pool.sortedByDescending { it.updated }.take(limit)

        // The score is the number of tokens that occur as substrings of the haystack. "tax form"
        // against a title "Tax forms" scores 2, and "tax" would also match "syntax". Cards scoring
        // 0 are dropped, and ties go to the most recently updated.
        return pool.map { a ->
            val hay = "${a.title} ${a.summary} ${a.kind} ${a.links.joinToString(" ")}".lowercase()
            a to tokens.count { hay.contains(it) }
        }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<Meta, Int>> { it.second }.thenByDescending { it.first.updated })
            .map { it.first }
            .take(limit)
    }

    /**
     * Fetch the real body from its backend and refresh the summary.
     */
    fun read(id: String): Result<Article> = synchronized(lock) { runCatching {
        val a = meta(id) ?: throw IllegalArgumentException("No article with id $id; search first.")
        // A missing backend fails the read without changing the card.
        val store = stores[a.where]
            ?: throw IllegalStateException("There is no backend \"${a.where}\" on this device, so ${a.title} cannot be read here.")
        // Only WikiUnavailable marks the card LOST, with the message cut to 200 characters as the
        // reason. Any other exception fails the Result and leaves the card as it was.
        val body = try {
            store.read(a.ref)
        } catch (e: WikiUnavailable) {
            // An unreachable article is marked lost.
            update(a.copy(status = Status.LOST, reason = e.message.orEmpty().take(200)))
            throw IllegalStateException(
                "${a.title} could not be reached (${e.message}). " +
                    "I have marked it lost; my old summary may be out of date, so do not rely on it.",
            )
        }
        // A successful read brings a LOST card back to ACTIVE and clears its reason. It stamps
        // verified but leaves updated unchanged, so search and index order are not affected.
        val refreshed = a.copy(
            status = if (a.status == Status.LOST) Status.ACTIVE else a.status,
            summary = summarize(body),
            verified = clock(),
            reason = if (a.status == Status.LOST) "" else a.reason,
        )
        update(refreshed)
        Article(refreshed, body)
    } }

    // --- writes --------------------------------------------------------------

    fun write(
        id: String?, title: String, kind: String, body: String,
        source: String, changeNote: String, level: Level?,
        links: List<String>?, where: String? = null,
        madeBy: String = "", byUser: Boolean = false, status: Status? = null,
    ): Result<Meta> = synchronized(lock) { runCatching {
        require(kind in KINDS) { "kind is one of $KINDS" }
        require(title.isNotBlank()) { "title is required" }
        require(body.isNotBlank()) { "the body is empty" }
        require(body.length <= MAX_BODY) {
            "Too long: ${body.length} characters, the limit is $MAX_BODY. " +
                "Split it into articles that link to each other."
        }
        // Edits by the user may omit the source and the change note; every other writer must give
        // both.
        if (!byUser) {
            require(source.isNotBlank()) {
                "Say where this comes from — looked up (with the source), he said, or my inference. " +
                    "An article without one cannot be trusted later."
            }
            require(changeNote.isNotBlank()) { "Say what you changed and why (changeNote)." }
        }
        // The backend defaults to the one the given card lives in, else "local", and is resolved
        // before the card is checked.
        val backend = where ?: id?.let { meta(it)?.where } ?: "local"
        val store = stores[backend] ?: error("No backend \"$backend\".")

        // An id that is given but unknown is an error, not a request to create a new article.
        val existing = id?.let { meta(it) ?: throw IllegalArgumentException("No article with id $it.") }
        // For a new article, only the top three search hits of the same kind are checked with
        // sameSubject. Because search takes an exact-id shortcut, a title equal to an existing id
        // is also compared against that card.
        if (existing == null) {
            // Refuse a second article on a subject that already has one.
            search(title, kind, limit = 3).firstOrNull { sameSubject(it.title, title) }?.let {
                error(
                    "There is already an article on this: \"${it.title}\" (id ${it.id}, " +
                        "${it.status.key}, v${it.version}). Revise it — pass id=${it.id} — " +
                        "rather than starting a second one. If it really is a different subject, " +
                        "change the title so it says how.",
                )
            }
            if (all().size >= MAX_ARTICLES) error(
                "The wiki holds $MAX_ARTICLES articles already. " +
                    "Tidy first: merge duplicates, archive what is finished or out of date (wiki_archive).",
            )
        } else if (existing.byUser && !byUser) {
            // Articles the user edited are not overwritten without them.
            error(
                "The user edited \"${existing.title}\", so say what you would change and why, " +
                    "and let them decide.",
            )
        }

        val now = clock()
        // The level comes from the argument first, then from the existing card, then defaults to
        // INTERNAL.
        val cardLevel = level ?: existing?.level ?: Level.INTERNAL
        // The first write gives version 1; cards filed by know start at 0.
        val version = (existing?.version ?: 0) + 1
        // The backend receives the existing ref, or null for a new article, together with the body
        // under its header. It returns the ref that is stored on the card.
        val ref = store.write(
            existing?.ref,
            title,
            withHeader(title, kind, cardLevel, source, version, body),
            changeNote,
        )
        // A new id is "w", then the clock in base 36, then the number of cards including archived
        // ones. For example, now = 1000 and 5 cards give "wrs5". The status is kept on revision
        // unless it was LOST, which falls back to DRAFT. A blank source keeps the old one, null
        // links keep the old links, and byUser stays set once true.
        val article = Meta(
            id = existing?.id ?: "w${now.toString(36)}${all(includeArchived = true).size}",
            title = title.trim(),
            kind = kind,
            status = status ?: existing?.status?.takeIf { it != Status.LOST } ?: Status.DRAFT,
            level = cardLevel,
            where = backend,
            ref = ref,
            source = source.trim().ifEmpty { existing?.source.orEmpty() },
            summary = summarize(body),
            version = version,
            updated = now,
            links = links ?: existing?.links ?: emptyList(),
            verified = now,
            byUser = byUser || existing?.byUser == true,
            reason = "",
            madeBy = madeBy,
        )
        put(article)
        article
    } }

    /**
     * File a card for a document that already lives in a backend.
     *
     * The body is not copied; filing the same where/ref twice returns the
     * existing card.
     */
    fun know(
        title: String, kind: String, where: String, ref: String,
        source: String, level: Level = Level.INTERNAL, summary: String = "",
        links: List<String> = emptyList(),
    ): Result<Meta> = synchronized(lock) { runCatching {
        require(kind in KINDS) { "kind is one of $KINDS" }
        require(ref.isNotBlank()) { "ref is required" }
        // The where and ref pair is matched across archived cards too, and a match is returned
        // unchanged.
        all(true).firstOrNull { it.where == where && it.ref == ref }?.let { return@runCatching it }
        if (all().size >= MAX_ARTICLES) error("The wiki holds $MAX_ARTICLES articles already; tidy first.")

        val now = clock()
        // Version 0 and verified 0 mark a card that has only been filed. Its summary is cut with
        // take rather than previewed.
        val article = Meta(
            id = "w${now.toString(36)}${all(includeArchived = true).size}",
            title = title.trim(),
            kind = kind,
            status = Status.ACTIVE,
            level = level,
            where = where,
            ref = ref,
            source = source.trim().ifEmpty { "a document shared with me" },
            summary = summary.take(MAX_SUMMARY),
            version = 0,
            updated = now,
            links = links,
            verified = 0, // set once it has been read, not merely filed
            byUser = false,
            reason = "",
            madeBy = "",
        )
        put(article)
        article
    } }

    // Returns null on success, or a message explaining the refusal.
    fun setStatus(id: String, status: Status, reason: String, byUser: Boolean = false): String? = synchronized(lock) {
        val a = meta(id) ?: return "No article with id $id."
        // Saying why is not optional: the next reader needs to know what changed.
        if (status == Status.STALE && reason.isBlank()) return "Say why it is out of date — the next reader needs to know what changed."
        // Archiving an article the user edited is the user's decision.
        if (a.byUser && !byUser && status == Status.ARCHIVED) {
            return "The user edited this article, so archiving it is theirs to decide."
        }
        // Archiving in the backend is best effort: a missing backend or a failure is ignored, and
        // the card is archived anyway.
        if (status == Status.ARCHIVED) {
            // Retire the backend copy as well.
            stores[a.where]?.let { runCatching { it.archive(a.ref) } }
        }
        // The reason is trimmed and cut to 200 characters. A blank reason is allowed for any
        // status except STALE.
        update(a.copy(status = status, updated = clock(), reason = reason.trim().take(200)))
        null
    }

    // byUser is OR-ed in, so a level change by anyone else never clears it.
    fun setLevel(id: String, level: Level, byUser: Boolean = false): String? = synchronized(lock) {
        val a = meta(id) ?: return "No article with id $id."
        // A level set by the user marks the article as theirs.
        update(a.copy(level = level, updated = clock(), byUser = a.byUser || byUser))
        null
    }

    fun link(id: String, to: String): String? = synchronized(lock) {
        val a = meta(id) ?: return "No article with id $id."
        // A malformed link throws IllegalArgumentException instead of returning a message.
        // distinct below keeps a repeated link from being stored twice.
        require(to.matches(Regex("^(care|person|wiki):.+"))) { "a link is care:<id>, person:<id> or wiki:<id>" }
        update(a.copy(links = (a.links + to).distinct()))
        null
    }

    /**
     * The user deletes an article: the backend copy is archived and the card
     * is removed.
     */
    fun deleteByUser(id: String) {
        // Unlike setStatus, this removes the card regardless of byUser. A failure to archive in
        // the backend is ignored.
        synchronized(lock) {
            val a = meta(id) ?: return
            stores[a.where]?.let { runCatching { it.archive(a.ref) } }
            val b = load()
            val arr = b.optJSONArray("articles") ?: return
            val kept = JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // The card is dropped from the array, so its id no longer resolves anywhere,
                // including in all(true).
                if (o.optString("id") != id) kept.put(o)
            }
            b.put("articles", kept)
            save(b)
        }
    }

    /**
     * Share an article through its backend.
     *
     * Returns the backend's note, with a warning when the article is
     * confidential.
     */
    fun share(id: String, to: String, permission: String): Result<String> = runCatching {
        val a = meta(id) ?: throw IllegalArgumentException("No article with id $id.")
        val store = stores[a.where] ?: error("No backend \"${a.where}\".")
        val r = store.share(a.ref, to, permission)
        // A refusal from the backend becomes a failed Result that carries the backend's note.
        check(r.ok) { r.note }
        // The warning is added for SECRET and every level ranked above it.
        val warn = if (a.level.rank >= Level.SECRET.rank) {
            " Note: this article is marked ${a.level.key}."
        } else ""
        r.note + warn
    }

    // --- reading for the prompt ----------------------------------------------

    /**
     * A one-line index of the live articles for the prompt; empty when there
     * are none.
     */
    fun indexForPrompt(max: Int = 3): String = synchronized(lock) {
        // Only ACTIVE and DRAFT cards count; the total covers all of them, while at most max cards
        // are listed.
        val live = all().filter { it.status == Status.ACTIVE || it.status == Status.DRAFT }
        if (live.isEmpty()) return ""
        val top = live.sortedByDescending { it.updated }.take(max)
        return "Your wiki: ${live.size} article(s). Newest: " +
            top.joinToString("; ") { "「${it.title}」(${it.kind}, ${it.status.key}, v${it.version}, ${it.level.key}) #${it.id}" } +
            ". wiki_search before you write anything."
    }

    // --- internals -----------------------------------------------------------

    private fun update(a: Meta) = synchronized(lock) { put(a) }

    // Callers must hold the lock or accept a race, because this reloads and rewrites the whole
    // array. A replaced card keeps its position, a new one goes at the end, and entries that are
    // not objects are dropped.
    private fun put(a: Meta) {
        val b = load()
        val arr = b.optJSONArray("articles") ?: JSONArray()
        val out = JSONArray()
        var replaced = false
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("id") == a.id) { out.put(a.toJson()); replaced = true } else out.put(o)
        }
        if (!replaced) out.put(a.toJson())
        b.put("articles", out)
        save(b)
    }

    // The keys, including by_user and made_by, must match the ones toMeta reads.
    private fun Meta.toJson() = JSONObject()
        .put("id", id).put("title", title).put("kind", kind)
        .put("status", status.key).put("level", level.key).put("where", where)
        .put("ref", ref).put("source", source).put("summary", summary)
        .put("version", version).put("updated", updated)
        .put("links", JSONArray(links)).put("verified", verified)
        .put("by_user", byUser).put("reason", reason).put("made_by", madeBy)

    // Missing fields fall back to "note" for kind, "local" for where, 0 for numbers, false for
    // booleans, and empty strings elsewhere.
    private fun JSONObject.toMeta(): Meta = Meta(
        id = optString("id"),
        title = optString("title"),
        kind = optString("kind", "note"),
        status = Status.of(optString("status")),
        level = Level.of(optString("level")),
        where = optString("where", "local"),
        ref = optString("ref"),
        source = optString("source"),
        summary = optString("summary"),
        version = optInt("version"),
        updated = optLong("updated"),
        links = (optJSONArray("links") ?: JSONArray()).let { arr -> (0 until arr.length()).map { arr.optString(it) } },
        verified = optLong("verified"),
        byUser = optBoolean("by_user"),
        reason = optString("reason"),
        madeBy = optString("made_by"),
    )

    // --- the catalogue -------------------------------------------------------

    /**
     * The whole wiki as one readable markdown page, grouped by kind, with lost
     * articles listed at the end.
     */
    fun contents(): String = buildString {
        appendLine("# 目录\n")
        val live = all()
        // Groups follow the order of KINDS, so a card whose kind is not in KINDS is left out of
        // the grouped list.
        for (k in KINDS) {
            val group = live.filter { it.kind == k }.sortedByDescending { it.updated }
            if (group.isEmpty()) continue
            appendLine("## $k")
            for (a in group) {
                appendLine(
                    "- [${a.title}](${a.ref}) — ${a.status.key} · ${a.level.key} · v${a.version} · ${iso(a.updated)}" +
                        if (a.summary.isBlank()) "" else "  \n  ${oneLine(a.summary, 120)}",
                )
            }
            appendLine()
        }
        // The final section also includes archived cards. A LOST card appears both in its kind
        // group and here, because all() keeps LOST cards.
        val lost = all(true).filter { it.status == Status.LOST }
        if (lost.isNotEmpty()) {
            appendLine("## 失联")
            for (a in lost) appendLine("- ${a.title} (${a.where}) — ${a.reason}")
        }
    }

}
