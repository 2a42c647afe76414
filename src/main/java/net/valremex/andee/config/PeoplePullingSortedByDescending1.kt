/*
 * Orders pairs by the ratio of the People.Pull held in each second element, highest first.
 */
package net.valremex.andee.config

class PeoplePullingSortedByDescending1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues(((b as Pair<*, *>).second as People.Pull).ratio, ((a as Pair<*, *>).second as People.Pull).ratio)
}
