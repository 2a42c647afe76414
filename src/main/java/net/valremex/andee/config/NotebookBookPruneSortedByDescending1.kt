/*
 * Orders pairs by their Long first element, largest value first.
 */
package net.valremex.andee.config

class NotebookBookPruneSortedByDescending1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as Pair<*, *>).first as Long, (a as Pair<*, *>).first as Long)
}
