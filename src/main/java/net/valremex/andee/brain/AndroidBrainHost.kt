/*
 * Adapts the brain's host interface to Android by reading app configuration, notebook stores, chat
 * history, peers and the stage through the application context, mostly returning prompt-ready
 * index strings. The set of tools offered combines built-in schemas, the extension registry and
 * market tools, plus peer task tools only when at least one peer is stored. methodOf resolves a
 * tool name through those same sources in a fixed order. dispatch records the call id in Notebook,
 * then sends peer.* methods through turn guards to peer tasks and every other method to the
 * command dispatcher.
 */
package net.valremex.andee.brain

import android.content.Context
import android.util.Log
import net.valremex.andee.R
import net.valremex.andee.config.Notebook
import net.valremex.andee.config.Stage
import net.valremex.andee.config.VoiceConfig
import net.valremex.andee.device.AndroidPeers
import net.valremex.andee.i18n.AppLocale
import net.valremex.andee.market.MarketTools
import net.valremex.andee.net.CallExtensionRegistry
import net.valremex.andee.net.CommandDispatcher
import net.valremex.andee.net.ToolSchemas
import net.valremex.andee.net.TurnGuards
import net.valremex.andee.peer.PeerTasks
import net.valremex.andee.ui.ChatHistory
import net.valremex.andee.ui.PhoneTimeline
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * BrainHost 的安卓实现：向大脑提供配置、笔记本与聊天历史的索引，并分发工具调用。
 *
 * [context] 只保留 applicationContext。
 */
