/*
 * MarkdownView renders a reply's markdown through Md: a heading, a list item and bold text.
 */
package net.valremex.andee.ui

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MarkdownViewTest {
    @Test fun rendersHeadingItemAndBold() {
        val ctx = RuntimeEnvironment.getApplication()
        // Each markdown block becomes one child: the heading becomes a TextView and the list item
        // becomes a LinearLayout.
        val v = MarkdownView.build(ctx, "# Plan\n\n- buy **milk**") as ViewGroup
        assertEquals(2, v.childCount)
        val h = v.getChildAt(0) as TextView
        assertEquals("Plan", h.text.toString())
        // The heading's text size must be larger than that of the list item's body text.
        assertTrue(h.textSize > (v.getChildAt(1) as LinearLayout).getChildAt(1).let { (it as TextView).textSize })
        val item = v.getChildAt(1) as LinearLayout
        // The item row is the bullet TextView followed by the body TextView.
        assertEquals("•", (item.getChildAt(0) as TextView).text.toString())
        val body = (item.getChildAt(1) as TextView).text as Spanned
        assertEquals("buy milk", body.toString())
        // The ** markers are gone from the text, and exactly one bold StyleSpan covers just
        // "milk".
        val bold = body.getSpans(0, body.length, StyleSpan::class.java).single()
        assertEquals(Typeface.BOLD, bold.style)
        assertEquals("milk", body.subSequence(body.getSpanStart(bold), body.getSpanEnd(bold)).toString())
    }
}
