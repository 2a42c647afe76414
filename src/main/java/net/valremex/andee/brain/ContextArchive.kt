/*
 * Files transcript text as numbered `ctx_<id>.txt` files in one directory, indexed by a JSON array
 * in `index.json`, and keeps a separate session summary file. `write` adds an entry and drops the
 * oldest ones past the cap. `append` grows an entry and moves it to the end, so index order means
 * most recently touched. `list` and `read` only read that index and the files. Every public
 * instance method holds the same lock around its index read-modify-write, and every file write
 * goes through the temp-file-and-rename helper. `render` is static and builds, from chat messages,
 * the kind of text that `write` stores.
 */
package net.valremex.andee.brain

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Name of the folder that holds the context archive. */
const val CONTEXT_ARCHIVE_DIR = "context"

/**
 * On-disk archive of conversation transcripts that have left the context, with an index of
 * them, plus the saved session summary.
 */
class ContextArchive(private val dir: File) {

    /**
     * `loadSession` never returns a Session with a blank summary; it returns null instead.
     */
    data class Session(val summary: String, val since: Long)

    /**
     * One monitor for all public instance methods, so two writers never read the same index and
     * lose each other's entry.
     */
    private val lock = Any()
    /**
     * These getters build a new File on each access and are never cached.
     */
    private val index get() = File(dir, "index.json")
    private val session get() = File(dir, "session.json")

    /**
     * Files one transcript and returns its id; null when the text is blank or writing fails.
     */
    fun write(text: String, kind: String, from: Long, to: Long, messages: Int): Long? =
        synchronized(lock) { runCatching {
            // This returns from `write` itself, since `synchronized` and `runCatching` are inline.
            if (text.isBlank()) return null
            dir.mkdirs()
            val all = readIndex()
            // The new id is the highest id in the index plus one. For example, ids 3 and 7 give 8,
            // and an empty index gives 1.
            val id = (all.maxOfOrNull { it.optLong("id") } ?: 0L) + 1
            // The text file is written before the index, so a failure here leaves the index
            // unchanged.
            atomic(File(dir, "ctx_$id.txt"), text.take(MAX_TEXT))
            all += JSONObject()
                .put("id", id).put("kind", kind)
                .put("from", from).put("to", to).put("messages", messages)
                .put("chars", text.length.coerceAtMost(MAX_TEXT))
                .put("first", firstLine(text))
                .put("at", System.currentTimeMillis())
            // The oldest entries sit at the front, because new and appended entries always go to
            // the end. With 101 entries, the first one is dropped and its file deleted.
            while (all.size > MAX_ARCHIVES) {
                val gone = all.removeAt(0)
                File(dir, "ctx_${gone.optLong("id")}.txt").delete()
            }
            atomic(index, JSONArray(all).toString())
            id
        }.getOrNull() }

    /**
     * Extends an archived transcript with a continuation chunk. Blank text counts as done;
     * false when the entry is missing, the result would reach [MAX_TEXT], or writing fails.
     */
    fun append(id: Long, text: String, to: Long, messages: Int): Boolean =
        synchronized(lock) { runCatching {
            // Blank text leaves both the file and the index untouched.
            if (text.isBlank()) return true
            val all = readIndex()
            val meta = all.firstOrNull { it.optLong("id") == id } ?: return false
            val f = File(dir, "ctx_$id.txt")
            // A missing file throws here, which ends in `false` through `getOrDefault`.
            val now = f.readText()
            // For example, 190,000 stored chars plus 10,000 new ones is 200,000, so the append is
            // refused and nothing changes.
            if (now.length + text.length >= MAX_TEXT) return false       // same bound as `write`
            atomic(f, now + "\n" + text)
            // A `to` of zero or less keeps the span end already recorded.
            meta.put("to", if (to > 0) to else meta.optLong("to"))
                .put("messages", meta.optInt("messages") + messages)
                .put("chars", now.length + 1 + text.length)
                .put("at", System.currentTimeMillis())
            // Being last also shields the entry from the oldest-first trim in `write` and lists it
            // first in `list`.
            all.remove(meta); all += meta                                // moved to the end of the index
            atomic(index, JSONArray(all).toString())
            true
        }.getOrDefault(false) }

    /** Index lines for the newest entries: time span, size, and first line. */
    fun list(locale: java.util.Locale): String = synchronized(lock) {
        val all = readIndex()
        if (all.isEmpty())
            return "Nothing has been archived yet: no part of the conversation has left the context."
        val f = java.text.SimpleDateFormat("MM-dd HH:mm", locale)
        // "Newest" means last in index order, so a recently appended old entry counts as new.
        all.takeLast(LIST_MAX).reversed().joinToString("\n") { o ->
            val span = if (o.optLong("from") > 0)
                "${f.format(java.util.Date(o.optLong("from")))}–${f.format(java.util.Date(o.optLong("to")))}"
            else f.format(java.util.Date(o.optLong("at")))
            "#${o.optLong("id")} $span · ${o.optInt("messages")} msgs · " +
            "${o.optInt("chars")} chars · 「${o.optString("first")}」"
        }
    }

    /** One chunk: `{id, from, to, text, offset, next_offset (null on the last chunk), total_chars}`. */
    fun read(id: Long, offset: Int): JSONObject? = synchronized(lock) {
        val meta = readIndex().firstOrNull { it.optLong("id") == id } ?: return null
        val text = runCatching { File(dir, "ctx_$id.txt").readText() }.getOrNull() ?: return null
        // Offsets are clamped rather than rejected. With 45,000 chars, offset 20,000 returns chars
        // up to 40,000 with next_offset 40,000, and offset 40,000 returns the rest with
        // next_offset null.
        val start = offset.coerceIn(0, text.length)
        val end = (start + READ_CHARS).coerceAtMost(text.length)
        JSONObject()
            .put("id", id).put("from", meta.optLong("from")).put("to", meta.optLong("to"))
            .put("text", text.substring(start, end)).put("offset", start)
            .put("next_offset", if (end < text.length) end else JSONObject.NULL)
            .put("total_chars", text.length)
    }

