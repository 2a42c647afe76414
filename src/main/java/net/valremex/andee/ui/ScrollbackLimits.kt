/*
 * Holds two shared size caps; TOPIC_TEXT_MAX evaluates to 40,000.
 */
package net.valremex.andee.ui

/**
 * Truncation limits for scrollback content: artifact sources and topic text.
 */
object ScrollbackLimits {
    const val ARTIFACT_SOURCE_MAX = 60_000
    const val TOPIC_TEXT_MAX = 400 * 100
}
