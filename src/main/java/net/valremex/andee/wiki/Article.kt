/*
 * Pairs an article's Meta with its body text.
 */
package net.valremex.andee.wiki

data class Article(val meta: Meta, val body: String)