    /**
     * Stores the compacted recent span; failures are ignored.
     */
    fun saveSession(s: Session) {
        synchronized(lock) {
            runCatching {
                // The directory must exist first, because the temp file is created beside the
                // target.
                dir.mkdirs()
                atomic(session, JSONObject().put("summary", s.summary).put("since", s.since).toString())
            }
        }
    }

    fun loadSession(): Session? = synchronized(lock) {
        // A missing or malformed file gives null the same way.
        val json = runCatching { JSONObject(session.readText()) }.getOrNull() ?: return null
        val summary = json.optString("summary")
        if (summary.isBlank()) null else Session(summary, json.optLong("since"))
    }

    // ─── Internals ───

    private fun readIndex(): MutableList<JSONObject> {
        // A missing or unparsable index reads as empty, and array elements that are not objects
        // are skipped.
        val arr = runCatching { JSONArray(index.readText()) }.getOrNull() ?: return mutableListOf()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.toMutableList()
    }

    /** tmp write + rename — a crash midway leaves the old file whole. */
    private fun atomic(f: File, text: String) {
        val tmp = File(f.parentFile, "${f.name}.tmp")
        tmp.writeText(text)
        // If the first rename fails, the target is deleted and the rename is tried once more.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    /**
     * Prefers the text after the first "我：" marker, which `render` puts on user lines, and falls
     * back to the first non-blank line. Both are cut to 40 chars.
     */
    private fun firstLine(text: String): String =
        text.lineSequence().firstOrNull { it.contains("我：") }
            ?.substringAfter("我：")?.trim()?.take(40)
            ?: text.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.take(40).orEmpty()

    companion object {
        /** Text longer than this is filed truncated. */
        const val MAX_TEXT = 200_000
        /** Size of one read chunk, in chars. */
        const val READ_CHARS = 20_000
        /** How much of a tool reply is kept in the archive; longer replies are truncated. */
        const val TOOL_CHARS = 3_000
        /** Past this many entries, the oldest ones are deleted. */
        const val MAX_ARCHIVES = 100
        /** Entries shown by [list], newest first. */
        const val LIST_MAX = 12

        /** Renders messages as plain transcript text; results of sensitive tools are left out. */
        fun render(
            messages: List<JSONObject>,
            original: (JSONObject) -> String?,
            sensitive: (String) -> Boolean,
        ): String {
            // tool results live in `tool` messages that don't name their own tool — the
            // assistant's tool_calls do, so the names are collected before anything renders.
            val names = HashMap<String, String>()
            // First pass: maps each tool call id to its function name, so the later `tool`
            // messages can be labelled.
            messages.forEach { m ->
                val calls = m.optJSONArray("tool_calls") ?: return@forEach
                for (k in 0 until calls.length()) {
                    val c = calls.optJSONObject(k) ?: continue
                    names[c.optString("id")] = c.optJSONObject("function")?.optString("name").orEmpty()
                }
            }
            return buildString {
                for (m in messages) {
                    // The `original` callback wins. Content that is not a string gives null.
                    val raw = original(m) ?: m.opt("content") as? String
                    when (m.optString("role")) {
                        "user" -> {
                            // only the spoken part is filed, behind the leading time stamp if any.
                            raw ?: continue
                            // The stamp runs through the first ']'. "[now 10:00] hi" gives "[now
                            // 10:00]". With no ']', indexOf is -1, so the stamp is empty.
                            val stamp = if (raw.startsWith("[now ")) raw.substring(0, raw.indexOf(']') + 1) else ""
                            val spoken = TopicSplitter.spokenText(raw)
                            // An empty spoken part drops the whole message, stamp included.
                            if (spoken.isEmpty()) continue
                            append(stamp).append(if (stamp.isEmpty()) "" else " ").append("我：").append(spoken).append("\n")
                        }
                        "assistant" -> {
                            // The assistant's text comes first, then one line per tool call.
                            if (!raw.isNullOrBlank()) append("他：").append(raw.trim()).append('\n')
                            val calls = m.optJSONArray("tool_calls") ?: continue
                            for (k in 0 until calls.length()) {
                                val f = calls.optJSONObject(k)?.optJSONObject("function") ?: continue
                                val args = f.optString("arguments")
                                // call arguments are cut to 300 chars.
                                append("（调用 ").append(f.optString("name")).append(' ').append(args.take(300)).append("）\n")
                            }
                        }
                        "tool" -> {
                            // the header names the tool and, when the body is cut, the kept and total length.
                            val tool = names[m.optString("tool_call_id")].orEmpty()
                            val body = raw.orEmpty()
                            // A sensitive tool gets only a placeholder line and its body is never
                            // written. Other bodies up to TOOL_CHARS are kept whole. A 5,000-char
                            // body gets a header giving 3,000 and 5,000, followed by its first
                            // 3,000 chars.
                            if (sensitive(tool)) append("（").append(tool).append(" 的结果不留存）\n")
                            else if (body.isNotBlank()) if (body.length <= TOOL_CHARS) append("（").append(tool).append(" 返回）").append(body).append('\n')
                            else append("（").append(tool).append(" 返回，前 ").append(TOOL_CHARS)
                                .append(" 字 / 共 ").append(body.length).append(" 字）")
                                .append(body.take(TOOL_CHARS)).append('\n')
                        }
                    }
                }
            }.trim()
        }
    }
}
