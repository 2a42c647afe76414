/*
 * Breaks ties left by the wrapped comparator by putting the most recent updatedAt first; a nonzero
 * wrapped result always wins.
 */
package net.valremex.andee.config

class NotebookBookRecallThenByDescending1<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
            val previousCompare = previous.compare(a, b)
            return if (previousCompare != 0) previousCompare else compareValues((b as Memory).updatedAt, (a as Memory).updatedAt)
        }
}