class AndroidBrainHost(
    context: Context,
    private val dispatcher: CommandDispatcher,
    private val registry: CallExtensionRegistry,
    private val market: MarketTools,
    private val peers: AndroidPeers
) : BrainHost {
    /**
     * Maps the key to a string resource id via res, then formats it with args under the app's
     * chosen locale.
     */
    override fun text(key: BrainText, vararg args: Any) =
        AppLocale.str(ctx, res(key), *args)
    override fun locale(): Locale = AppLocale.localeOf(ctx)
    override fun logInfo(tag: String, msg: String) { Log.i(tag, msg) }
    /**
     * Uses the two-argument Log overload when there is no throwable, so the stack trace is logged
     * only when one is given.
     */
    override fun logWarn(tag: String, msg: String, t: Throwable?) { if (t == null) Log.w(tag, msg) else Log.w(tag, msg, t) }
    override fun logError(tag: String, msg: String, t: Throwable?) { if (t == null) Log.e(tag, msg) else Log.e(tag, msg, t) }
    /**
     * Only the application context is kept, so no shorter-lived context passed to the constructor
     * is retained. The functions above read ctx only when called, after construction has set it.
     */
    private val ctx: Context = context.applicationContext

    // ── 配置 ────────────────────────────────────────────────

    override fun maxSteps(): Int = VoiceConfig.maxSteps(ctx)

    override fun activeSceneName(): String = VoiceConfig.activeScene(ctx)

    override fun persona(): String = VoiceConfig.characterPersona(ctx)

    override fun guard(): String = Notebook.guard(ctx).text()

    override fun touchActivity() = Notebook.touchActivity(ctx)

    // ── 笔记本检索面 ─────────────────────────────────────────

    override fun notebookIndex(): String = Notebook.indexForPrompt(ctx)

    override fun reviewRecord(): String = Notebook.recordForReview(ctx)

    override fun todoStillActive(id: String): Boolean =
        Notebook.todoById(ctx, id)?.status == "active"

    // ── 场景器官（scene）

    override fun scenesIndex(): String = Notebook.scenesForPrompt(ctx)

    override fun scene(name: String) = Notebook.scene(ctx, name)

    // ── 当轮历史（不含事件条目）────────────────────────────

    override fun scrollback(): List<ScrollRow> =
        ChatHistory.snapshot().filter { it.role != ChatHistory.Role.EVENT }.map {
            // A role that is neither USER nor ASSISTANT gets false for both flags.
            ScrollRow(it.role == ChatHistory.Role.USER, it.role == ChatHistory.Role.ASSISTANT,
                it.text, it.ts, it.topicId, it)
        }

    override fun pagesIndex(): String = ChatHistory.indexForPrompt()

    override fun gearIndex(): String = dispatcher.gearShelf.indexForPrompt()

    override fun planIndex(): String = Notebook.plans(ctx).indexForPrompt()

    override fun friendsIndex(): String = peers.tasks.indexForPrompt()

    override fun topicsIndex(): String = ChatHistory.topicsForPrompt()

    override fun event(e: BrainEvent) { PhoneTimeline.brain(ctx, e) }

    // ── 记忆域索引 ──────────────────────────────────────────

    override fun selfIndex(): String = Notebook.selfhood(ctx).indexForPrompt(ownerName = Notebook.people(ctx).ownerName())

    override fun tasksIndex(): String = Notebook.tasks(ctx).indexForPrompt()

    override fun peopleIndex(sourcePerson: String?): String = Notebook.notebook(ctx).peopleIndex(sourcePerson)

    override fun wikiIndex(): String = Notebook.wiki(ctx).indexForPrompt()

    override fun stageIndex(): String = Stage.indexForPrompt(ctx)

    override fun foldTopic(title: String, summary: String, rows: List<ScrollRow>, text: String): FoldedTopic? {
        // The cast assumes the rows came from scrollback. A row whose handle is not a
        // ChatHistory.Entry throws ClassCastException here.
        val said = rows.map { it.handle as ChatHistory.Entry }
        // 把所选条目与其间的事件条目一起按 id 排序后折叠
        val entries = (said + ChatHistory.eventsWithin(said)).sortedBy { it.id }
        // Returns null whenever ChatHistory refuses the fold. Only the id, title and summary of
        // the folded topic are passed back.
        val t = ChatHistory.foldTopic(title, summary, entries, text, null) ?: return null
        return FoldedTopic(t.id, t.title, t.summary)
    }

    // ── 工具：可用面 ────────────────────────────────────────

    override fun toolLists(): List<org.json.JSONArray> {
        // With no stored peers this stays null, and listOfNotNull leaves peer tools out of the
        // result entirely.
        val peersTools = if (peers.store.all().isNotEmpty()) PeerTasks.TOOLS else null
        return listOfNotNull(
            // screen.drag 不暴露；screen.tap_target 仅在配置了可用的定位模型时暴露
            ToolSchemas.subset {
                if (it == "screen.drag") return@subset false
                if (it == "screen.tap_target") {
                    // The brain config and locator model are read only for screen.tap_target. When
                    // Locator finds no usable model, that tool is left out of the subset.
                    val cfg = VoiceConfig.brainConfig(ctx)
                    if (Locator.modelFor(cfg, VoiceConfig.locatorModel(ctx)) == null) return@subset false
                }
                true
            },
            registry.tools(), market.tools(), peersTools
        )
    }

    /**
     * Precedence is schema methods, then registry, then market, then PeerTasks. A name known to
     * both the registry and the market resolves through the registry first. The result is null if
     * no source knows the name.
     */
    override fun methodOf(toolName: String): String? =
        ToolSchemas.methodOf(toolName)
            ?: toolName.takeIf { registry.hasMethod(it) }
            ?: toolName.takeIf { market.hasMethod(it) }
            ?: PeerTasks.methodOf(toolName)

    // ── 工具：执行 ──────────────────────────────────────────

    @Throws(InterruptedException::class, JSONException::class)
    override fun dispatch(method: String, params: JSONObject, callId: String, silent: Boolean, untrusted: Boolean,
                          source: Source?): Any {
        // 记下正在执行的调用
        Notebook.callBeingRun = callId
        // The prefix is checked on the resolved method name, not on the tool name. For peer
        // methods the turn guard runs before any peer work starts.
        if (method.startsWith("peer.")) {
            // peer.* 先过本轮护栏，再交给跨设备任务处理
            TurnGuards.check(method, silent, untrusted)
            return peers.tasks.dispatch(method, params)
        }
        // All non-peer methods reach the command dispatcher with inner set to true, and the silent
        // and untrusted flags and the turn's source are passed through unchanged.
        return dispatcher.dispatch(method, params, inner = true, silent = silent, untrusted = untrusted, source = source)
    }

    // ── 档案 ────────────────────────────────────────────────

    override fun traceDir(): File = ctx.filesDir

    /**
     * Archives go to a "context" subdirectory of files, while traceDir returns the files directory
     * itself.
     */
    override fun archiveDir(): File = File(ctx.filesDir, CONTEXT_ARCHIVE_DIR)

    /**
     * This when has no else branch, so each BrainText value added later needs its own resource
     * mapping here for the code to compile.
     */
    private fun res(key: BrainText): Int = when (key) {
        BrainText.NO_KEY                -> R.string.brain_no_key
        BrainText.NO_KEY_CODEFLYING     -> R.string.brain_no_key_codeflying
        BrainText.NO_RESULT             -> R.string.brain_no_result
        BrainText.REPEAT_STOP           -> R.string.brain_repeat_stop
        BrainText.MAX_STEPS             -> R.string.brain_max_steps
        BrainText.ERROR                 -> R.string.brain_error
        BrainText.ERROR_400             -> R.string.brain_error_400
        BrainText.ERROR_402             -> R.string.brain_error_402
        BrainText.ERROR_404             -> R.string.brain_error_404
        BrainText.ERROR_MOVED           -> R.string.brain_error_moved
        BrainText.ERROR_429             -> R.string.brain_error_429
        BrainText.ERROR_5XX             -> R.string.brain_error_5xx
        BrainText.ERROR_AUTH            -> R.string.brain_error_auth
        BrainText.ERROR_TIMEOUT         -> R.string.brain_error_timeout
        BrainText.ERROR_NETWORK         -> R.string.brain_error_network
        BrainText.NARRATE_GET_SCREEN    -> R.string.narrate_get_screen
        BrainText.NARRATE_SCREENSHOT    -> R.string.narrate_screenshot
        BrainText.NARRATE_TAP           -> R.string.narrate_tap
        BrainText.NARRATE_LONG_PRESS    -> R.string.narrate_long_press
        BrainText.NARRATE_SWIPE         -> R.string.narrate_swipe
        BrainText.NARRATE_TYPE          -> R.string.narrate_type
        BrainText.NARRATE_SUBMIT        -> R.string.narrate_submit
        BrainText.NARRATE_WAIT          -> R.string.narrate_wait
        BrainText.NARRATE_LAUNCH        -> R.string.narrate_launch
        BrainText.NARRATE_SYSTEM        -> R.string.narrate_system
        BrainText.NARRATE_SHOW_HTML     -> R.string.narrate_show_html
        BrainText.NARRATE_PAGES         -> R.string.narrate_pages
        BrainText.NARRATE_TOPICS        -> R.string.narrate_topics
        BrainText.NARRATE_CAMERA        -> R.string.narrate_camera
        BrainText.NARRATE_DOG           -> R.string.narrate_dog
        BrainText.NARRATE_MARKET_SEARCH -> R.string.narrate_market_search
        BrainText.NARRATE_MARKET_CALL   -> R.string.narrate_market_call
        BrainText.REVIEW_NAME           -> R.string.brain_review_name
        BrainText.NARRATE_DEFAULT       -> R.string.narrate_default
    }
}
