/*
 * Compares plan items by their time text, lexicographically, for sorting.
 */
package net.valremex.andee.config

import kotlin.comparisons.compareValues

private class PlansIndexForPromptSortedBy1 : kotlin.Comparator<Plans.Item> {
    override fun compare(a: Plans.Item, b: Plans.Item): Int {
            // An empty time becomes "99", so it sorts after a time such as "08:30".
            val aTime = if (a.time.isEmpty()) "99" else a.time
            val bTime = if (b.time.isEmpty()) "99" else b.time
            return compareValues(aTime, bTime)
        }
}
