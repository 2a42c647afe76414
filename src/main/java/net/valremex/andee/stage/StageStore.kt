/*
 * Keeps one HTML stage fragment on disk as current.html plus meta.json and numbered vN.html
 * snapshots, with every file access and the write history guarded by one lock. set and update both
 * pass the new content through refuse (blank, byte-size and hourly-rate checks) before write
 * stores the files and prunes old snapshots. A null result means accepted; a string is a refusal
 * to show the model. handle maps the three stage.* bridge methods onto current, set and update,
 * and indexForPrompt condenses the current state into one summary line.
 */
package net.valremex.andee.stage

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 主屏。
 *
 * 存储只有一层：目录下 current.html 当前态 + meta.json（标题/版本/更新时间）
 * + v{N}.html 版本快照。文件就是数据。
 *
 * 写入闸门：大小上限 / 写频节流。
 */
class StageStore(
    private val dir: File,
    private val clock: () -> Long = System::currentTimeMillis,
    /** 人话原因 + 异常。 */
    private val log: (String, Throwable?) -> Unit = { _, _ -> },
) {
    // Also guards the writes deque, so the rate window and the files change together.
    private val lock = Any()

    // 目录按需建：落在读写入口上，而不是类构造上
    private fun d(): File { dir.mkdirs(); return dir }

    data class State(val fragment: String, val title: String, val version: Int, val updatedAt: Long)

    /** 当前主屏；没有时 null。 */
    fun current(): State? = synchronized(lock) {
        val file = File(d(), "current.html")
        if (!file.exists()) return null
        /**
         * A missing or unparseable meta.json becomes an empty object, so the title is "", the
         * version is 1 and the time is current.html's modification time.
         */
        val m = runCatching { JSONObject(File(d(), "meta.json").readText()) }.getOrNull() ?: JSONObject()
        State(file.readText(), m.optString("title"), m.optInt("version", 1), m.optLong("updated", file.lastModified()))
    }

    @Volatile
    var onChanged: (() -> Unit)? = null

    /**
     * 换主屏。title 是主屏标题，空时沿用上一版的；
     * 通过则存当前态 + 新版本，回 null；不过返回给 AI 看的拒绝理由。
     */
    fun set(fragment: String, title: String?): String? {
        val refusal = synchronized(lock) {
            refuse(fragment)?.let { return@synchronized it }
            // current() takes the same lock again; synchronized is reentrant, so this does not
            // deadlock.
            val prev = current()
            // A blank title such as "  " trims to empty and falls back to the previous title, or
            // to "" when nothing is up yet.
            val t = title?.trim()?.ifEmpty { null } ?: prev?.title.orEmpty()
            write(fragment, t, (prev?.version ?: 0) + 1)?.let { return@synchronized it }
            null
        }
        // Runs after the lock is released, and only when the change was accepted.
        if (refusal == null) onChanged?.invoke()
        return refusal
    }

    /** 按槽位更新：从最新版改。 */
    fun update(slot: String, inner: String): String? {
        val refusal = synchronized(lock) {
            val prev = current()
                ?: return@synchronized "The stage is empty; put something up with set_stage first."
            // A slot error is returned without calling refuse, so a failed slot edit does not use
            // up the hourly quota.
            when (val r = StageSlots.replace(prev.fragment, slot, inner)) {
                is StageSlots.Result.Error -> r.reason
                is StageSlots.Result.Ok -> {
                    refuse(r.fragment)?.let { return@synchronized it }
                    write(r.fragment, prev.title, prev.version + 1)?.let { return@synchronized it }
                    null
                }
            }
        }
        if (refusal == null) onChanged?.invoke()
        return refusal
    }

    /** 清空全部（含版本历史）。 */
    fun wipe() {
        synchronized(lock) { dir.deleteRecursively() }
        onChanged?.invoke()
    }

    /**
     * 给系统提示用的摘要行。只有 title + 槽名 + 年龄。
     */
    fun indexForPrompt(now: Long = clock()): String {
        val s = current()
            ?: return "Empty. It is your place and it is waiting for you: " +
                "the first time you have a free moment, put up a page about yourself with set_stage."
        // Integer minutes: 90 minutes gives "1 h ago", 2,880 minutes is past 48 h and gives "2
        // days ago".
        val ago = (now - s.updatedAt) / 60_000
        val age = when {
            ago < 1 -> "just now"
            ago < 60 -> "$ago min ago"
            ago < 60 * 48 -> "${ago / 60} h ago"
            else -> "${ago / 1440} days ago"
        }
        val slots = StageSlots.names(s.fragment)
        return "Up now: «${s.title.ifEmpty { "untitled" }}» (v${s.version}, changed $age)" +
            (if (slots.isEmpty()) "; no slots" else "; slots: ${slots.joinToString()}") +
            ". update_stage changes one slot; get_stage reads it back."
    }

    companion object {
        const val MAX_BYTES = 60_000
        const val MAX_WRITES_PER_HOUR = 30
        const val MAX_VERSIONS = 20
        val METHODS = setOf("stage.set", "stage.update", "stage.get")
    }

    // ── bridge 入口（stage.set/update/get）─────

    /**
     * 三个 stage.* 方法的执行体；未知方法或缺参数时抛 IllegalArgumentException。
     */
    fun handle(method: String, params: JSONObject?): JSONObject = when (method) {
        "stage.get" -> {
            val s = current()
            if (s == null) JSONObject().put("empty", true)
                .put("note", "Nothing is on your stage yet.")
            else JSONObject()
                .put("empty", false)
                .put("title", s.title)
                .put("version", s.version)
                .put("changed", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                    .format(Date(s.updatedAt)))
                .put("slots", JSONArray(StageSlots.names(s.fragment)))
                .put("html", s.fragment)
        }
        "stage.set" -> {
            val html = params?.optString("html")?.takeIf { it.isNotEmpty() }
                ?: throw IllegalArgumentException("stage.set requires html")
            // optString gives "" for a missing title, and set treats "" as keeping the previous
            // title.
            val title = params?.optString("title")
            set(html, title)?.let { refusal -> JSONObject().put("error", refusal) }
                ?: JSONObject()
                    .put("set", true)
                    .put("version", current()?.version ?: 0)
                    .put("slots", JSONArray(StageSlots.names(html)))
                    .put("note", "It is up on your stage now. Do not describe it again in your reply; " +
                            "say in a sentence that it is there if it is news to them.")
        }
        "stage.update" -> {
            val slot = params?.optString("slot")?.takeIf { it.isNotEmpty() }
                ?: throw IllegalArgumentException("stage.update requires slot")
            // An empty inner is allowed through; refuse only checks the whole resulting fragment
            // for blankness.
            val html = params?.optString("html") ?: ""
            update(slot, html)?.let { refusal -> JSONObject().put("error", refusal) }
                ?: JSONObject().put("updated", slot).put("version", current()?.version ?: 0)
        }
        else -> throw IllegalArgumentException("unknown method $method")
    }

    // ── 闸门：大小 / 写频 ────

    /** 通过返回 null 并记一次写入，否则返回人话原因（AI 读得懂的话）。 */
    private fun refuse(fragment: String): String? {
        if (fragment.isBlank()) return "The stage content is empty."
        val bytes = fragment.toByteArray(Charsets.UTF_8).size
        if (bytes > MAX_BYTES)
            // The limit is counted in UTF-8 bytes, and the KB figure is rounded down: 70,000 bytes
            // reports 68 KB.
            return "That is ${bytes / 1024} KB; the stage takes up to 60 KB. Trim it."
        val now = clock()
        // Timestamps are appended in clock order, so removing entries from the front drops
        // everything older than one hour.
        while (writes.isNotEmpty() && now - writes.first() > 3_600_000L) writes.removeFirst()
        if (writes.size >= MAX_WRITES_PER_HOUR)
            return "The stage has been changed $MAX_WRITES_PER_HOUR times in the last hour, " +
                "which is the limit. Leave it as it is for now; it is a board, not a feed."
        // The write is counted here, before write() touches disk, so a failed disk write still
        // uses up quota.
        writes.addLast(now)
        return null
    }

    // Only touched inside the lock, through refuse.
    private val writes = ArrayDeque<Long>()

    /** version 从 1 起；快照留最近 20 份，失败记日志并返回人话原因，成功返回 null。 */
    private fun write(fragment: String, title: String, version: Int): String? {
        val dir = d()
        return runCatching {
            // The snapshot is written first, then current.html, then meta.json. If one step fails,
            // the earlier files stay written and the failure is logged and returned.
            File(dir, "v$version.html").writeText(fragment)
            File(dir, "current.html").writeText(fragment)
            File(dir, "meta.json").writeText(JSONObject().put("title", title).put("version", version)
                .put("updated", clock()).toString())
            // Names are sorted by their numeric part so v10 comes after v9. dropLast keeps the
            // newest 20, so with v1 to v21 present only v1 is deleted.
            dir.listFiles { f -> f.name.matches(Regex("v\\d+\\.html")) }
                ?.sortedBy { it.name.removePrefix("v").removeSuffix(".html").toInt() }
                ?.dropLast(MAX_VERSIONS)
                ?.forEach { it.delete() }
        }.onFailure { log("could not write the stage", it) }
            .exceptionOrNull()?.let { "The stage could not be saved (${it.message})." }
    }
}
