package net.valremex.andee.brain

/**
 * A NUDGE — one small native card over Andee's avatar. Deliberately not speech: output stays the avatar's
 * single voice, this is just another decoration. [text] is one short sentence; [buttons] are ways to answer;
 * [dismiss] is an optional button that must be one of [buttons]. The card outlives the turn until
 * [expiresAt]; [untrusted] marks a nudge made from untrusted input.
 */
data class Nudge(
    val text: String,
    val buttons: List<String>,
    val dismiss: String?,
    val kind: String,
    val expiresAt: Long,
    val untrusted: Boolean,
    /** The plan item this nudge was made for — "" when it was not. */
    val planRef: String = "",
)
