/*
 * Sets out the calls the brain core makes into its platform: text indexes, tool lists and
 * dispatch, scene lookup, wording and locale, settings, logging, and board events. Most index
 * methods default to "" meaning none, and the turn and event hooks default to no-ops, so a host
 * must implement only the members without bodies.
 */
package net.valremex.andee.brain

import java.io.File
import java.util.Locale
import net.valremex.andee.config.Scene
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 平台回调接口 —— core 的宿主依赖面。
 */
interface BrainHost {
    // ===== 人格 / 工位索引 / 路由 =====
    fun persona(): String
    /**
     * Unlike the index methods that follow, this one has no default, so every host must supply it.
     */
    fun pagesIndex(): String
    /** 脑内维基页索引。空 = 尚无页。 */
    fun wikiIndex(): String { return "" }
    /** 计划节点摘要。空 = 无节点。 */
    fun planIndex(): String { return "" }
    /** 自画像正文。空 = 尚无自画像。 */
    fun selfIndex(): String { return "" }
    /** stage 目录摘要。空 = 无词条。 */
    fun stageIndex(): String { return "" }
    /** tasks 索引。空 = 无。 */
    fun tasksIndex(): String { return "" }
    /** 本轮感知的档案索引。空 = 没档案。 */
    fun gearIndex(): String { return "" }
    /** 好友名录。空 = 没有朋友。 */
    fun friendsIndex(): String { return "" }
    /** 人物索引,可按来源人裁。空 = 无。 */
    fun peopleIndex(sourcePerson: String?): String { return "" }
    /** 复盘记录。空 = 无。 */
    fun reviewRecord(): String { return "" }
    /** 话题索引。 */
    fun topicsIndex(): String
    /** 本次工位执行的守护规则。 */
    fun guard(): String { return "" }
    /**
     * The return type is nullable, so callers must handle a name with no Scene.
     */
    fun scene(name: String): Scene?
    /** 某条待办是否仍有效。默认 true:判不到 = 不判死。 */
    fun todoStillActive(id: String): Boolean { return true }

    // ===== 工具白名单 + 路由 =====
    /** 脑内工具全集。 */
    fun toolLists(): List<JSONArray>
    /** 工作轮切片:按 territory 裁工具。默认透传 toolLists。 */
    fun workTools(territory: String?): List<JSONArray> { return toolLists() }
    /** 工位列表摘要。 */
    fun scenesIndex(): String
    /** 把工具名映射到 method 字符串。null = 无此工具。 */
    fun methodOf(toolName: String): String?
    /** 执行一个工具调用。[source] is who the turn came from. */
    @Throws(InterruptedException::class, JSONException::class)
    fun dispatch(method: String, params: JSONObject, callId: String, silent: Boolean, untrusted: Boolean,
                 source: Source? = null): Any?

    /** 宿主当前场景名。null = 无场景。 */
    fun activeSceneName(): String?

    /** 近期对话行。 */
    fun scrollback(): List<ScrollRow>

    // ===== 平台集成 =====
    /** 笔记索引。 */
    fun notebookIndex(): String
    /**
     * BrainText keys carry no locale, so the host supplies the locale here alongside text().
     */
    fun locale(): Locale

    // ===== 文案 =====
    fun text(key: BrainText, vararg args: Any): String

    // ===== 配置 + 后台 =====
    fun maxSteps(): Int
    /**
     * This is non-null and has no default, unlike archiveDir, so every host must provide a trace
     * directory.
     */
    fun traceDir(): File
    fun archiveDir(): File? { return null }   // 归档目录 · null = 无
    fun touchActivity()
    /**
     * The default "" means no platform-specific prompt text.
     */
    fun platformPrompt(): String { return "" }

    // ===== 日志(走宿主自己的 Log 通道) =====
    fun logError(tag: String, msg: String, t: Throwable? = null)
    fun logWarn(tag: String, msg: String, t: Throwable? = null)
    /**
     * Unlike logError and logWarn, this takes no Throwable.
     */
    fun logInfo(tag: String, msg: String)

    /** 回合开始,kind 区分回合类型。默认 no-op。 */
    fun turnStarted(kind: String) {}

    /** 看板事件:按工具调用判出的领域事件记一条。默认 no-op。 */
    fun event(e: BrainEvent) {}

    /** 对话折叠:标题、摘要、原话行与正文。null = 折叠不成。 */
    fun foldTopic(title: String, summary: String, rows: List<ScrollRow>, text: String): FoldedTopic?
}
