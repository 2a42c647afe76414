package net.valremex.andee.wiki

/** Raised when a wiki home is unavailable. */
class WikiUnavailable(message: String) : RuntimeException(message)
