/*
 * A small markdown reader. blocks splits text into headings, paragraphs, list items, quotes (whose
 * contents are read again as blocks), fenced code, pipe tables and rules. runs splits one line of
 * inline markdown into styled runs: bold, italic, inline code, strike-through and links, with
 * backslash escapes. preview flattens markdown into one plain line cut to a length.
 */
package net.valremex.andee.text

/** Markdown to blocks and inline runs, for native rendering and plain previews. */
object Md {

    /**
     * Returned by blocks in document order. Only Quote holds blocks of its own, so anything
     * walking them, preview included, recurses into it.
     */
    sealed class Block {
        data class Heading(val level: Int, val text: String) : Block()
        /**
         * Consecutive non-blank lines that started no other block, each trimmed at the end and
         * joined by newlines; their inline markdown is left for runs.
         */
        data class Para(val text: String) : Block()
        /** A list item; [depth] 0 is the outer level, [marker] is what is drawn before it. */
        data class Item(val depth: Int, val marker: String, val text: String) : Block()
        data class Quote(val inner: List<Block>) : Block()
        /**
         * The lines between the fences, kept verbatim; anything after the opening fence on its own
         * line is dropped.
         */
        data class Code(val text: String) : Block()
        /**
         * Cells come from cells; rows are not padded or cut to the header's width.
         */
        data class Table(val header: List<String>, val rows: List<List<String>>) : Block()
        object Rule : Block()
    }

    /** A stretch of text with one style; [url] is set when tapping it opens a link. */
    data class Run(
        val text: String,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val code: Boolean = false,
        val strike: Boolean = false,
        val link: Boolean = false,
        val url: String? = null,
    )

    /**
     * One to six hashes, then at least one space: "## Title ##" gives level 2 and text "Title",
     * while "#Title" is not a heading and becomes paragraph text.
     */
    private val HEADING = Regex("^ {0,3}(#{1,6})\\s+(.*?)\\s*#*\\s*$")
    /**
     * Three or more of the same character out of -, * and _, with spaces allowed between them: "-
     * - -" and "***" match, but "-*-" does not.
     */
    private val RULE = Regex("^ {0,3}([-*_])(\\s*\\1){2,}\\s*$")
    /**
     * The groups are the indent, the marker (a bullet, or up to nine digits followed by . or ))
     * and the text. The marker must be followed by whitespace, so "-x" is not an item.
     */
    private val ITEM = Regex("^(\\s*)([-*+]|\\d{1,9}[.)])\\s+(.*)$")
    private val FENCE = Regex("^ {0,3}(```|~~~)")
    private val QUOTE = Regex("^ {0,3}>\\s?(.*)$")
    /**
     * A table's second line, such as "|---|:--:|" or "--- | ---". A bare "---" also matches, so
     * under a line holding '|' it starts a table rather than a rule.
     */
    private val TABLE_SEP = Regex("^\\s*\\|?\\s*:?-+:?\\s*(\\|\\s*:?-+:?\\s*)*\\|?\\s*$")

