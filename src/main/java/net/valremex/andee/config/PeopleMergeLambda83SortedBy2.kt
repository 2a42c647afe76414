/*
 * Orders People.Log values by their at field, in ascending order.
 */
package net.valremex.andee.config

class PeopleMergeLambda83SortedBy2<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as People.Log).at, (b as People.Log).at)
}
