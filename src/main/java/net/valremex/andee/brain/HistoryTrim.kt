/*
 * Picks which history messages to drop so the count fits a limit, removing whole groups from index
 * 1 onward.
 */
package net.valremex.andee.brain

/**
 * Trim a history so it stays under a limit without cutting a message group
 * in two. [boundary] marks the messages that start a group; groups are
 * dropped whole, oldest first.
 */
object HistoryTrim {

    /**
     * Indexes to drop from a history whose index 0 is the leading system
     * prompt and is always kept. Dropping stops before the newest marked
     * message and before [keepFrom]. Empty when within [max] or when no
     * message after index 0 is marked.
     */
    fun dropIndexes(boundary: List<Boolean>, max: Int, keepFrom: Int = Int.MAX_VALUE): List<Int> {
        if (boundary.size <= max) return emptyList()
        val pin = (boundary.lastIndex downTo 1).firstOrNull { boundary[it] } ?: return emptyList()
        val dropTo = minOf(pin, keepFrom) // the newest marked message is never dropped
        val drop = ArrayList<Int>()
        var i = 1
        var n = boundary.size
        // Each pass drops index i even if unmarked, then every following unmarked index; marks
        // T,F,T,F,F,T,F with max 4 drop 1, then 2,3,4, leaving three.
        while (n > max && i < dropTo) {
            drop.add(i)
            n--
            i += 1
            while (i < dropTo && !boundary[i]) { drop.add(i); n--; i += 1 }
        }
        return drop
    }
}
