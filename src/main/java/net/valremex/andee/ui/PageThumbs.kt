/*
 * Produces thumbnails of local HTML pages by loading each page in a hidden WebView attached to a
 * caller's view group, drawing it to a bitmap and saving a half-size PNG next to the page.
 * Requests check an in-memory LRU cache keyed by page path, then the PNG on disk. Misses go onto a
 * FIFO queue that pump drains one job at a time, guarded by busy. Each render reports back once,
 * and that callback clears busy and pumps the next job. The queue and flag are plain fields, so
 * all calls stay on the main thread.
 */
package net.valremex.andee.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import java.io.File
import java.io.FileOutputStream

import kotlin.collections.ArrayDeque

/**
 * Renders a small screenshot of each HTML page using an offscreen WebView.
 * One job at a time on a shared queue.
 * Images are cached as PNG next to the page.
 */
object PageThumbs {

    private const val TAG = "PageThumbs"
    private const val WIDTH_DP = 360
    const val ASPECT = 0.80f            // h = ASPECT * w
    private const val SETTLE_MS = 700L  // delay after load before capture
    private const val TIMEOUT_MS = 6000L

    private val main = Handler(Looper.getMainLooper())
    /**
     * Size is counted in bytes through sizeOf; a 540x432 ARGB_8888 thumbnail takes 933,120 bytes,
     * so about 13 fit.
     */
    private val memory = object : LruCache<String, Bitmap>(12 * 1024 * 1024) { // 12 MB
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /**
     * For example, /x/index.html maps to /x/index.thumb.png.
     */
    fun fileFor(page: File) = File(page.parentFile, page.nameWithoutExtension + ".thumb.png")

    /** Returns a cached thumbnail, or null if one has to be rendered. */
    fun cached(page: File): Bitmap? {
        memory.get(page.path)?.let { return it }
        val f = fileFor(page)
        if (!f.exists()) return null
        // A failed decode gives null, which callers treat as a miss and render again.
        val bmp = runCatching { BitmapFactory.decodeFile(f.path) }.getOrNull()
        if (bmp != null) memory.put(page.path, bmp)
        return bmp
    }

    /** Ask for a thumbnail. Called on the main thread; `done` also runs on the main thread. */
    fun request(host: ViewGroup, page: File, done: (Bitmap?) -> Unit) {
        cached(page)?.let { done(it); return }
        queue.addLast(Job(host, page, done))
        pump()
    }

    private class Job(val host: ViewGroup, val page: File, val done: (Bitmap?) -> Unit)

    private val queue = ArrayDeque<Job>()
    private var busy = false

    private fun pump() {
        if (busy) return
        val job = queue.removeFirstOrNull() ?: return
        // A job whose page is gone or whose host has left the window gets null at once, and the
        // next job is tried.
        if (!job.page.exists() || !job.host.isAttachedToWindow) {
            job.done(null); pump(); return
        }
        busy = true
        render(job) { bmp ->
            busy = false
            if (bmp != null) memory.put(job.page.path, bmp)
            job.done(bmp)
            pump()
        }
    }

    private fun render(job: Job, finish: (Bitmap?) -> Unit) {
        val ctx = job.host.context
        val density = ctx.resources.displayMetrics.density
        // With density 2, w is 720 px and h is 576 px; the stored thumbnail is 360x288.
        val w = (WIDTH_DP * density).toInt()
        val h = (w * ASPECT).toInt()

        val web = WebView(ctx).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.allowFileAccess = true
            setBackgroundColor(Color.BLACK)
            isVerticalScrollBarEnabled = false
            // Render it, never show it.
            translationX = -10f * w
            isClickable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // Both the settle post and the timeout post call end, so this flag lets only the first one
        // release the WebView and report a result.
        var finished = false
        fun end(bmp: Bitmap?) {
            if (finished) return
            finished = true
            runCatching { job.host.removeView(web) }
            web.destroy()
            finish(bmp)
        }
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // The capture waits SETTLE_MS so scripts and layout can finish, and it runs before
                // end destroys the WebView; once the job has ended (timeout or an earlier finish)
                // nothing is drawn or written.
                main.postDelayed({ if (!finished) end(snap(web, w, h, job.page)) }, SETTLE_MS)
            }
        }

        // Attaching with a fixed size makes the WebView lay out at exactly w by h before it is
        // drawn.
        job.host.addView(web, FrameLayout.LayoutParams(w, h))
        // Safety net: whatever happens, report back eventually.
        main.postDelayed({ end(null) }, TIMEOUT_MS)
        web.loadUrl(job.page.toURI().toString())
    }

    /** Draws the page, downscales it, writes the PNG. Null on any failure. */
    private fun snap(web: WebView, w: Int, h: Int, page: File): Bitmap? = try {
        val full = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        web.draw(Canvas(full))
        // Store half-size.
        val small = Bitmap.createScaledBitmap(full, w / 2, h / 2, true)
        // createScaledBitmap can return the same instance, so the full bitmap is recycled only
        // when a new one was made.
        if (small != full) full.recycle()
        FileOutputStream(fileFor(page)).use { small.compress(Bitmap.CompressFormat.PNG, 100, it) }
        small
    } catch (e: Throwable) {
        Log.w(TAG, "could not draw ${page.name}", e)
        null
    }
}
