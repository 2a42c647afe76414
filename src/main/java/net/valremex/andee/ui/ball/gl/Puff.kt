/*
 * Builds a bulging, rounded disc mesh from a closed 2D outline, and supplies several ready-made
 * outlines for it. build places one center vertex and then rings+1 scaled copies of the outline,
 * from small near the middle out to the outline itself. It raises the inner copies along a dome
 * and stitches all of them into triangles with normals and texture coordinates. roundStar, shield,
 * heart and drop each return interleaved x,y pairs, roughly within the unit square, to pass in as
 * the outline.
 */
package net.valremex.andee.ui.ball.gl

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 趣味图形：泡泡糖般的润边。做法 = 轮廓落到多个环上、逐环向内收缩，每环给法线；
 * 边缘法线长出去（亮边带），中心近乎朝前（饼心）。
 */
object Puff {

    /**
     * 轮廓点（单位尺寸）→ 带法线的圆角盘。depth = 饼心隆起量。
     */
    fun build(outline: FloatArray, depth: Float, rings: Int = 4): Mesh {
        // The outline is interleaved x,y pairs, so n is the point count.
        val n = outline.size / 2
        var avgR = 0f
        for (i in 0 until n) avgR += sqrt(outline[i * 2] * outline[i * 2] + outline[i * 2 + 1] * outline[i * 2 + 1])
        // avgR is the mean distance of outline points from the origin; the normals below use it to
        // scale the dome's slope.
        avgR /= n

        // One center vertex plus rings+1 rings of n vertices: with rings=4 and n=80 that is
        // 1+5·80=401.
        val vCount = 1 + (rings + 1) * n
        val pos = FloatArray(vCount * 3)
        val nor = FloatArray(vCount * 3)
        val tex = FloatArray(vCount * 2)

        // 中心：正中前压，给饼心亮面
        pos[2] = depth
        nor[2] = 1f

        // 最后一环就是轮廓本身，落在 z = 0
        for (ring in 1..rings + 1) {
            val last = ring == rings + 1
            // Inner rings sit at even fractions of the outline: with rings=4, t is 0.2, 0.4, 0.6
            // and 0.8, and the last ring uses 1.
            val t = if (last) 1f else ring.toFloat() / (rings + 1)
            // Height follows a quarter-ellipse, so at t=0.6 z is depth·0.8.
            val z = if (last) 0f else depth * sqrt(1f - t * t)
            for (i in 0 until n) {
                var ox = outline[i * 2]
                var oy = outline[i * 2 + 1]
                // The floor keeps a point at the origin from dividing by zero.
                val len = sqrt(ox * ox + oy * oy).coerceAtLeast(1e-4f)
                ox /= len; oy /= len
                // Ring r takes indices 1+(r−1)·n through r·n, after the center at index 0.
                val v = 1 + (ring - 1) * n + i
                pos[v * 3] = outline[i * 2] * t
                pos[v * 3 + 1] = outline[i * 2 + 1] * t
                pos[v * 3 + 2] = z
                // 法线：外环斜向外翻（亮边），内环按隆起坡度逐渐变成朝前（饼心）
                val nx: Float
                val ny: Float
                val nz: Float
                if (last) {
                    nx = ox; ny = oy; nz = 0.35f
                } else {
                    val s = sqrt(1f - t * t)
                    // The radial part is the dome slope t·depth/(s·avgR) against a forward part of
                    // 1, so tilt grows toward the rim.
                    nx = ox * (t * depth / (s * avgR))
                    ny = oy * (t * depth / (s * avgR))
                    nz = 1f
                }
                val nl = 1f / sqrt(nx * nx + ny * ny + nz * nz)
                nor[v * 3] = nx * nl
                nor[v * 3 + 1] = ny * nl
                nor[v * 3 + 2] = nz * nl
                // Maps outline coordinates from −1..1 into 0..1.
                tex[v * 2] = 0.5f + outline[i * 2] * t * 0.5f
                tex[v * 2 + 1] = 0.5f + outline[i * 2 + 1] * t * 0.5f
            }
        }

        // n fan triangles plus two per segment between adjacent rings; with n=80 and rings=4 that
        // is (80+640)·3=2160 Short indices, so vertex indices must stay within Short range.
        val idx = ShortArray((n + rings * n * 2) * 3)
        var w = 0
        for (i in 0 until n) {
            idx[w++] = 0
            idx[w++] = (1 + i).toShort()
            idx[w++] = (1 + (i + 1) % n).toShort()
        }
        for (ring in 1..rings) {
            for (i in 0 until n) {
                val a = 1 + (ring - 1) * n + i
                val b = 1 + ring * n + i
                val a2 = 1 + (ring - 1) * n + (i + 1) % n
                val b2 = 1 + ring * n + (i + 1) % n
                // Each quad between ring r−1 (a, a2) and ring r (b, b2) is split along the a–b2
                // diagonal.
                idx[w++] = a.toShort(); idx[w++] = b.toShort(); idx[w++] = b2.toShort()
                idx[w++] = a.toShort(); idx[w++] = b2.toShort(); idx[w++] = a2.toShort()
            }
        }
        return Mesh(pos, nor, tex, idx)
    }

