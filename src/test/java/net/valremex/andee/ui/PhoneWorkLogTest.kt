/*
 * PhoneWorkLog's live rows and the work card that shows them: rows drip in again when a new task
 * starts or ends while earlier rows were still queued, a blank reply adds no row, and a card that
 * leaves its window and comes back keeps refreshing its status clock.
 */
package net.valremex.andee.ui

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import java.util.concurrent.TimeUnit
import net.valremex.andee.brain.WorkStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["net.valremex.andee"])
class PhoneWorkLogTest {
    private fun texts() = PhoneWorkLog.lines.map { it.text }

    @Test fun rowsDripAgainWhenANewTaskStartsMidDrip() {
        PhoneWorkLog.attach(RuntimeEnvironment.getApplication())
        PhoneWorkLog.on(WorkStep.Start)
        PhoneWorkLog.on(WorkStep.Action(1, "open"))
        PhoneWorkLog.on(WorkStep.Action(1, "tap"))
        shadowOf(Looper.getMainLooper()).idle()
        // "tap" is still queued when the next task starts.
        PhoneWorkLog.on(WorkStep.Start)
        PhoneWorkLog.on(WorkStep.Action(1, "type"))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(listOf("type"), texts())
        // The same after a task that finishes mid-drip.
        PhoneWorkLog.on(WorkStep.Action(2, "scroll"))
        PhoneWorkLog.on(WorkStep.Action(2, "swipe"))
        shadowOf(Looper.getMainLooper()).idle()
        PhoneWorkLog.on(WorkStep.Done(2, 0, 10))
        PhoneWorkLog.on(WorkStep.Start)
        PhoneWorkLog.on(WorkStep.Action(1, "read"))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(listOf("read"), texts())
    }

    @Test fun blankReplyAddsNoRow() {
        PhoneWorkLog.attach(RuntimeEnvironment.getApplication())
        PhoneWorkLog.on(WorkStep.Start)
        PhoneWorkLog.on(WorkStep.Said(1, " \n "))
        PhoneWorkLog.on(WorkStep.Said(1, "\n  All done. \nmore"))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(listOf("All done."), texts())
    }

    @Test fun cardStatusKeepsTickingAfterReattach() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = FrameLayout(activity).also { activity.setContentView(it) }
        val card = WorkCardView.Card(activity).also { host.addView(it) }
        PhoneWorkLog.attach(activity)
        PhoneWorkLog.on(WorkStep.Start)
        shadowOf(Looper.getMainLooper()).idle()
        val status = (card.getChildAt(0) as ViewGroup).getChildAt(1) as TextView
        host.removeView(card)
        host.addView(card)
        val shown = status.text.toString()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertNotEquals(shown, status.text.toString())
    }
}
