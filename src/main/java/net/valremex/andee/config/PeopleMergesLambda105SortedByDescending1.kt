/*
 * Orders People.Merge values by their at field, with the largest value first.
 */
package net.valremex.andee.config

class PeopleMergesLambda105SortedByDescending1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as People.Merge).at, (a as People.Merge).at)
}
