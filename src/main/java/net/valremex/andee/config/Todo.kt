package net.valremex.andee.config

/**
 * 待辦：一筆單次（at）或依 cron 表達式排程的工作，連同上一次執行的結果與目前狀態。
 */
data class Todo(
  val id: String,
  val what: String,
  val mode: String,
  val at: Long,
  val cronExpr: String,
  val nextRunAt: Long,
  val lastRunAt: Long,
  val lastStatus: String,
  val lastError: String,
  val status: String,
  val createdAt: Long,
  /** 這筆待辦是否來自不受信任的來源；預設 false。 */
  val untrusted: Boolean = false,
  /** 附帶的一句提示；空字串表示不需要。 */
  val nudge: String = "",
)
