/*
 * The launcher screen. It builds the stage pane from StageView with the pet standing over it and the
 * PageBar on top, the timeline from ChatHistory (assistant lines through MarkdownView), the work card
 * fed by PhoneWorkLog, and the nudge bubbles of NudgeUi over the whole screen. The text field's line
 * goes into ChatHistory and to the brain; the answer lands in ChatHistory and so in the timeline,
 * and is spoken. Paired devices' requests run on the brain (a friend's through GuestHost), and so
 * do the notifications NotifyListener hands in that answer tasks or fall under the notify rule. The
 * device's apps are scanned onto the gear shelf at start, and again before a turn once a day old.
 * TimedWork, started here, acts when time passes: due todos, plan bubbles, PlanMind and Heartbeat.
 */
package net.valremex.andee

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import net.valremex.andee.config.Notebook
import net.valremex.andee.config.NotifyRuleTool
import net.valremex.andee.config.Stage
import net.valremex.andee.pet.PetMind
import net.valremex.andee.ui.CardUi
import net.valremex.andee.ui.ChatHistory
import net.valremex.andee.ui.MarkdownView
import net.valremex.andee.ui.NudgeUi
import net.valremex.andee.ui.OnboardingState
import net.valremex.andee.ui.PageBar
import net.valremex.andee.ui.PhonePetView
import net.valremex.andee.ui.PhoneTimeline
import net.valremex.andee.ui.PhoneWorkLog
import net.valremex.andee.ui.StageView
import net.valremex.andee.ui.WorkCardView
import net.valremex.andee.brain.AndroidBrainHost
import net.valremex.andee.brain.GuestHost
import net.valremex.andee.brain.LocalBrain
import net.valremex.andee.brain.NotifyTasks
import net.valremex.andee.brain.NudgeBook
import net.valremex.andee.brain.Source
import net.valremex.andee.config.VoiceConfig
import net.valremex.andee.device.AndroidPeers
import net.valremex.andee.device.GearScan
import net.valremex.andee.device.NotifyListener
import net.valremex.andee.market.MarketTools
import net.valremex.andee.net.CallExtensionRegistry
import net.valremex.andee.net.CommandDispatcher
import net.valremex.andee.peer.PeerProtocol
import net.valremex.andee.peer.PeerStore
import net.valremex.andee.peer.PeerTasks
import net.valremex.andee.tts.Speech
import org.json.JSONObject

/** The app's one screen: stage, pet, timeline and the line to Andee. */
class MainActivity : Activity() {

    lateinit var stage: StageView
    lateinit var pet: PhonePetView
    lateinit var pageBar: PageBar
    lateinit var workCard: WorkCardView.Card
    lateinit var timeline: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var input: EditText
    private lateinit var timed: TimedWork

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ChatHistory.init(this)
        PhoneWorkLog.attach(this)

        // The stage pane: the bar on top, the stage below it, the pet and the work card over it.
        val pane = requireViewById<FrameLayout>(R.id.stage_pane)
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        pageBar = PageBar(this, Stage.current(this)?.title?.ifBlank { null } ?: getString(R.string.app_name)) {
            pane.visibility = android.view.View.GONE
        }
        stage = StageView(this).apply { onOpenChat = { pane.visibility = android.view.View.GONE } }
        column.addView(pageBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        column.addView(stage, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        pane.addView(column)
        pet = PhonePetView(this)
        pane.addView(pet, FrameLayout.LayoutParams((120 * resources.displayMetrics.density).toInt(),
            (160 * resources.displayMetrics.density).toInt(), android.view.Gravity.BOTTOM or android.view.Gravity.END))
        workCard = WorkCardView.Card(this)
        pane.addView(workCard, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM))
        Stage.setListener {
            runOnUiThread {
                stage.refresh()
                Stage.current(this)?.title?.takeIf { it.isNotBlank() }?.let { pageBar.setTitle(it) }
                pane.visibility = android.view.View.VISIBLE
            }
        }

        // The timeline: what ChatHistory holds, and each line it adds.
        timeline = requireViewById(R.id.timeline)
        scroll = requireViewById(R.id.timeline_scroll)
        ChatHistory.snapshot().forEach { show(it) }
        ChatHistory.setListener { e ->
            runOnUiThread {
                if (e == null) { timeline.removeAllViews(); ChatHistory.snapshot().forEach { show(it) } } else show(e)
            }
        }

        // Nudges open as bubbles over the screen while it is up.
        val root = requireViewById<FrameLayout>(R.id.root)
        CardUi.attach(root)
        NudgeUi.init(
            gate = { if (hasWindowFocus() || !isFinishing) NudgeUi.Gate.SHOW else NudgeUi.Gate.WAIT },
            onAnswer = { n, b -> send(NudgeBook.answerText(n, b), record = false) },
            onMute = { n -> timed.muted += n.kind; PhoneTimeline.body(PhoneTimeline.Body.BUBBLE_MUTED, n.text, n.kind) },
            onOutcome = { n, how, b -> runCatching { Notebook.plans(this).recordOutcome(n, how, b) } },
        )

        input = requireViewById(R.id.input)
        requireViewById<Button>(R.id.send).setOnClickListener {
            val t = input.text.toString().trim()
            if (t.isNotEmpty()) { input.setText(""); send(t, record = true) }
        }
        peers.tasks.brain = peerBrain
        peers.startIfEnabled()
        timed = TimedWork(applicationContext, brain, host::todoStillActive, ::answer).apply { start() }
        // The device's apps go on the gear shelf; the scan reads the package manager, so off the main thread.
        Thread { GearScan.scan(applicationContext) }.start()
        NotifyListener.posted = ::notified
        if (!OnboardingState.isComplete(this)) OnboardingState.setPage(this, OnboardingState.page(this))
    }

