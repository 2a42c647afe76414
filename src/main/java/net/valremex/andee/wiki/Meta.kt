package net.valremex.andee.wiki

/** A note's metadata. */
data class Meta(
    val id: String,
    val title: String,
    val kind: String,
    val status: Status,
    val level: Level,
    val where: String,
    val ref: String,
    val source: String,
    val summary: String,
    val version: Int,
    val updated: Long,
    val links: List<String>,
    /** ms of the last check. */
    val verified: Long,
    val byUser: Boolean,
    /** The reason this entry holds. */
    val reason: String,
    /** Who wrote it. */
    val madeBy: String,
)
