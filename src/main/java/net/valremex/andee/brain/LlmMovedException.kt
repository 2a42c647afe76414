package net.valremex.andee.brain

/**
 * The backend did not answer as an API. [code] is the HTTP status, [where]
 * an optional location and [sample] an optional piece of what came back.
 */
class LlmMovedException(val code: Int, val where: String, val sample: String = "") :
    IllegalStateException(
        "the backend did not answer as an API " +
        "(HTTP $code" + (if (where.isNotEmpty()) " → $where" else "") +
        (if (sample.isNotEmpty()) ": $sample" else "") + ")",
    )