    // ── 轮廓 ──────────────────────────────────────────────────────────────────
    // 星形：r = inner + (1 − inner)·k^power，k = 0.5 + 0.5·cos(points·(θ − 90°))，
    // power 越大凹部越尖。

    fun roundStar(points: Int, inner: Float, power: Float = 1f, samples: Int = 80): FloatArray {
        val out = FloatArray(samples * 2)
        for (i in 0 until samples) {
            val a = i.toFloat() / samples * 2f * PI.toFloat()
            // At θ=90° the cosine argument is zero, so k=1 and one tip points straight up; at the
            // valleys k is 0 and the radius equals inner.
            val s = (0.5f + 0.5f * cos(points * (a - PI.toFloat() / 2f))).coerceIn(0f, 1f)
            val r = inner + (1f - inner) * s.pow(power)
            out[i * 2] = cos(a) * r
            out[i * 2 + 1] = sin(a) * r
        }
        return out
    }

    /** 护盾：八点轮廓，两轮 Chaikin 把肩和底尖磨圆。 */
    fun shield(): FloatArray {
        val pts = floatArrayOf(
            -0.82f, 0.86f, 0f, 0.98f, 0.82f, 0.86f,
            0.86f, 0.1f, 0.58f, -0.52f, 0f, -1f, -0.58f, -0.52f,
            -0.86f, 0.1f
        )
        // Each pass doubles the point count, so the eight points become 32.
        return chaikin(pts, 2)
    }

    /** 爱心。 */
    fun heart(samples: Int = 64): FloatArray {
        val out = FloatArray(samples * 2)
        for (i in 0 until samples) {
            val t = i.toFloat() / samples * 2f * PI.toFloat()
            val x = 16f * sin(t).pow(3f)
            val y = 13f * cos(t) - 5f * cos(2f * t) - 2f * cos(3f * t) - cos(4f * t)
            // Dividing by 17 brings the curve, whose x reaches ±16, into roughly the unit range.
            out[i * 2] = x / 17f
            out[i * 2 + 1] = y / 17f - 0.1f
        }
        return out
    }

    /** 雨滴：先算半边轮廓，再镜像成满环。 */
    fun drop(samples: Int = 28): FloatArray {
        val half = ArrayList<Float>()
        var i = 0
        while (i <= samples) {
            val t = i.toFloat() / samples * PI.toFloat()
            val x = 0.66f * sin(t) * sin(t / 2f).pow(0.9f)
            val y = cos(t)
            half += x; half += y
            i++
        }
        // 半边 + 关于 x=0 的镜像 = 满环
        val out = ArrayList<Float>()
        i = 0
        while (i <= samples) { out += half[i * 2]; out += half[i * 2 + 1]; i++ }
        // Mirroring skips both axis end points already added, giving 2·samples points, 56 for the
        // default 28.
        for (j in samples - 1 downTo 1) { out += -half[j * 2]; out += half[j * 2 + 1] }
        val arr = out.toFloatArray()
        // 整体下移
        for (k in 0 until arr.size / 2) arr[k * 2 + 1] -= 0.08f
        return arr
    }

    /**
     * For each edge of the closed polygon, including last back to first, emits points at one
     * quarter and three quarters along it, dropping the original corners.
     */
    private fun chaikin(p: FloatArray, iterations: Int): FloatArray {
        var cur = p
        repeat(iterations) {
            val n = cur.size / 2
            val next = FloatArray(n * 4)
            for (i in 0 until n) {
                val x0 = cur[i * 2]; val y0 = cur[i * 2 + 1]
                val x1 = cur[((i + 1) % n) * 2]; val y1 = cur[((i + 1) % n) * 2 + 1]
                next[i * 4] = 0.75f * x0 + 0.25f * x1
                next[i * 4 + 1] = 0.75f * y0 + 0.25f * y1
                next[i * 4 + 2] = 0.25f * x0 + 0.75f * x1
                next[i * 4 + 3] = 0.25f * y0 + 0.75f * y1
            }
            cur = next
        }
        return cur
    }
}
