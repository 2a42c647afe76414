/*
 * Turns the outcome of a tool call into an entry for the board. fromTool reads the result as a
 * JSONObject, drops any result flagged unchanged, and hands the method name, arguments and result
 * to fromToolInner. fromToolInner picks a Kind from the method and its "action" argument, and
 * fills subject, detail and ref from the arguments or the result. fromTool then stamps the updated
 * flag on the event. Any method or action that is not recognised, or a result that reports
 * failure, gives null, so nothing is recorded.
 */
package net.valremex.andee.brain

import org.json.JSONObject

/**
 * 大脑事件:看板上的一条记录。[fromTool] 把工具调用的结果归成领域事件。
 * items 为子项,点开逐条排开。
 */
data class BrainEvent(
    val kind: Kind,
    val subject: String = "",
    val detail: String = "",
    val ref: String = "",
    /** 写入覆盖了旧值(结果带 overwrote / replaced)。 */
    val updated: Boolean = false,
    /** 子项:一条事件带几件小事实;空 = 单件事。 */
    val items: List<BrainEvent> = emptyList(),
) {
    enum class Kind {
        WOKE, NOTIFIED, FRIEND_TASK,
        REVIEWED, FOLDED,                      // 复盘 / 折叠
        DIARY, SELF, WIKI, PERSON,             // 领域记录
        PERSON_MERGED, CARE, MEMORY, TODO,
        PLAN, WIKI_READ, WIKI_SHOWN,           // 计划 + 查阅
        STOPPED, QUIET,                        // 被打断 / 勿扰
        TASK_OPENED, TASK_WAITING,             // 事务
        TASK_ANSWERED, TASK_DONE, TASK_DROPPED,// 事务收口
    }

    companion object {
        /**
         * 工具返回 → 领域事件(无关/拦了的返回 null)。unchanged=true 的结果不入账。
         */
        fun fromTool(method: String, args: JSONObject, result: Any?): BrainEvent? {
            // A result that is not a JSONObject, such as a string or null, leaves r null, and each
            // check below then treats the result as missing.
            val r = result as? JSONObject
            // This runs before any mapping, so an unchanged result is dropped whatever the method
            // is.
            if (r?.optBoolean("unchanged") == true) return null
            // For example, a result of {"replaced":true} gives upd = true, and a missing or
            // non-JSON result gives false.
            val upd = r?.optBoolean("overwrote") == true || r?.optBoolean("replaced") == true
            // The flag is applied by copy after the mapping, so every kind carries it, and a null
            // from fromToolInner stays null.
            return fromToolInner(method, args, r)?.copy(updated = upd)
        }

        /** 结果缺失或不带该键视为成功。 */
        private fun fromToolInnerOk(r: JSONObject?, key: String) =
            r == null || !r.has(key) || r.optBoolean(key)

        private fun fromToolInner(method: String, args: JSONObject, r: JSONObject?): BrainEvent? =
            when (method) {
                "note.diary" ->
                    if (args.optString("action") == "write" && fromToolInnerOk(r, "written"))
                        // Only action "write" is recorded, with the text cut to its first 400
                        // characters; any other action gives null.
                        BrainEvent(Kind.DIARY, detail = args.optString("text").take(400))
                    else null
                "note.self" ->
                    if (args.optString("action") == "write" && fromToolInnerOk(r, "written"))
                        BrainEvent(Kind.SELF, detail = args.optString("text").take(400))
                    else null
                "note.wiki_write" ->
                    if (fromToolInnerOk(r, "written"))
                        // The title from the result's meta wins when it is non-empty, otherwise
                        // the argument title is used. ref is the meta id, or "" when there is no
                        // meta.
                        BrainEvent(Kind.WIKI,
                            subject = r?.optJSONObject("meta")?.optString("title")
                                ?.takeIf { it.isNotEmpty() } ?: args.optString("title"),
                            detail = args.optString("change_note"),
                            ref = r?.optJSONObject("meta")?.optString("id") ?: "")
                    else null
                "note.person" -> when (args.optString("action")) {
                    "upsert" -> if (fromToolInnerOk(r, "saved"))
                        // Subject and detail come only from the arguments; the result is used only
                        // to check "saved".
                        BrainEvent(Kind.PERSON,
                            subject = args.optString("name"), detail = args.optString("impression"))
                        else null
                    "merge" -> if (r?.optBoolean("merged") == true)
                        // merged == true proves r is non-null here. Names such as "A" and "B"
                        // become the subject "A → B".
                        BrainEvent(Kind.PERSON_MERGED,
                            subject = r.optString("from_name") + " → " + r.optString("into_name"),
                            detail = args.optString("reason"))
                        else null
                    else -> null
                }
                "note.cares" -> when (args.optString("action")) {
                    "add" -> if (fromToolInnerOk(r, "added")) BrainEvent(Kind.CARE,
                        subject = args.optString("what"), detail = "+") else null
                    "done", "drop" -> if (fromToolInnerOk(r, "changed"))
                        // The subject is the care id rather than its text, and the detail is the
                        // action word itself, "done" or "drop". The "add" branch uses "+" instead.
                        BrainEvent(Kind.CARE, subject = args.optString("id"),
                            detail = args.optString("action")) else null
                    else -> null
                }
                "note.remember" ->
                    BrainEvent(Kind.MEMORY, subject = args.optString("name"),
                        detail = args.optString("description"))
                "note.todo" ->
                    if (r?.has("error") == true) null
                    else BrainEvent(Kind.TODO, subject = args.optString("what").take(120),
                        detail = args.optString("at"))
                "note.day_plan" ->
                    if (args.optString("action") == "write")
                        // When the arguments have no "date" key, the subject falls back to
                        // "today".
                        BrainEvent(Kind.PLAN, subject = args.optString("date", "today"),
                            detail = args.optString("intent"))
                    else null
                "note.wiki_read" ->
                    if (fromToolInnerOk(r, "read"))
                        // The meta id is preferred when it is non-empty, otherwise the "id"
                        // argument is used. The subject is "" without meta.
                        BrainEvent(Kind.WIKI_READ,
                            subject = r?.optJSONObject("meta")?.optString("title") ?: "",
                            ref = r?.optJSONObject("meta")?.optString("id")?.takeIf { it.isNotEmpty() }
                                ?: args.optString("id"))
                    else null
                "ui.show_wiki" ->
                    if (fromToolInnerOk(r, "shown"))
                        // The title is read from the top level of the result, not from meta as the
                        // wiki branches do.
                        BrainEvent(Kind.WIKI_SHOWN, subject = r?.optString("title") ?: "",
                            ref = args.optString("id"))
                    else null
                "note.task" -> {
                    // 事务标识:id 与 what 中非空者以 " · " 相连
                    val what = listOf(r?.optString("id") ?: "",
                        r?.optString("what") ?: "")
                        .filter { it.isNotBlank() }.joinToString(" · ")
                    // For example, id "t3" with what "call back" gives "t3 · call back", and both
                    // blank gives "". Each action needs its own result flag set to true, and
                    // TASK_ANSWERED is never produced here.
                    when (args.optString("action")) {
                        "open" ->
                            if (r?.optBoolean("opened") == true)
                                BrainEvent(Kind.TASK_OPENED, subject = what,
                                    detail = r.optString("for"))
                            else null
                        "wait" ->
                            if (r?.optBoolean("waiting") == true)
                                // With on = "time", the detail is the "at" argument as a number
                                // string, or "0" when it is absent. Otherwise it is the name plus
                                // "@chat" when the chat is non-blank, so "Li" with chat "team"
                                // gives "Li@team".
                                BrainEvent(Kind.TASK_WAITING, subject = what,
                                    detail = if (args.optString("on") == "time")
                                        args.optLong("at").toString()
                                    else args.optString("name") + (args.optString("chat").let {
                                        if (it.isNotBlank()) "@$it" else ""
                                    }))
                            else null
                        "done" -> if (r?.optBoolean("done") == true)
                            // The detail is the "result" argument, and the subject is the
                            // identifier built above.
                            BrainEvent(Kind.TASK_DONE, subject = what,
                                detail = args.optString("result")) else null
                        "drop" -> if (r?.optBoolean("dropped") == true)
                            // The detail is the "why" argument, and it may be "".
                            BrainEvent(Kind.TASK_DROPPED, subject = what,
                                detail = args.optString("why")) else null
                        else -> null
                    }
                }
                else -> null
            }
    }
}
