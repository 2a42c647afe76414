/*
 * PageThumbs: a page that reports finished after its job has timed out writes no thumbnail.
 */
package net.valremex.andee.ui

import android.app.Activity
import android.graphics.Bitmap
import android.webkit.WebView
import android.widget.FrameLayout
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PageThumbsTest {
    @Test fun lateFinishAfterTimeoutWritesNoThumbnail() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = FrameLayout(activity).also { activity.setContentView(it) }
        val page = File(activity.filesDir, "late/index.html").apply { parentFile!!.mkdirs(); writeText("<p>hi</p>") }
        val got = mutableListOf<Bitmap?>()
        // request adds a WebView to host as its first child; each result passed to the callback is
        // recorded in got.
        PageThumbs.request(host, page) { got += it }
        val web = host.getChildAt(0) as WebView
        val client = shadowOf(web).webViewClient
        // Six seconds of main-looper time pass without the page finishing, so the job times out
        // and hands the callback a single null.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        assertEquals(1, got.size)
        assertNull(got[0])
        // Calling onPageFinished by hand afterwards acts as the late finish, and the looper is
        // idled so that anything it posts gets to run.
        client.onPageFinished(web, page.toURI().toString())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Even after that late finish, no thumbnail file exists for the page.
        assertFalse(PageThumbs.fileFor(page).exists())
    }
}
