/*
 * Breaks ties left by the wrapped comparator by putting the most recent lastUsedAt first; a
 * nonzero wrapped result always wins.
 */
package net.valremex.andee.config

class NotebookBookIndexForPromptThenByDescending1<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
            val previousCompare = previous.compare(a, b)
            return if (previousCompare != 0) previousCompare else compareValues((b as Memory).lastUsedAt, (a as Memory).lastUsedAt)
        }
}
