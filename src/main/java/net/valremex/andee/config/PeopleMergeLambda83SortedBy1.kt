/*
 * Orders People.Impression values by their at field, in ascending order.
 */
package net.valremex.andee.config

class PeopleMergeLambda83SortedBy1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as People.Impression).at, (b as People.Impression).at)
}