    /** One timeline row: markdown for Andee's answers, plain text for the rest. */
    private fun show(e: ChatHistory.Entry) {
        val v = when (e.role) {
            ChatHistory.Role.ASSISTANT -> MarkdownView.build(this, e.text)
            ChatHistory.Role.USER -> TextView(this).apply { text = "› ${e.text}" }
            ChatHistory.Role.EVENT -> TextView(this).apply { text = e.text; alpha = 0.7f }
        }
        timeline.addView(v)
        scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    /** The user's line: into the chat (unless it is already there) and on to the brain. */
    private fun send(text: String, record: Boolean) {
        if (record) ChatHistory.addUser(text)
        // An exit phrase only stops Andee speaking.
        if (Speech.heard(text)) return
        pet.setStatePose(PetMind.statePose(net.valremex.andee.ui.ball.Mood.THINKING, null, acting = false, holding = false))
        // The turn blocks, so it runs off the main thread; its answer goes into the chat.
        Thread {
            GearScan.scanIfDayOld(applicationContext)
            answer(brain.handle(text))
            runOnUiThread { pet.setStatePose(null) }
        }.start()
    }

    /** A turn's answer: into the chat, and spoken unless it failed. */
    private fun answer(out: LocalBrain.Outcome) {
        ChatHistory.addAssistant(out.text)
        if (!out.failed) Speech.say(this, out.text)
    }

    /**
     * A notification from another app: one untrusted notify turn on its words when it answers
     * tasks (shown as TASK_ANSWERED) or a notify rule is set; otherwise its sender is recorded.
     */
    private fun notified(n: JSONObject) {
        val book = Notebook.notebook(this)
        val rule = Notebook.notifyRule(this).text()
        if (rule.isEmpty() && NotifyTasks.awaited(book, n).isEmpty()) { NotifyTasks.told(book, n); return }
        val t = NotifyTasks.turn(book, n)
        NotifyTasks.answeredEvents(t).forEach { host.event(it) }
        val text = "${n.optString("title")}: ${n.optString("text")}${t.extra}" +
            if (rule.isEmpty()) "" else "\n\nThe user's standing instruction for notifications: $rule"
        Thread { ChatHistory.addAssistant(brain.handle(text, "notify", untrusted = true, source = t.source).text) }.start()
    }

    internal val peers: AndroidPeers by lazy { AndroidPeers(applicationContext) }
    private val host: AndroidBrainHost by lazy {
        val app = applicationContext
        val registry = CallExtensionRegistry()
        val market = MarketTools(app)
        val dispatcher = CommandDispatcher(Notebook.lifeTools(app), Notebook.gear(app), Notebook.plans(app),
            notifyRule = NotifyRuleTool(Notebook.notifyRule(app), { VoiceConfig.notifications(app) },
                { VoiceConfig.enableNotifications(app) }),
            stage = Stage.store(app), registry = registry, scenes = Notebook.notebook(app), market = market)
        AndroidBrainHost(app, dispatcher, registry, market, peers)
    }

    /** The brain: LocalBrain over the app's host, its work steps feeding the live work log. */
    val brain: LocalBrain by lazy { LocalBrain(host, { VoiceConfig.brainConfig(applicationContext) }, PhoneWorkLog::on) }

    /** A friend's device's requests run on a brain of their own, through GuestHost. */
    private val guestBrain: LocalBrain by lazy { LocalBrain(GuestHost(host), { VoiceConfig.brainConfig(applicationContext) }) }

    /**
     * Requests from paired devices run as work turns, framed by PeerTasks; their answers come back
     * to the chat and the brain, and answer the waits on that friend.
     */
    private val peerBrain = object : PeerTasks.Brain {
        override fun answered(from: PeerProtocol.Peer, trust: PeerStore.Trust, task: String, report: String, done: Boolean) {
            ChatHistory.addEvent("peer", "${from.name}: $report", task)
            val answered = Notebook.tasks(applicationContext).friendAnswered(from.name, report)
            NotifyTasks.answeredEvents(NotifyTasks.Turn(Source(kind = "friend", sender = from.name), "", answered)).forEach { host.event(it) }
            brain.work(PeerTasks.answerText(from, trust, task, report, done), "peer", trust != PeerStore.Trust.OWN) {
                ChatHistory.addAssistant(it.text)
            }
        }

        override fun run(from: PeerProtocol.Peer, trust: PeerStore.Trust, text: String,
                         reply: (String?) -> Unit, decline: (String) -> Unit): Boolean {
            if (VoiceConfig.brainConfig(applicationContext).apiKey.isEmpty()) return false
            val own = trust == PeerStore.Trust.OWN
            val framed = if (own) PeerTasks.ownTaskText(from, peers.tasks.platformOf(from.id), text)
                else PeerTasks.friendTaskText(from, text)
            (if (own) brain else guestBrain).work(framed, "peer", !own, Source(kind = "friend", sender = from.name)) {
                if (it.failed) decline(it.text) else reply(it.summary)
            }
            return true
        }
    }

    override fun onDestroy() {
        timed.stop()
        ChatHistory.setListener(null)
        NotifyListener.posted = null
        Stage.setListener(null)
        CardUi.attach(null)
        Speech.stop()
        super.onDestroy()
    }
}
