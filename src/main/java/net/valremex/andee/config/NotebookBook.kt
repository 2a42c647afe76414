/*
 * The notebook as one JSON document kept in a NotebookStore: named sections that the stores
 * (people, tasks, selfhood, plans, guard, gear, drive, wiki, ...) read and write whole, a meta
 * object of one-time flags, and three lists of its own: memories, todos and scenes. Every change
 * reads the document, edits it and writes it back under one lock. The prompt views (index,
 * recall, review record, scenes) order their entries with the comparators below.
 */
package net.valremex.andee.config

import org.json.JSONArray
import org.json.JSONObject

class NotebookBook(
    private val store: NotebookStore,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val lock = Any()

    /** The task book, the people register and the self record, all kept in this notebook. */
    val tasks: Tasks by lazy { Tasks(this, clock) }
    val people: People by lazy { People(this, clock) }
    val selfhood: Selfhood by lazy { Selfhood(this, clock) }
    val plans: Plans by lazy { Plans(this, clock) }

    // ── the document ─────────────────────────────────────────────────────────

    /** An unreadable document counts as empty rather than failing every reader. */
    private fun root(): JSONObject =
        store.read()?.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    private fun write(root: JSONObject) {
        check(store.write(root.toString())) { "the notebook could not be written" }
    }

    private fun <R> edit(f: (JSONObject) -> R): R = synchronized(lock) {
        val r = root()
        f(r).also { write(r) }
    }

    /** A copy of one section; an empty object when it was never written. */
    fun section(name: String): JSONObject = synchronized(lock) {
        JSONObject(root().optJSONObject(name)?.toString() ?: "{}")
    }

    fun putSection(name: String, o: JSONObject) = edit { it.put(name, JSONObject(o.toString())) }.let { }

    fun removeSection(name: String) = edit { it.remove(name) }.let { }

    fun metaFlag(name: String): Boolean = section(META).optBoolean(name)

    fun setMetaFlag(name: String, on: Boolean = true) = edit { r ->
        r.put(META, (r.optJSONObject(META) ?: JSONObject()).put(name, on))
    }.let { }

    /** Marks the user as active now. */
    fun touchActivity() = edit { r ->
        r.put(META, (r.optJSONObject(META) ?: JSONObject()).put(ACTIVITY, clock()))
    }.let { }

    /** When the user was last active; 0 when never. */
    fun lastActivity(): Long = section(META).optLong(ACTIVITY)

    /** The people index for a prompt: only the source person when there is one. */
    fun peopleIndex(sourcePerson: String?): String =
        if (!sourcePerson.isNullOrBlank()) people.indexForPrompt(listOf(sourcePerson))
        else people.indexForPrompt(people.pulling().map { it.first.id } +
            people.all().filter { it.status == "active" }.sortedByDescending { it.lastContact }.map { it.id })

    // ── todos ────────────────────────────────────────────────────────────────

    fun todos(status: String? = null): List<Todo> = synchronized(lock) {
        val a = root().optJSONArray(TODOS) ?: JSONArray()
        (0 until a.length()).mapNotNull { a.optJSONObject(it)?.toTodo() }.filter {
            when (status) {
                null, "" -> true
                // Pending: not finished yet, whether running or paused.
                "pending" -> it.status == "active" || it.status == "paused"
                else -> it.status == status
            }
        }
    }

    fun todoById(id: String): Todo? = todos().firstOrNull { it.id == id }

    /** Adds a todo, replacing one with the same id. */
    fun addTodo(t: Todo) = edit { r ->
        val a = r.optJSONArray(TODOS) ?: JSONArray()
        val kept = JSONArray()
        for (i in 0 until a.length()) a.optJSONObject(i)?.takeIf { it.optString("id") != t.id }?.let { kept.put(it) }
        r.put(TODOS, kept.put(t.toJson()))
    }.let { }

    /**
     * Sets a todo's status, and its next run time when given; false when there is no such todo.
     * Finished todos beyond [MAX_CLOSED_TODOS] are let go, oldest first.
     */
    fun patchTodo(id: String, status: String, nextRunAt: Long? = null): Boolean = edit { r ->
        val a = r.optJSONArray(TODOS) ?: JSONArray()
        var found = false
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            if (o.optString("id") != id) continue
            o.put("status", status)
            nextRunAt?.let { o.put("nextRunAt", it) }
            found = true
        }
        r.put(TODOS, prune(a))
        found
    }

    private fun prune(a: JSONArray): JSONArray {
        val all = (0 until a.length()).mapNotNull { a.optJSONObject(it) }
        val closed = all.filter { it.optString("status") == "done" || it.optString("status") == "dropped" }
        if (closed.size <= MAX_CLOSED_TODOS) return a
        val drop = closed.map { Pair(it.optLong("createdAt"), it) }
            .sortedWith(PRUNE_ORDER).drop(MAX_CLOSED_TODOS).map { it.second }.toSet()
        return JSONArray(all.filter { it !in drop })
    }

    // ── memories ─────────────────────────────────────────────────────────────

    fun memories(): List<Memory> = synchronized(lock) {
        val a = root().optJSONArray(MEMORIES) ?: JSONArray()
        (0 until a.length()).mapNotNull { a.optJSONObject(it)?.toMemory() }
    }

    /** Keeps a memory under its name, replacing the one of the same name. */
    fun remember(m: Memory) = edit { r ->
        val a = r.optJSONArray(MEMORIES) ?: JSONArray()
        val kept = JSONArray()
        for (i in 0 until a.length()) a.optJSONObject(i)?.takeIf { it.optString("name") != m.name }?.let { kept.put(it) }
        r.put(MEMORIES, kept.put(m.toJson()))
    }.let { }

    /** Memories whose name, description or content mention the query, most important first. */
    fun recall(query: String, limit: Int = 5): List<Memory> {
        val q = query.trim().lowercase()
        return memories().filter { !it.expired(clock()) }
            .filter { q.isEmpty() || "${it.name}\n${it.description}\n${it.content}".lowercase().contains(q) }
            .sortedWith(RECALL_ORDER).take(limit)
    }

    /** The notebook index: memories one line each, then the todos still pending. */
    fun indexForPrompt(): String {
        val ms = memories().filter { !it.expired(clock()) }.sortedWith(INDEX_ORDER).take(MAX_INDEX)
        val ts = todos("pending")
        return buildString {
            for (m in ms) appendLine("- ${m.name} [${m.type}]: ${m.description}")
            if (ts.isNotEmpty()) {
                appendLine("todos:")
                for (t in ts) appendLine("- ${t.id} (${t.status}) ${t.what}")
            }
        }.trimEnd()
    }

    /** Every memory grouped by type, for a review of what the notebook holds. */
    fun recordForReview(): String =
        memories().sortedWith(REVIEW_ORDER).joinToString("\n") { "[${it.type}] ${it.name}: ${it.content}" }

    // ── scenes ───────────────────────────────────────────────────────────────

    fun scenes(): List<Scene> = synchronized(lock) {
        val a = root().optJSONArray(SCENES) ?: JSONArray()
        (0 until a.length()).mapNotNull { a.optJSONObject(it)?.toScene() }
    }

    fun scene(name: String): Scene? = scenes().firstOrNull { it.name == name }

    /** Scenes one line each, the most recently used first. */
    fun scenesForPrompt(): String =
        scenes().sortedWith(SCENES_ORDER).joinToString("\n") { "- ${it.name}: ${it.title} — ${it.summary}" }

    // ── JSON ─────────────────────────────────────────────────────────────────

    private fun strings(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }

    private fun Todo.toJson() = JSONObject().put("id", id).put("what", what).put("mode", mode).put("at", at)
        .put("cronExpr", cronExpr).put("nextRunAt", nextRunAt).put("lastRunAt", lastRunAt)
        .put("lastStatus", lastStatus).put("lastError", lastError).put("status", status)
        .put("createdAt", createdAt).put("untrusted", untrusted).put("nudge", nudge)

    private fun JSONObject.toTodo() = Todo(optString("id"), optString("what"), optString("mode"), optLong("at"),
        optString("cronExpr"), optLong("nextRunAt"), optLong("lastRunAt"), optString("lastStatus"),
        optString("lastError"), optString("status"), optLong("createdAt"), optBoolean("untrusted"),
        optString("nudge"))

    private fun Memory.toJson() = JSONObject().put("name", name).put("description", description)
        .put("content", content).put("type", type).put("importance", importance).put("source", source)
        .put("doNotDo", JSONArray(doNotDo)).put("failureSignature", failureSignature)
        .put("validUntil", validUntil).put("layer", layer).put("createdAt", createdAt)
        .put("updatedAt", updatedAt).put("hits", hits).put("lastUsedAt", lastUsedAt)
        .put("history", JSONArray(history))

    private fun JSONObject.toMemory() = Memory(optString("name"), optString("description"), optString("content"),
        optString("type"), optDouble("importance", 0.0), optString("source"), strings(optJSONArray("doNotDo")),
        optString("failureSignature"), optString("validUntil"), optString("layer"), optLong("createdAt"),
        optLong("updatedAt"), optInt("hits"), optLong("lastUsedAt"), strings(optJSONArray("history")))

    private fun JSONObject.toScene() = Scene(optString("name"), optString("title"), optString("summary"),
        optString("prompt"), strings(optJSONArray("triggerApps")), optLong("createdAt"), optLong("updatedAt"),
        optLong("lastUsedAt"), optInt("uses"))

    companion object {
        const val META = "meta"
        const val TODOS = "todos"
        const val MEMORIES = "memories"
        const val SCENES = "scenes"
        private const val ACTIVITY = "activity"
        private const val MAX_INDEX = 30
        private const val MAX_CLOSED_TODOS = 100

        /** A fresh todo id: "t" plus the clock in base 36. */
        fun newTodoId(): String = "t" + System.currentTimeMillis().toString(36)

        private val INDEX_ORDER: Comparator<Memory> =
            compareByDescending<Memory> { it.importance }.thenByDescending { it.lastUsedAt }.thenByDescending { it.updatedAt }
        private val RECALL_ORDER: Comparator<Memory> =
            compareByDescending<Memory> { it.importance }.thenByDescending { it.updatedAt }
        private val REVIEW_ORDER: Comparator<Memory> = compareBy { it.type }
        private val SCENES_ORDER: Comparator<Scene> = compareByDescending { it.lastUsedAt }
        private val PRUNE_ORDER: Comparator<Pair<Long, JSONObject>> = compareByDescending { it.first }
    }
}
