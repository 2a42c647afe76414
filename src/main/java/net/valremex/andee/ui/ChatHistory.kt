/*
 * The chat as one process-wide list of entries (what the user said, what Andee answered, and the
 * timeline events put in between) plus the topics older stretches were folded into. Everything
 * lives in one JSON document, filesDir/chat/history.json, read once on init and written whole
 * after every change under one lock, so the chat survives a restart. Each change fires the
 * registered listener with the added entry, or null when entries were rewritten by a fold.
 */
package net.valremex.andee.ui

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** The chat with Andee, kept across restarts. */
object ChatHistory {
    private const val TAG = "ChatHistory"

    enum class Role { USER, ASSISTANT, EVENT }

    /**
     * One line of the chat. [topicId] is set once the line was folded into a topic; [id] rises
     * with every line. Events also keep their [kind], raw [detail] and the [ref] of what they name.
     */
    data class Entry(
        val role: Role,
        val text: String,
        val ts: Long,
        val topicId: Long?,
        val id: Long,
        val kind: String = "",
        val detail: String = "",
        val ref: String = "",
    )

    /** A folded stretch of chat: its one-line title, summary and the full text it replaced. */
    data class Topic(val id: Long, val title: String, val summary: String, val text: String, val ts: Long, val page: String?)

    private val lock = Any()
    @Volatile private var app: Context? = null
    private var file: File? = null
    private val entries = ArrayList<Entry>()
    private val topics = ArrayList<Topic>()
    private var nextId = 1L

    /** Called with the new entry, or null after a fold. */
    @Volatile private var listener: ((Entry?) -> Unit)? = null

    fun setListener(l: ((Entry?) -> Unit)?) { listener = l }

    /** Opens the stored chat; later calls with the same app are no-ops. */
    fun init(ctx: Context) {
        val a = ctx.applicationContext ?: ctx
        synchronized(lock) {
            if (app === a) return
            app = a
            file = File(a.filesDir, "chat/history.json")
            load()
        }
    }

    fun appContextOrNull(): Context? = app

    fun snapshot(): List<Entry> = synchronized(lock) { entries.toList() }

    fun addUser(text: String): Entry = add(Role.USER, text)

    fun addAssistant(text: String): Entry = add(Role.ASSISTANT, text)

    /** A timeline event: [kind] names what happened, [text] is the shown line. */
    fun addEvent(kind: String, text: String, detail: String = "", ref: String = ""): Entry =
        add(Role.EVENT, text, kind, detail, ref)

    private fun add(role: Role, text: String, kind: String = "", detail: String = "", ref: String = ""): Entry {
        val e = synchronized(lock) {
            Entry(role, text, System.currentTimeMillis(), null, nextId++, kind, detail, ref).also {
                entries.add(it); save()
            }
        }
        listener?.invoke(e)
        return e
    }

    /** The event entries that fall between the first and last of [said] and belong to no topic. */
    fun eventsWithin(said: List<Entry>): List<Entry> {
        if (said.isEmpty()) return emptyList()
        val lo = said.minOf { it.id }; val hi = said.maxOf { it.id }
        return synchronized(lock) {
            entries.filter { it.role == Role.EVENT && it.topicId == null && it.id in lo..hi }
        }
    }

    /**
     * Folds [folded] into a new topic: they keep their place but carry its id. Null when nothing
     * is given, the title is blank, or a line is unknown or already in a topic. The text is cut
     * to [ScrollbackLimits.TOPIC_TEXT_MAX], a page's source to [ScrollbackLimits.ARTIFACT_SOURCE_MAX].
     */
    fun foldTopic(title: String, summary: String, folded: List<Entry>, text: String, page: String?): Topic? {
        if (folded.isEmpty() || title.isBlank()) return null
        val t = synchronized(lock) {
            val ids = folded.map { it.id }.toSet()
            val hit = entries.filter { it.id in ids }
            if (hit.size != ids.size || hit.any { it.topicId != null }) return null
            val topic = Topic(nextId++, title.trim(), summary.trim(), text.take(ScrollbackLimits.TOPIC_TEXT_MAX),
                System.currentTimeMillis(), page?.take(ScrollbackLimits.ARTIFACT_SOURCE_MAX))
            for (k in entries.indices) if (entries[k].id in ids) entries[k] = entries[k].copy(topicId = topic.id)
            topics.add(topic)
            save()
            topic
        }
        listener?.invoke(null)
        return t
    }

    /** The topics that left a page, one line each: id, title, summary. Empty when none. */
    fun indexForPrompt(): String = synchronized(lock) {
        topics.filter { it.page != null }.joinToString("\n") { "- #${it.id} ${it.title}: ${it.summary}" }
    }

    /** Every folded topic, one line each: id, title, summary. Empty when none. */
    fun topicsForPrompt(): String = synchronized(lock) {
        topics.joinToString("\n") { "- #${it.id} ${it.title}: ${it.summary}" }
    }

    // ── storage ─────────────────────────────────────────────

    private fun load() {
        entries.clear(); topics.clear(); nextId = 1L
        val f = file ?: return
        if (!f.exists()) return
        // An unreadable file starts an empty chat; it is overwritten on the next change.
        val root = runCatching { JSONObject(f.readText()) }.onFailure { Log.w(TAG, "could not read the chat", it) }
            .getOrNull() ?: return
        val es = root.optJSONArray("entries") ?: JSONArray()
        for (k in 0 until es.length()) {
            val o = es.optJSONObject(k) ?: continue
            val role = runCatching { Role.valueOf(o.optString("role")) }.getOrNull() ?: continue
            entries.add(Entry(role, o.optString("text"), o.optLong("ts"),
                if (o.has("topic")) o.optLong("topic") else null, o.optLong("id"),
                o.optString("kind"), o.optString("detail"), o.optString("ref")))
        }
        val ts = root.optJSONArray("topics") ?: JSONArray()
        for (k in 0 until ts.length()) {
            val o = ts.optJSONObject(k) ?: continue
            topics.add(Topic(o.optLong("id"), o.optString("title"), o.optString("summary"), o.optString("text"),
                o.optLong("ts"), if (o.has("page")) o.optString("page") else null))
        }
        nextId = maxOf(root.optLong("next", 1L), (entries.maxOfOrNull { it.id } ?: 0L) + 1,
            (topics.maxOfOrNull { it.id } ?: 0L) + 1)
    }

    private fun save() {
        val f = file ?: return
        val root = JSONObject()
        root.put("next", nextId)
        root.put("entries", JSONArray().also { a ->
            for (e in entries) a.put(JSONObject().apply {
                put("role", e.role.name); put("text", e.text); put("ts", e.ts); put("id", e.id)
                e.topicId?.let { put("topic", it) }
                if (e.kind.isNotEmpty()) put("kind", e.kind)
                if (e.detail.isNotEmpty()) put("detail", e.detail)
                if (e.ref.isNotEmpty()) put("ref", e.ref)
            })
        })
        root.put("topics", JSONArray().also { a ->
            for (t in topics) a.put(JSONObject().apply {
                put("id", t.id); put("title", t.title); put("summary", t.summary); put("text", t.text); put("ts", t.ts)
                t.page?.let { put("page", it) }
            })
        })
        // Written beside and renamed over, so a crash mid-write leaves the previous chat.
        runCatching {
            f.parentFile?.mkdirs()
            val tmp = File(f.path + ".tmp")
            tmp.writeText(root.toString())
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        }.onFailure { Log.w(TAG, "could not save the chat", it) }
    }
}
