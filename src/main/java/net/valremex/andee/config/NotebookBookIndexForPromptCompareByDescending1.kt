/*
 * Orders Memory values by importance, highest first, casting each argument to Memory.
 */
package net.valremex.andee.config

class NotebookBookIndexForPromptCompareByDescending1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as Memory).importance, (a as Memory).importance)
}
