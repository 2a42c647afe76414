/*
 * Draws an on-screen pet as a custom View, choosing one pose at a time and painting that pose's
 * bitmap from app assets. pose() ranks docked, engine state, sleep, a short act and idle; onDraw
 * looks the pose up through still(), crossfades when it changes and swaps in idle frames that the
 * breathe loop steps through. A one-second tick runs live(), which times naps and random idle
 * acts, while poke() adds a hop that rectFor turns into a vertical lift. A Choreographer callback
 * copies scale and translationY from the followed view. All three loops start on attach and are
 * removed on detach.
 */
package net.valremex.andee.ui

import android.annotation.SuppressLint
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.Log
import android.view.View
import net.valremex.andee.pet.PetCharacters
import net.valremex.andee.pet.PetMind
import net.valremex.andee.pet.PetPose

/** the pet surface; overlay + in-app both drive it */
@SuppressLint("ViewConstructor")
class PhonePetView(context: Context) : View(context) {

    companion object {
        private const val TAG = "Pet"

        // life tick: naps and idle acts
        private const val LIFE_TICK_MS = 1000L
        /** peek heights on the phone edge, in dp: ball look vs person look */
        const val PEEK_BALL_DP = 54
        /**
         * Used for every look other than "andee".
         */
        const val PEEK_PERSON_DP = 76
        private const val FRAME_MS = 85L // breathing: interval between idle frames
        private const val CROSSFADE_MS = 120L // pose switch reads as a breath, not a jump
    }

    /**
     * Set by the engine through setStatePose; only docked outranks it in pose().
     */
    private var statePose: PetPose? = null

    /** an explicit engine state; overrides sleep and idle acts while set */
    fun setStatePose(p: PetPose?) {
        if (p != statePose) {
            statePose = p
            // A non-null state wakes the pet, drops any act and restarts the three-minute nap
            // countdown in live().
            if (p != null) { asleep = false; act = null; touchedAt = SystemClock.uptimeMillis() }
            invalidate()
        }
    }
    /** which companion — the user's look id, e.g. "andee" */
    var look: String = PetCharacters.PRESETS.first().id
        set(v) {
            val id = PetCharacters.canonical(v)
            // Clearing cache and frames makes the next draw decode the new look's assets instead
            // of reusing the old look's bitmaps.
            if (id != field) { field = id; cache.clear(); frames = null; asleep = false; act = null; touchedAt = SystemClock.uptimeMillis(); invalidate() }
        }
    var docked = false // on the phone edge (overlay peek)
        set(v) { if (field != v) { field = v; invalidate() } }
    /** geometry twin: mirror this view's scale + vertical position */
    var follow: View? = null
    /** in-chat: a small seated pose under the bubble, even for the big guy */
    var inCard = false
        set(v) { if (field != v) { field = v; invalidate() } }

