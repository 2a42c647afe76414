package net.valremex.andee.config

/** 場景 — 帶有 prompt 與觸發 App 的一段設定。 */
data class Scene(
  val name: String,
  val title: String,
  val summary: String,
  val prompt: String,
  val triggerApps: List<String>,
  val createdAt: Long,
  val updatedAt: Long,
  val lastUsedAt: Long,
  val uses: Int,
)
