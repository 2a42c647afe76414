/*
 * Orders Memory values by type, in ascending natural String order.
 */
package net.valremex.andee.config

class NotebookBookRecordForReviewSortedBy1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as Memory).type, (b as Memory).type)
}
