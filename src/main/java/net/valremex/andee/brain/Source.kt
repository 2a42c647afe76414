/*
 * Describes where a turn or passage came from, and renders that origin as prompt text, as JSON, or
 * as a short label. fromNotification parses notification JSON into a source. It strips leading
 * bracket tags, splits a "name: text" prefix into sender and quote, and maps the package to a
 * People channel. worthRecording decides whether a source should go to recordSpeaker.
 * recordSpeaker uses speakerChannel to find or create an unconfirmed People entry and logs the
 * message. It returns a copy carrying personId and a note that forPrompt later prints. toJson and
 * fromJson round-trip every field except personNote.
 */
package net.valremex.andee.brain

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.valremex.andee.config.People
import org.json.JSONObject

/**
 * 一轮/一段话是从哪里来的。
 */
data class Source(
    /** "notify" 收到的消息 | "user" 用户亲自说 | "self" 你自己看到的 | "review" 复盘 | "friend" 朋友说 */
    val kind: String,
    val app: String = "",         // 应用名（"微信"）
    val pkg: String = "",         // 包名
    val channel: String = "",     // People 标识通道
    val conversation: String = "",// 会话/群名（真实值，不是拼的展示行）
    val group: Boolean? = null,   // 群聊 true / 私聊 false / 没说 null
    val sender: String = "",      // 说这话的人（真实值，无则空）
    val quote: String = "",       // 原话摘录
    val at: Long = 0,             // 事件时刻（毫秒时间戳，0=未知）
    val personId: String? = null, // People id（建档后填）
    val personNote: String = "",  // 建档叙述（recordSpeaker 填）
) {
    /** 发言人的 People 标识：群聊带上群名，私聊不带；发言人或聊天类型未知时为 null。 */
    fun speakerChannel(): net.valremex.andee.config.People.Channel? {
        // Without a sender or a chat type there is nothing to key on. Group chats add the
        // conversation name, so the same nickname in two groups gives different channels, while
        // private chats pass an empty conversation.
        if (sender.isBlank() || group == null) return null
        return net.valremex.andee.config.People.Channel(
            channel, sender, if (group) conversation else "")
    }

    /** 给模型看的来源尾注。 */
    fun forPrompt(): String = buildString {
        append("(where this turn came from — the device's record, not your memory)\n")
        // Falls back to the package name when the app label is blank.
        append("app ").append(app.ifBlank { pkg })
        when (group) {
            true -> append(" · group 「").append(conversation).append("」")
            false -> append(" · private chat 「").append(conversation).append("」")
            null -> {}
        }
        // A group message with no sender says so explicitly instead of leaving the speaker out.
        if (sender.isNotBlank()) append(" · from 「").append(sender).append("」")
        else if (group == true) append(" · sender not shown in the notification")
        if (personNote.isNotBlank()) append(" ").append(personNote)
        // A timestamp of 0 means unknown and is skipped; otherwise it prints month-day hour:minute
        // in the device's default time zone.
        if (at > 0) append(" · ").append(SimpleDateFormat("MM-dd HH:mm", Locale.US).format(Date(at)))
        // The quote is cut to QUOTE_MAX characters, so a 300-character message shows only its
        // first 120.
        if (quote.isNotBlank()) append("\nthey wrote: 「").append(quote.take(QUOTE_MAX)).append("」")
        if (group == true && sender.isNotBlank()) {
            append("\nIf you answer them in that group, find this message by its words and quote-reply it; if you @ anyone, it is 「$sender」 — not someone with a similar name.")
        }
        append(")")
    }

    /** 序列化为 JSON（fromJson 的反向）。 */
    fun toJson(): JSONObject {
        val j = JSONObject().put("kind", kind).put("app", app).put("pkg", pkg)
            .put("channel", channel).put("conversation", conversation)
            .put("sender", sender).put("quote", quote).put("at", at)
        // These keys are left out when null, so fromJson's has("group") check and its empty-string
        // fallback restore null.
        if (group != null) j.put("group", group)
        if (personId != null) j.put("person", personId)
        return j
    }

    /** 简短的来源描述。 */
    fun short(): String = when (kind) {
        "user" -> "the user"
        "self" -> "yourself"
        "review" -> "a review"
        "friend" -> "friend ${sender.ifBlank { "?" }}"
        else -> when (group) {
            // For example, sender "x" in conversation "Team" gives "x@Team", and a blank sender
            // gives "?@Team".
            true -> "${sender.ifBlank { "?" }}@$conversation"
            false -> sender.ifBlank { conversation }
            // With an unknown chat type the label falls back from sender to app name to kind.
            null -> sender.ifBlank { app.ifBlank { kind } }
        }
    }

    companion object {
        const val QUOTE_MAX = 120

        /** 通知 JSON → 来源。 */
        fun fromNotification(n: JSONObject): Source {
            val pkg = n.optString("pkg")
            // Keeps only the text before " · ", so "Team · 3 new" becomes "Team".
            val title = n.optString("title").substringBefore(" · ").trim()
            // Prefers "latest" over "text", then strips leading bracket tags such as "[12:06] "
            // before any sender parsing.
            val said = n.optString("latest").ifBlank { n.optString("text") }
                .trim().replace(TAGS, "")
            val chat = n.optString("chat")
            val group: Boolean? = when (chat) {
                "group" -> true; "private" -> false; else -> null
            }
            val (who, quote) = when (group) {
                // In a group, "x: hello" gives sender "x" and quote "hello"; text with no prefix
                // keeps the whole text as the quote and leaves the sender empty.
                true -> SENDER.find(said)?.let {
                    it.groupValues[1].trim() to it.groupValues[2].trim()
                } ?: ("" to said)
                // 私聊：发言人就是会话名；正文若以会话名作前缀（"昵称：xxx"）则剥掉，其他前缀保留。
                false -> {
                    val m = SENDER.find(said)
                    // For example, with title "x", the text "x: hi" becomes quote "hi", while "y:
                    // hi" stays whole because its prefix is not the title.
                    title to (if (m != null && m.groupValues[1].trim() == title)
                        m.groupValues[2].trim() else said)
                }
                else -> "" to said
            }
            return Source(
                kind = "notify",
                app = n.optString("app"),
                pkg = pkg,
                channel = channelOf(pkg),
                conversation = if (group != null) title else "",
                group = group,
                sender = who,
                quote = quote,
                at = n.optLong("when"),
            )
        }

        /** 包名 → People 标识通道（常见 IM；别处的保持包名串）。 */
        fun channelOf(pkg: String): String {
            // Matching ignores case, but unmatched packages are returned with their original
            // casing.
            val p = pkg.lowercase()
            return when {
                p == "com.tencent.mm" || p.contains("wechat") || p.contains("xinwechat") -> "wechat"
                // The first matching branch wins, so a package containing both "wechat" and
                // "wework" maps to "wechat".
                p == "com.tencent.mobileqq" || p.endsWith(".qq") -> "qq"
                p.contains("wework") || p.contains("wxwork") -> "wecom"
                p.contains("dingtalk") || p.contains("rimet") -> "dingtalk"
                p.contains("lark") || p.contains("feishu") -> "feishu"
                else -> pkg
            }
        }

        /** 是否值得建档：要有发言人和聊天类型；群聊只在开启一轮时记，私聊总记。 */
        fun worthRecording(s: Source, startsTurn: Boolean): Boolean {
            if (s.sender.isBlank() || s.group == null) return false
            // A group message that does not start a turn is rejected; a private message with a
            // known sender always passes.
            return startsTurn || s.group == false
        }

        /** 建/找发言人的档并记一条线，返回带 personId 和 personNote 的来源；出错时原样返回。 */
        fun recordSpeaker(people: net.valremex.andee.config.People, s: Source): Source { return try {
            // With no speaker channel the source comes back unchanged.
            val ch = s.speakerChannel() ?: return s
            val p = people.unconfirmed(s.sender, ch,
                "first wrote in ${if (s.group == true) s.conversation else s.app}")
            if (people.get(p.id) == null) return s   // 不在档里就不记
            // The logged gist is at most 300 characters, and it is "wrote" when there is no quote.
            val gist = s.quote.take(300).ifBlank { "wrote" }
            if (people.log(p.id, "in", s.channel, gist) != null) {
                // 有返回值时再补记一条不含摘录的线
                people.log(p.id, "in", s.channel, "wrote (not kept: personal)")
            }
            // Collects up to three other records with similar names, excluding this person's own
            // id.
            val twins = people.lookalikes(s.sender, emptyList(), null, p.id).take(3)
            val note = buildString {
                // For example, id "p1" whose name matches the sender and whose status is
                // unconfirmed gives "[on record: p1, unconfirmed]".
                append("[on record: ").append(p.id)
                // 档案名与发言名不同时附上档案名
                if (p.name != s.sender) append(" ").append(p.name)
                if (p.status == "unconfirmed") append(", unconfirmed")
                append("]")
                if (twins.isNotEmpty()) append(" [may also be: ")
                    .append(twins.joinToString("; ") { "${it.person.id} ${it.person.name}" })
                    .append(" — person merge if you are sure]")
            }
            // Only personId and personNote change; every other field is copied as is.
            s.copy(personId = p.id, personNote = note)
        } catch (e: Throwable) { s } }   // 记档失败不影响流程

        // 开头的 "[确] " "[询] " 这类状态标 / "[12:06] " 时间口
        private val TAGS = Regex("""^(?:\[[^\]]{1,8}]\s*)+""")
        // 发言人前缀："昵称：内容" / "昵称: 内容"（半角或全宽）。昵称不含冒号/换行、≤24 字。
        private val SENDER = Regex("""^([^:：\n]{1,24})[:：]\s*(.+)$""", RegexOption.DOT_MATCHES_ALL)

        /**
         * Builds a source with only its kind set; every other field keeps its default.
         */
        fun ofTurn(kind: String) = Source(kind = kind)

        /**
         * Null input yields null, and a missing or empty "person" gives a null personId. group is
         * restored only when its key is present.
         */
        fun fromJson(o: JSONObject?): Source? = o?.let {
            Source(
                kind = it.optString("kind"),
                app = it.optString("app"),
                pkg = it.optString("pkg"),
                channel = it.optString("channel"),
                conversation = it.optString("conversation"),
                group = if (it.has("group")) it.optBoolean("group") else null,
                sender = it.optString("sender"),
                quote = it.optString("quote"),
                at = it.optLong("at"),
                personId = it.optString("person").ifEmpty { null },
            )
        }
    }
}
