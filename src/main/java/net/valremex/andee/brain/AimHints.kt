/*
 * Decides, after a tap-like tool call returns, whether to warn the model that the tap did nothing,
 * and also holds the refusal wording for over-tapped spots. isTap sorts method names; afterTap
 * reads screen_changed and picks a message by tap kind. The caller keeps the miss counter, and
 * nothing here holds state.
 */
package net.valremex.andee.brain

import org.json.JSONObject

/**
 * Hints about *aiming taps*.
 *
 *  1. Did a tap actually land? ([isTap] + [afterTap]) — when a tap left the
 *     screen unchanged, the hint points the model at the vision `tap_target`.
 *  2. [REPEAT_REFUSED] and [REFUSED_WAY_OUT] are the texts for a spot that has
 *     been tapped too many times.
 */
object AimHints {
    /** Coordinate taps the grid is used for. */
    private val COORD_TAPS = setOf("screen.tap", "screen.long_press")

    /** Element-id taps that may miss the true control underneath. */
    private val ID_TAPS = setOf("screen.tap_id", "screen.long_press_id")

    /**
     * Vision-aimed tap. It counts as a tap but belongs to neither set, so afterTap gives it its
     * own branch.
     */
    private const val TARGET = "screen.tap_target"

    /** Refusal text for a spot that has been tapped too many times. */
    const val REPEAT_REFUSED = "refused: this spot has been tapped too many times"

    /** Points the model at tap_target as another way in. */
    const val REFUSED_WAY_OUT = " You have not run out of ways: use tap_target and describe the element " +
        "(its text, placeholder or icon, and where it is) — a vision model aims more finely than the grid. " +
        "Ask the user only if that fails too."

    /**
     * True only for the four names in the two sets and for TARGET.
     */
    fun isTap(method: String) = method in COORD_TAPS || method in ID_TAPS || method == TARGET

    /**
     * Given that [method] just returned a result, return a hint worth showing the
     * model, or null when there is nothing to warn about.
     *
     * [missesInARow] is how many coordinate taps in a row left the screen
     * unchanged.
     */
    fun afterTap(method: String, result: JSONObject, missesInARow: Int): String? {
        // Warns only when screen_changed is present and reads as false. A missing key, or a value
        // optBoolean reads as true, returns null.
        if (!result.has("screen_changed") || result.optBoolean("screen_changed", true)) return null
        // Coordinate taps warn only from the second miss in a row: missesInARow 1 gives null, and
        // 2 gives a message naming 2. ID taps and tap_target warn on the first unchanged screen.
        return when (method) {
            TARGET -> {
                // A missing or empty "saw" becomes the word it, giving tapped "it".
                val saw = result.optString("saw").ifEmpty { "it" }
                "tap_target found and tapped \"$saw\" but nothing changed. Check you named the thing " +
                    "that takes the click: a send/Reply button is greyed out and inert until its box " +
                    "has text, so to type, name the input box itself (its placeholder text). " +
                    "Describe it differently rather than giving up on tap_target."
            }
            in ID_TAPS -> "The element list has this element but tapping it changed nothing — " +
                "on web pages the real control is often drawn inside or on top of what accessibility " +
                "lists (rich-text editors especially). Next, use tap_target and describe the thing " +
                "you see (its text, its placeholder), not the grid."
            in COORD_TAPS -> if (missesInARow >= 2) {
                "$missesInARow coordinate taps in a row changed nothing. The target is probably thinner " +
                    "than the cell part you are naming (a one-line input box, a small icon), so the grid " +
                    "keeps landing beside it. Use tap_target: describe the element in words and a vision " +
                    "model aims at it far more finely than a grid cell."
            } else null
            else -> null
        }
    }
}