    /**
     * Reads line by line with one index i, testing each line for a fence, heading, rule, quote,
     * table and item, in that order. Each branch consumes its own lines and moves i past them. Any
     * line left over joins the pending paragraph until a blank line or another block flushes it.
     */
    fun blocks(text: String): List<Block> {
        val lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n")
        val out = ArrayList<Block>()
        val para = ArrayList<String>()
        fun flush() {
            if (para.isNotEmpty()) { out.add(Block.Para(para.joinToString("\n"))); para.clear() }
        }
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            if (line.isBlank()) { flush(); i++; continue }
            // The closing line must start, after leading space, with the same fence string, so a
            // ``` block is not closed by ~~~. With no closer, the rest of the text becomes code.
            FENCE.find(line)?.let { m ->
                flush()
                val fence = m.groupValues[1]
                val body = ArrayList<String>()
                i++
                while (i < lines.size && !lines[i].trimStart().startsWith(fence)) { body.add(lines[i]); i++ }
                i++ // the closing fence, or past the end when it is missing
                out.add(Block.Code(body.joinToString("\n")))
                continue
            }
            HEADING.find(line)?.let { m ->
                flush(); out.add(Block.Heading(m.groupValues[1].length, m.groupValues[2])); i++; continue
            }
            // Tested before items: "* * *" also fits ITEM, and checking RULE first makes it a
            // rule.
            if (RULE.matches(line)) { flush(); out.add(Block.Rule); i++; continue }
            // Only consecutive lines starting with '>' join the quote; the first line without one
            // ends it.
            if (QUOTE.matches(line)) {
                flush()
                val inner = ArrayList<String>()
                while (i < lines.size) {
                    val q = QUOTE.find(lines[i]) ?: break
                    inner.add(q.groupValues[1]); i++
                }
                // The stripped lines are parsed again, so ">> x" gives a Quote holding a Quote
                // holding a Para.
                out.add(Block.Quote(blocks(inner.joinToString("\n"))))
                continue
            }
            if (line.contains('|') && i + 1 < lines.size && TABLE_SEP.matches(lines[i + 1]) && lines[i + 1].contains('-')) {
                flush()
                val header = cells(line)
                val rows = ArrayList<List<String>>()
                i += 2
                // Rows run until a blank line or a line with no '|'.
                while (i < lines.size && lines[i].isNotBlank() && lines[i].contains('|')) { rows.add(cells(lines[i])); i++ }
                out.add(Block.Table(header, rows))
                continue
            }
            ITEM.find(line)?.let { m ->
                flush()
                // A tab counts as four spaces, and each two spaces is one level: "    - x" is
                // depth 2, and three spaces is depth 1.
                val indent = m.groupValues[1].replace("\t", "    ").length
                val depth = indent / 2
                val mark = m.groupValues[2]
                // Numbered markers keep their own number and end in '.', so "3)" shows as "3.";
                // bullets show • at depth 0 and ◦ deeper.
                val marker = if (mark[0].isDigit()) mark.dropLast(1) + "." else if (depth == 0) "•" else "◦"
                val body = StringBuilder(m.groupValues[3])
                i++
                // Indented lines that start no block of their own continue the item.
                while (i < lines.size && lines[i].isNotBlank() && lines[i].startsWith(" ") &&
                    !ITEM.matches(lines[i]) && !FENCE.containsMatchIn(lines[i]) && !QUOTE.matches(lines[i])) {
                    // Only lines that begin with a space character continue an item, so
                    // tab-indented text does not join it.
                    body.append('\n').append(lines[i].trim()); i++
                }
                out.add(Block.Item(depth, marker, body.toString()))
                continue
            }
            para.add(line.trimEnd())
            i++
        }
        flush()
        return out
    }

    /**
     * Drops one outer pipe at each end (but not a trailing escaped \|), splits on the remaining
     * pipes and turns \| into a literal pipe: "| a | b\|c |" gives ["a", "b|c"].
     */
    private fun cells(line: String): List<String> {
        var s = line.trim()
        if (s.startsWith("|")) s = s.substring(1)
        if (s.endsWith("|") && !s.endsWith("\\|")) s = s.dropLast(1)
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var k = 0
        while (k < s.length) {
            val c = s[k]
            if (c == '\\' && k + 1 < s.length && s[k + 1] == '|') { cur.append('|'); k += 2; continue }
            if (c == '|') { out.add(cur.toString().trim()); cur.setLength(0) } else cur.append(c)
            k++
        }
        out.add(cur.toString().trim())
        return out
    }

    /**
     * inline can yield empty or split runs. The merge below drops the empty ones and joins
     * neighbours whose style and url match, so "[x](u)[y](u)" becomes one link run "xy".
     */
    fun runs(md: String): List<Run> {
        val out = ArrayList<Run>()
        inline(md, Run(""), out)
        // Neighbours with the same style join into one run.
        val merged = ArrayList<Run>()
        for (r in out) {
            if (r.text.isEmpty()) continue
            val last = merged.lastOrNull()
            if (last != null && last.copy(text = "") == r.copy(text = "")) merged[merged.size - 1] = last.copy(text = last.text + r.text)
            else merged.add(r)
        }
        return merged
    }

    /**
     * Walks s once, collecting plain characters in buf and flushing them as a run in style st
     * before each styled span. Spans recurse with st copied plus their own flag, so "**a _b_**"
     * yields bold "a " and bold italic "b".
     */
    private fun inline(s: String, st: Run, out: MutableList<Run>) {
        val buf = StringBuilder()
        fun flush() { if (buf.isNotEmpty()) { out.add(st.copy(text = buf.toString())); buf.setLength(0) } }
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c == '\\' && i + 1 < s.length && s[i + 1] in ESCAPABLE) { buf.append(s[i + 1]); i += 2; continue }
            if (c == '`') {
                // A code span opens with n backticks and closes at the next run of exactly those
                // n: "``a`b``" gives code "a`b". With no closer, or nothing between the ticks, the
                // backticks stay as text.
                var n = 0
                while (i + n < s.length && s[i + n] == '`') n++
                val tick = "`".repeat(n)
                val end = s.indexOf(tick, i + n)
                if (end > i + n) {
                    flush(); out.add(st.copy(text = s.substring(i + n, end).trim(), code = true)); i = end + n; continue
                }
                buf.append(tick); i += n; continue
            }
            // DELIMS lists longer delimiters first, so "***" is tried before "**" and "*".
            val delim = DELIMS.firstOrNull { s.startsWith(it, i) }
            if (delim != null) {
                val end = closing(s, delim, i + delim.length)
                val before = if (i > 0) s[i - 1] else ' '
                // An underscore right after a letter or digit never opens emphasis, so
                // snake_case_name stays as written.
                val wordInside = delim[0] == '_' && before.isLetterOrDigit()
                if (end > 0 && !wordInside) {
                    flush()
                    val inner = s.substring(i + delim.length, end)
                    val next = when (delim) {
                        "***", "___" -> st.copy(bold = true, italic = true)
                        "**", "__" -> st.copy(bold = true)
                        "~~" -> st.copy(strike = true)
                        else -> st.copy(italic = true)
                    }
                    inline(inner, next, out)
                    i = end + delim.length
                    continue
                }
                buf.append(delim); i += delim.length; continue
            }
            if (c == '[') {
                // [text](url) needs "](" after the bracket and a ')' after that. The url stops at
                // its first space, which drops any title, and the text is parsed again as link
                // text. Otherwise '[' ends up as plain text.
                val close = s.indexOf("](", i + 1)
                val paren = if (close > 0) s.indexOf(')', close + 2) else -1
                if (close > i && paren > close) {
                    flush()
                    val url = s.substring(close + 2, paren).trim().substringBefore(' ')
                    inline(s.substring(i + 1, close), st.copy(link = true, url = url.ifEmpty { null }), out)
                    i = paren + 1
                    continue
                }
            }
            if (c == '<') {
                val end = s.indexOf('>', i + 1)
                val inner = if (end > 0) s.substring(i + 1, end) else ""
                if (inner.startsWith("http://") || inner.startsWith("https://")) {
                    flush(); out.add(st.copy(text = inner, link = true, url = inner)); i = end + 1; continue
                }
            }
            // A bare url is linked only at the start or after a non-alphanumeric character, and
            // not inside link text that already has a url.
            if ((s.startsWith("http://", i) || s.startsWith("https://", i)) && (i == 0 || !s[i - 1].isLetterOrDigit()) && st.url == null) {
                var end = i
                while (end < s.length && !s[end].isWhitespace() && s[end] != '<') end++
                // Closing punctuation after a url belongs to the sentence, not the link.
                while (end > i && s[end - 1] in ".,;:!?)]}'\"") end--
                val url = s.substring(i, end)
                flush(); out.add(st.copy(text = url, link = true, url = url)); i = end; continue
            }
            buf.append(c); i++
        }
        flush()
    }

    /** Index of the delimiter closing one opened just before [from], or -1; the content may not be empty or start/end in a space. */
    private fun closing(s: String, delim: String, from: Int): Int {
        // Emphasis needs content that does not start with a space, so "* a*" is not italic.
        if (from >= s.length || s[from].isWhitespace()) return -1
        var k = from + 1
        while (k <= s.length - delim.length) {
            // Escaped characters and whole code spans are skipped, so a delimiter inside backticks
            // never closes; an unclosed backtick means there is no closer.
            if (s[k] == '\\') { k += 2; continue }
            if (s[k] == '`') { val e = s.indexOf('`', k + 1); if (e < 0) return -1; k = e + 1; continue }
            if (s.startsWith(delim, k) && !s[k - 1].isWhitespace()) {
                // A single * or _ must not be half of a longer run.
                val after = k + delim.length
                // In "*a**b*" the pair in the middle is skipped and the last '*' closes, giving
                // italic "a**b".
                if (delim.length == 1 && after < s.length && s[after] == delim[0]) { k = after + 1; continue }
                return k
            }
            k++
        }
        return -1
    }

    private val DELIMS = listOf("***", "___", "**", "__", "~~", "*", "_")
    private const val ESCAPABLE = "\\`*_{}[]()#+-.!|~<>"

    /** The body as one plain line, cut to [max] characters with an ellipsis. */
    fun preview(md: String, max: Int): String {
        // Collects each block's plain text in order, flattening quotes and tables and keeping code
        // raw.
        val parts = ArrayList<String>()
        fun add(b: Block) {
            when (b) {
                is Block.Heading -> parts.add(plain(b.text))
                is Block.Para -> parts.add(plain(b.text))
                is Block.Item -> parts.add(plain(b.text))
                is Block.Quote -> b.inner.forEach { add(it) }
                is Block.Code -> parts.add(b.text)
                is Block.Table -> (listOf(b.header) + b.rows).forEach { r -> parts.add(r.joinToString(" | ") { plain(it) }) }
                Block.Rule -> {}
            }
        }
        blocks(md).forEach { add(it) }
        val flat = parts.joinToString(" ").replace(Regex("\\s+"), " ").trim()
        // A cut keeps max-1 characters plus the ellipsis. With 15 characters and max 10, the first
        // 9 are kept, trailing space is trimmed, then "…" is added. A max of 0 or less still
        // returns "…".
        return if (flat.length <= max) flat else flat.take((max - 1).coerceAtLeast(0)).trimEnd() + "…"
    }

    /**
     * Drops every style and url, keeping link text but not link targets.
     */
    private fun plain(md: String): String = runs(md).joinToString("") { it.text }
}
