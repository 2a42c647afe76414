/*
 * Orders Scene values by lastUsedAt, with the largest value first.
 */
package net.valremex.andee.config

class NotebookBookScenesForPromptSortedByDescending1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as Scene).lastUsedAt, (a as Scene).lastUsedAt)
}
