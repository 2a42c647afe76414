/*
 * Holds at most one waiting nudge and one bubble on screen, and pump() moves a nudge from waiting
 * to showing. post() and dismissAll() run their work on the main-looper handler. pump() checks
 * expiry first, then whether a bubble is already up, then asks the gate. WAIT, and a bubble that
 * closes as busy or superseded, reschedule the same retry runnable RETRY_MS later. When a bubble
 * closes, finish() reports the outcome and sends answers and mutes to the callbacks that init()
 * wires in. init() should run first, because until then the gate answers WAIT and answers go
 * nowhere.
 */
package net.valremex.andee.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import net.valremex.andee.brain.Nudge

/**
 * The screen seam for proactive nudges: each one lands on screen as a bubble.
 *
 * Whether a bubble may open at this instant is decided by the host through the [Gate]
 * closure, which is asked before every show. [Gate.WAIT] keeps the nudge held and looks
 * again shortly; nothing opens while another bubble of ours is still showing.
 *
 * There is no queue: one nudge is held at a time, and a newer one replaces it.
 */
object NudgeUi {

    private const val TAG = "Nudge"
    private const val RETRY_MS = 5_000L
    // Bubbles with buttons stay up longer, so there is time to read and answer them.
    private const val STAY_BUTTONS_MS = 30_000L
    private const val STAY_TEXT_MS = 12_000L

    enum class Gate {
        /** Clear to show one now. */ SHOW,
        /** Not now — hold it and look again shortly. */ WAIT,
        /** Don't show it; record it on the timeline and report it as logged. */ LOG,
    }

    /** Wraps a nudge, so it is recorded on the timeline at most once. */
    private class Slot(val n: Nudge, var recorded: Boolean = false)

    private val main = Handler(Looper.getMainLooper())
    /**
     * The default gate answers WAIT, so a nudge posted before init() keeps retrying every RETRY_MS
     * until it expires.
     */
    private var gate: () -> Gate = { Gate.WAIT }
    private var onAnswer: (Nudge, String?) -> Unit = { _, _ -> }
    private var onMute: (Nudge) -> Unit = {}
    private var onOutcome: (Nudge, String, String?) -> Unit = { _, _, _ -> }

    private var held: Slot? = null
    private var showing: Slot? = null

    /**
     * This is a single Runnable instance, so one removeCallbacks(retry) cancels any pending retry.
     */
    private val retry = Runnable { pump() }

    /** Wire the gate, the answer and mute callbacks, and the outcome listener. */
    fun init(
        gate: () -> Gate,
        onAnswer: (Nudge, String?) -> Unit,
        onMute: (Nudge) -> Unit,
        onOutcome: (Nudge, String, String?) -> Unit = { _, _, _ -> },
    ) { this.gate = gate; this.onAnswer = onAnswer; this.onMute = onMute; this.onOutcome = onOutcome }

    /**
     * Hand in a nudge. It replaces anything held — one at a time — and is shown as
     * soon as the gate allows, which may be now or after a few retries.
     */
    fun post(n: Nudge) {
        main.post {
            // The replaced nudge only gets this log line; onOutcome is never called for it.
            held?.let { Log.i(TAG, "replaced a held bubble: ${it.n.text}") }
            held = Slot(n)
            pump()
        }
    }

    /**
     * Drop the held nudge, reporting it to [onOutcome] as "dismissed", and take down
     * the bubble on screen if it is ours.
     */
    fun dismissAll() {
        main.post {
            main.removeCallbacks(retry)
            held?.let { onOutcome(it.n, "dismissed", null) }
            held = null
            // Only take the bubble down if it is ours. If a different overlay is
            // up, it is not ours to close.
            if (showing != null && CardUi.isBubbleUp()) CardUi.dismissCurrent()
        }
    }

    private fun pump() {
        // Any pending retry is cancelled first, so a pump started by post() or by a closing bubble
        // never leaves a second timer running.
        main.removeCallbacks(retry)
        val slot = held ?: return
        val n = slot.n
        val now = System.currentTimeMillis()
        // Expiry is checked before the showing test, so a nudge that expires behind an open bubble
        // is reported "expired" on the next pump.
        if (now >= n.expiresAt) {                       // went stale while waiting
            Log.i(TAG, "expired before it could be shown: ${n.text}")
            held = null
            onOutcome(n, "expired", null)
            return
        }
        // No retry is scheduled here; the close callback of the showing bubble calls pump or
        // schedules the retry.
        if (showing != null) return                     // already up; we look again when it falls
        when (gate()) {
            Gate.WAIT -> main.postDelayed(retry, RETRY_MS)
            Gate.LOG -> {                               // not shown, only recorded
                held = null
                record(slot)
                onOutcome(n, "logged", null)
            }
            Gate.SHOW -> {
                // held is cleared before the bubble opens, so a post() during display becomes the
                // next held nudge and does not touch the one on screen.
                held = null; showing = slot
                CardUi.bubble(
                    n.text,
                    n.buttons,
                    if (n.buttons.isEmpty()) STAY_TEXT_MS else STAY_BUTTONS_MS,
                ) { r ->
                    showing = null
                    // A bubble that reported "busy" was never shown: don't record it.
                    if (r.how != "busy") record(slot)
                    finish(slot, r)
                    // Pump the next one, unless this one is busy or was superseded and
                    // is held again: then look again after a delay.
                    if (r.how != "busy" && (r.how != "superseded" || held == null)) pump()
                    else main.postDelayed(retry, RETRY_MS)
                }
            }
        }
    }

    /** Put the bubble on the phone timeline, exactly once. */
    private fun record(slot: Slot) {
        // This guard makes recording happen once per Slot: a superseded bubble is recorded, held
        // again and shown later, and it still gets only one timeline entry.
        if (slot.recorded) return
        slot.recorded = true
        // With no app context nothing is written, but the slot stays marked as recorded.
        ChatHistory.appContextOrNull()?.let { PhoneTimeline.bubble(it, slot.n.text) }
    }

    private fun finish(slot: Slot, r: CardUi.Result) {
        val n = slot.n
        Log.i(TAG, "${r.how}${r.button?.let { " [$it]" } ?: ""}: ${n.text}")
        // Every close result, busy and superseded included, reaches onOutcome before any answer or
        // mute callback.
        onOutcome(n, r.how, r.button)
        when (r.how) {
            // Keep it for the next gap, but only if nothing newer has arrived in the
            // meantime (newest wins, nothing stacks).
            "superseded", "busy" -> if (held == null) held = slot
            // A button choice is an answer, unless it is the dismiss choice.
            "button" -> {
                // A button result with no button name ends here without an answer.
                val b = r.button ?: return
                if (b == n.dismiss) return          // dismissing is not an answer
                ChatHistory.addUser(b)              // so the chat history shows what was chosen
                onAnswer(n, b)
            }
            "body" -> if (n.buttons.isNotEmpty()) onAnswer(n, null)
            "mute" -> onMute(n)
        }
    }
}
