/*
 * Reports window size and insets in pixels, choosing by SDK level: on R and above it reads the
 * WindowManager's WindowMetrics, below R it derives them from the default display's real and app
 * DisplayMetrics plus the system status bar dimension. usableSize subtracts insets from bounds,
 * both taken from the same branch. Below R, bounds and maxBounds return the same full-display
 * rectangle at origin 0,0.
 */
package net.valremex.andee.compat

import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager

/**
 * Window and display measurements with two branches each: WindowMetrics on R and above,
 * DisplayMetrics below.
 */
@Suppress("DEPRECATION")
object WindowMetricsCompat {

    /** Current window rectangle in px.
     * ≥R: currentWindowMetrics.bounds.
     * <R: the real display size from getRealMetrics. */
    fun bounds(wm: WindowManager): Rect =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            wm.currentWindowMetrics.bounds
        else
            legacyBounds(wm)

    /** Largest possible window rectangle in px.
     * ≥R: maximumWindowMetrics.bounds.
     * <R: the real display size, same as [bounds]. */
    fun maxBounds(wm: WindowManager): Rect =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            wm.maximumWindowMetrics.bounds
        else
            legacyBounds(wm)

    /** System bar and display cutout insets in px, ignoring visibility. */
    fun insets(wm: WindowManager): Insets {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Insets are reported as if the bars were visible, so hiding the bars does not shrink
            // these values.
            val i = wm.currentWindowMetrics.windowInsets
                .getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                )
            return Insets(i.left, i.top, i.right, i.bottom)
        }
        return legacyInsets(wm)
    }

    /** Usable size in px: [bounds] minus [insets]. */
    fun usableSize(wm: WindowManager): Pair<Int, Int> {
        val b = bounds(wm)
        val i = insets(wm)
        // E.g. bounds 1080×2400 with insets top 80 and bottom 130 give 1080 to 2190.
        return (b.width() - i.left - i.right) to (b.height() - i.top - i.bottom)
    }

    private fun legacyBounds(wm: WindowManager): Rect {
        val dm = DisplayMetrics()
        wm.defaultDisplay.getRealMetrics(dm) // physical size, including system bars
        return Rect(0, 0, dm.widthPixels, dm.heightPixels)
    }

    private fun legacyInsets(wm: WindowManager): Insets {
        // Real metrics include the system bars; app metrics leave them out.
        val real = DisplayMetrics()
        val app = DisplayMetrics()
        wm.defaultDisplay.getRealMetrics(real)
        wm.defaultDisplay.getMetrics(app)

        // Status bar height from the system dimension, 0 if it is not defined.
        val statusId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android")
        val top = if (statusId > 0) Resources.getSystem().getDimensionPixelSize(statusId) else 0

        // The remaining width and height differences are taken as a right and bottom nav bar.
        val right = (real.widthPixels - app.widthPixels).coerceAtLeast(0)
        // App metrics leave out only the always-visible nav bar, not the status bar, so the height
        // gap is the bottom bar alone: real 2400, app 2270 gives 130.
        val bottom = (real.heightPixels - app.heightPixels).coerceAtLeast(0)
        return Insets(0, top, right, bottom)
    }

    /** Insets in px, mirroring [android.graphics.Insets], which is not used on the legacy branch. */
    data class Insets(val left: Int, val top: Int, val right: Int, val bottom: Int)
}