    /** per-frame mirror: NO two animators may ever drive scale/translationY
     *  (they fight = flicker) — ONE loop, always the followed view's values */
    private val mirror = object : android.view.Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // Only copies while shown; when docked, scale is forced to 1 and the offset to 0,
            // whatever the followed view does.
            follow?.let { o -> if (isShown) {
                // docked: fixed size and position
                val sc = if (docked) 1f else o.scaleX
                if (scaleX != sc) { scaleX = sc; scaleY = sc }
                val ty = if (docked) 0f else o.translationY
                if (translationY != ty) translationY = ty
            } }
            // Re-posts itself every frame until the view is detached.
            if (isAttachedToWindow) android.view.Choreographer.getInstance().postFrameCallback(this)
        }
    }

    /** height of the peek pose on the edge, in px (differs per look) */
    fun peekHeight(): Float = dp(if (look == "andee") PEEK_BALL_DP else PEEK_PERSON_DP)
    /**
     * Width keeps the PEEK bitmap's ratio, e.g. a 200x300 bitmap at 54dp height gives 36dp; with
     * no bitmap it is half the height.
     */
    fun peekWidth(): Float { val b = still(PetPose.PEEK) ?: return peekHeight() * 0.5f; return peekHeight() * b.width / b.height }

    // hit test with a point in parent coordinates, mapped through this view's transform
    fun hitFromParent(px: Float, py: Float): Boolean {
        val m = Matrix()
        // A matrix that cannot be inverted (for example at scale 0) counts as a miss.
        if (!matrix.invert(m)) return false
        val p = floatArrayOf(px - left, py - top)
        m.mapPoints(p)
        return hit(p[0], p[1])
    }

    private var touchedAt = SystemClock.uptimeMillis()

    /** tap reaction: a little hop + instant perk-up */
    fun poke() {
        asleep = false; act = null; touchedAt = SystemClock.uptimeMillis()
        // hop rises 0 to 1 and back to 0 over 360ms; rectFor lifts the body by up to 10% of its
        // height measure.
        val a = ValueAnimator.ofFloat(0f, 1f, 0f)
        a.duration = 360L
        a.interpolator = android.view.animation.DecelerateInterpolator()
        a.addUpdateListener { hop = it.animatedValue as Float; invalidate() }
        a.start()
    }

    /**
     * A null value records an asset that failed to load, so it is not decoded again.
     */
    private val cache = HashMap<PetPose, Bitmap?>()
    private var frames: List<Bitmap>? = null
    private var frameIndex = 0
    private var shownPose: PetPose? = null
    private var leaving: Bitmap? = null // the frame a crossfade fades away FROM
    private var act: PetPose? = null // a tiny life-act shown over the base pose
    private var asleep = false
    /**
     * Alpha of the incoming pose during a crossfade; 1 when no fade is running.
     */
    private var fade = 1f
    private var hop = 0f
    private var fadeAnim: ValueAnimator? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val dst = RectF()

    /** what the pet is doing RIGHT NOW (ONE source of truth, priority order):
     *  1. docked on the phone edge   2. an explicit engine state
     *  3. asleep   4. a transient act   5. idle */
    private fun pose(): PetPose = when {
        docked -> PetPose.PEEK
        statePose != null -> statePose!!
        asleep -> PetPose.SLEEP
        act != null -> act!!
        else -> PetPose.IDLE
    }

    override fun onDraw(canvas: Canvas) {
        val p = pose()
        // If a pose and all its fallbacks lack art, nothing is drawn.
        val bmp = still(p) ?: return
        // pose changed since last frame → crossfade it in (a breath, not a jump)
        if (p != shownPose) {
            val prev = shownPose?.let { still(it) }
            shownPose = p
            // No fade on the first draw, while docked, or when both poses resolve to the same
            // bitmap through fallbacks.
            if (prev != null && prev != bmp && !docked) crossfade(prev)
        }
        // the breathing IS the idle frames, looping on a visible beat
        leaving?.let { l -> if (fade < 1f) draw(canvas, l, 1f - fade) }
        // Idle frames replace the still only when idle and no fade is running; an empty frame list
        // or an index past its end falls back to the still.
        val idle = if (p == PetPose.IDLE && leaving == null) idleFrames().getOrNull(frameIndex) else null
        draw(canvas, idle ?: bmp, if (leaving != null) fade else 1f)
    }

    private fun draw(canvas: Canvas, bmp: Bitmap, alpha: Float) {
        rectFor(bmp, dst)
        // Maps 0..1 to 0..255, e.g. 0.5 becomes 127.
        paint.alpha = (255 * alpha).toInt()
        canvas.drawBitmap(bmp, null, dst, paint)
    }

    private fun rectFor(bmp: Bitmap, out: RectF) {
        val ar = bmp.width.toFloat() / bmp.height // preserve the bitmap's own ratio
        if (docked) {
            // peek on the edge: right side ends at the view's center
            val h = peekHeight()
            val cx = width / 2f; val cy = height / 2f
            // Docked: the bitmap is peekHeight tall, centred vertically, with its right edge on
            // the view's centre line.
            out.set(cx - h * ar, cy - h / 2f, cx, cy + h / 2f)
        } else if (inCard) {
            // seated under the bubble — small even for the big guy; bounce rides along
            val box = minOf(width, height)
            // Height is the smaller of 66% (andee) or 80% of the short side and the height at
            // which width is half that side; box 300, ratio 1 gives min(198, 150) = 150.
            val hh = minOf(box * if (look == "andee") 0.66f else 0.8f, box * 0.5f / ar)
            val cx = width / 2f; val cy = height / 2f - hop * hh * 0.10f
            out.set(cx - hh * ar / 2, cy - hh / 2, cx + hh * ar / 2, cy + hh / 2)
        } else {
            val hh = height * standShare()
            val cx = width / 2f
            // E.g. height 1000 and hop 0.5 give bottom = 1000 - 40 - 50 = 910.
            val bottom = height - height * 0.04f - hop * height * 0.10f // 4% breathing floor + jump
            out.set(cx - hh * ar / 2, bottom - hh, cx + hh * ar / 2, bottom)
        }
    }

    // per-character share of the view height when standing
    private fun standShare(): Float = if (look == "andee") 0.68f else 0.96f

    private var lastActAt = SystemClock.uptimeMillis()
    /**
     * The first act can come 9s after construction; later gaps are drawn in live().
     */
    private var nextActAfter = 9000L

    private val tick = object : Runnable {
        // Keeps re-posting itself even while live() returns early because the view is hidden.
        override fun run() { live(); postDelayed(this, LIFE_TICK_MS) }
    }
    // the breath loop is a posted frame clock
    private val breathe = object : Runnable {
        override fun run() {
            if (pose() == PetPose.IDLE && leaving == null) {
                val n = idleFrames().size
                // The index wraps modulo the frame count; it stays put while a pose other than
                // idle is shown or a fade runs.
                if (n > 0) { frameIndex = (frameIndex + 1) % n; invalidate() }
            }
            postDelayed(this, FRAME_MS)
        }
    }
    /**
     * 0 means no wake time has been picked yet.
     */
    private var napEnds = 0L

    private fun live() {
        if (!isShown) return
        val now = SystemClock.uptimeMillis()
        // engine states (and the docked peek) own the body entirely
        if (statePose != null || docked) { touchedAt = now; return }
        if (asleep) {
            // asleep has an END: drift off for a minute ish, then wake sleepy
            if (napEnds == 0L) napEnds = now + 40_000L + (Math.random() * 40_000).toLong()
            // Waking shows SLEEPY for 1.8s before the normal idle acts resume.
            if (now > napEnds) { asleep = false; napEnds = 0L; touchedAt = now; showAct(PetPose.SLEEPY, 1800L) }
            return
        }
        // Cleared so the next nap picks a fresh length.
        napEnds = 0L
        // Waits until the current act has cleared itself.
        if (act != null) return
        if (now - touchedAt > 180_000L) { asleep = true; invalidate(); return } // drifts off after 3min untouched
        if (now - lastActAt > nextActAfter) {
            // variety: never the same act twice running
            val act = PetMind.IDLE_ACTS.filter { it != lastAct }.random().also { lastAct = it }
            // TEA and HOTPOT stay on screen for 3.2s, other acts for 1.6s.
            showAct(act, if (act == PetPose.TEA || act == PetPose.HOTPOT) 3200L else 1600L)
            // The next act comes 7 to 14 seconds later.
            lastActAt = now; nextActAfter = 7000L + (Math.random() * 7000).toLong()
        }
    }

    private var lastAct: PetPose? = null

    private fun showAct(p: PetPose, ms: Long) {
        act = p; invalidate()
        // The delayed clear only acts if the act is still p, so a different act shown meanwhile
        // keeps its full time.
        postDelayed({ if (act == p) { act = null; invalidate() } }, ms)
    }

    private fun crossfade(from: Bitmap) {
        // Cancelling runs the old fade's end listener, which clears leaving, so it goes first.
        fadeAnim?.cancel()
        leaving = from
        // Starting at 0 shows the old frame fully opaque and the new one invisible.
        fade = 0f
        fadeAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = CROSSFADE_MS
            addUpdateListener { fade = it.animatedValue as Float; invalidate() }
            addListener(object : AnimatorListenerAdapter() {
                // Clearing leaving and resetting fade lets the idle frames and the breathe loop
                // resume.
                override fun onAnimationEnd(a: Animator) { leaving = null; fade = 1f; invalidate() }
            })
            start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Tick first fires after a second, breathe at once and mirror on the next frame.
        postDelayed(tick, LIFE_TICK_MS)
        post(breathe)
        android.view.Choreographer.getInstance().postFrameCallback(mirror)
    }

    override fun onDetachedFromWindow() {
        // Removes what onAttachedToWindow posted, so none of the loops run on a detached view.
        removeCallbacks(tick)
        removeCallbacks(breathe)
        android.view.Choreographer.getInstance().removeFrameCallback(mirror)
        fadeAnim?.cancel()
        super.onDetachedFromWindow()
    }

    /** standing source for a pose; poses without art fall back to another pose */
    private fun still(p: PetPose): Bitmap? {
        cache[p]?.let { return it }
        // A key stored with a null value means the art is missing: follow the pose's fallback
        // chain, then IDLE; IDLE itself missing gives null.
        if (p in cache) return p.fallback?.let { still(it) } ?: if (p == PetPose.IDLE) null else still(PetPose.IDLE)
        // per-character pose names out of the local set (pet/<look>-<name>.webp); miss → borrow, cached either way
        val b = decode("pet/$look-${p.file}.webp")
        // Misses are cached too, so each pose's file is read at most once per look.
        cache[p] = b
        return b ?: p.fallback?.let { still(it) } ?: if (p == PetPose.IDLE) null else still(PetPose.IDLE)
    }

    /** the idle breathing frames — probes up to 32 until one is missing */
    private fun idleFrames(): List<Bitmap> {
        frames?.let { return it }
        val out = ArrayList<Bitmap>()
        // Stops at the first missing index, so frames must be numbered from 0 without gaps; at
        // most 32 load.
        for (i in 0..31) out += decode("pet/anim/$look-idle-$i.webp") ?: break
        // An empty list is cached as well, so a look with no frames is not probed again.
        frames = out
        return out
    }

    private fun decode(path: String): Bitmap? = runCatching {
        context.assets.open(path).use { BitmapFactory.decodeStream(it) }
    }.onFailure { e -> if (e !is java.io.FileNotFoundException) Log.w(TAG, "cannot read $path", e) }.getOrNull()

    // hit on the drawn pixels, not the rect: sample opaque pixels around the point
    fun hit(x: Float, y: Float): Boolean {
        // Tests against the pose's still, not the idle frame being shown.
        val bmp = still(pose()) ?: return false
        rectFor(bmp, dst)
        val slop = dp(6)
        // Points beyond the drawn rect plus 6dp are rejected without reading pixels.
        if (x < dst.left - slop || x > dst.right + slop || y < dst.top - slop || y > dst.bottom + slop) return false
        val bx = (((x - dst.left) / dst.width()) * bmp.width).toInt().coerceIn(0, bmp.width - 1)
        // The point is mapped to a bitmap pixel by proportion; clamping sends points in the slop
        // band to the nearest edge pixel.
        val by = (((y - dst.top) / dst.height()) * bmp.height).toInt().coerceIn(0, bmp.height - 1)
        // Sampling step is a thirtieth of the bitmap width, at least 2; a 300px bitmap gives 10.
        val r = (bmp.width / 30).coerceAtLeast(2)
        var dy = -r
        // Offsets -r, 0 and r on each axis sample a 3x3 grid of nine pixels around the point.
        while (dy <= r) {
            var dx = -r
            while (dx <= r) {
                // The top byte is the pixel's alpha; above 60 of 255 counts as body.
                if ((bmp.getPixel((bx + dx).coerceIn(0, bmp.width - 1), (by + dy).coerceIn(0, bmp.height - 1)) ushr 24) > 60) return true
                dx += r
            }
            dy += r
        }
        return false
    }

    /** the DRAWN body rect in view coordinates */
    fun bodyRect(out: RectF): Boolean {
        // Returns false and leaves out unchanged when no bitmap is available.
        val bmp = still(pose()) ?: return false
        rectFor(bmp, out)
        return true
    }

    /**
     * E.g. at density 2.75, 54dp is 148.5px.
     */
    private fun dp(v: Int): Float = v * resources.displayMetrics.density
}
