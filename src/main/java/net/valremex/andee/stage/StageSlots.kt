/*
 * Finds elements marked with a data-slot attribute in an HTML fragment and replaces what lies
 * between such an element's opening tag and its matching close. names lists the slot names, and
 * replace uses them in its error text. replace finds the attribute, walks back to its owning tag,
 * then counts nesting of same-named tags to find the real end. Failures come back as Result.Error
 * with a readable reason rather than as exceptions.
 */
package net.valremex.andee.stage

object StageSlots {
    // data-slot="map"  data-slot='map'  data-slot=map
    private val ANY = Regex("""data-slot\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s"'>/]+))""")

    // Elements with no closing tag, so there is nothing inside to rewrite.
    private val VOID = setOf("area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "source", "track", "wbr")

    // The slot name, from whichever quoting form matched; empty for data-slot="".
    private fun valueOf(m: MatchResult): String = m.groupValues.drop(1).firstOrNull { it.isNotEmpty() } ?: ""

    /**
     * Empty values are dropped and repeats collapsed, keeping first-seen order.
     */
    fun names(fragment: String): List<String> =
        ANY.findAll(fragment).map(::valueOf).filter { it.isNotEmpty() }.distinct().toList()

    sealed class Result {
        data class Ok(val fragment: String) : Result()
        data class Error(val reason: String) : Result()
    }

    /**
     * When several elements share a slot name, only the first one is rewritten.
     */
    fun replace(fragment: String, slot: String, inner: String): Result {
        val attr = ANY.findAll(fragment).firstOrNull { valueOf(it) == slot }
            ?: return Result.Error("no slot named \"$slot\"; the slots on the stage are: ${names(fragment).ifEmpty { listOf("(none)") }.joinToString()}")

        // The open tag that owns the slot: "<" at or before the attribute, tag name right after.
        val open = fragment.lastIndexOf('<', attr.range.first)
        if (open < 0) return Result.Error("slot \"$slot\" is not inside a tag")
        val tag = Regex("""<([a-zA-Z][a-zA-Z0-9-]*)""").find(fragment, open)?.groupValues?.get(1)?.lowercase()
            ?: return Result.Error("slot \"$slot\" is not inside a tag")

        // Where that opening tag ends. The slot attribute lies inside it.
        val openEnd = fragment.indexOf('>', attr.range.last)
        if (openEnd < 0) return Result.Error("slot \"$slot\": the opening tag is not closed")
        // A tag ending in "/>" is treated like a void element; openEnd is at least 1 here because
        // the attribute precedes it.
        if (tag in VOID || fragment[openEnd - 1] == '/') {
            return Result.Error("slot \"$slot\" is on a <$tag>, which has no inside; put data-slot on a container")
        }

        // Walk the element's tags to its real close, counting nesting.
        val tokens = Regex("""<(/?)$tag(?=[\s>/])[^>]*>""", RegexOption.IGNORE_CASE)
        var depth = 1
        var pos = openEnd + 1
        while (true) {
            val m = tokens.find(fragment, pos)
                ?: return Result.Error("slot \"$slot\": its <$tag> is never closed")
            // Closing tags lower the depth, and open tags raise it unless self-closed. For <div
            // data-slot="a"><div>x</div></div> the depth goes 2, 1, 0, so the outer </div> is kept
            // and the inside becomes inner.
            when {
                m.groupValues[1] == "/" -> depth--
                !m.value.endsWith("/>") -> depth++
            }
            if (depth == 0) {
                return Result.Ok(fragment.substring(0, openEnd + 1) + inner + fragment.substring(m.range.first))
            }
            pos = m.range.last + 1
        }
    }
}
