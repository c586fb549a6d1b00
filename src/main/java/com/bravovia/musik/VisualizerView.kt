/*
 * Draws a rounded panel with 25 mirrored bars that follow smoothed band levels. A Choreographer
 * loop, started by kick and stopped by halt, runs step and then invalidate on each frame. step
 * eases levels toward AudioBus.current() while playing and toward zero otherwise, and halts the
 * loop once nothing is left to animate.
 */
package com.bravovia.musik

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.abs
import kotlin.math.max

/**
 * Mirrored audio-reactive bars. Levels come from AudioBus (fed by the
 * SpectrumProcessor inside playback) and render on Choreographer frames.
 * Animates while playing or while bars are still decaying; settles to
 * minimum-height bars otherwise.
 */
class VisualizerView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : View(ctx, attrs) {

    private val bandCount = AudioBus.BANDS
    /**
     * Smoothed per-band levels that onDraw interpolates across the bars.
     */
    private val level = FloatArray(bandCount)
    private val peak = FloatArray(bandCount)

    private val cPanel = ContextCompat.getColor(ctx, R.color.chip)
    private val cAccent = ContextCompat.getColor(ctx, R.color.accent)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val rect = RectF()

    /**
     * Guards against posting the frame callback twice, because kick checks it before posting.
     */
    private var running = false
    var playing = false
        set(v) { field = v; kick() }

    private fun dp(v: Number) = v.toFloat() * resources.displayMetrics.density

    private val frame = object : Choreographer.FrameCallback {
        override fun doFrame(t: Long) {
            step(); invalidate()
            if (running) Choreographer.getInstance().postFrameCallback(this)
        }
    }
    private fun kick() {
        // Frames are not started while detached or hidden; attach and visibility events call kick
        // again later.
        if (!running && isAttachedToWindow && isShown) {
            running = true; Choreographer.getInstance().postFrameCallback(frame)
        }
    }
    private fun halt() { running = false; Choreographer.getInstance().removeFrameCallback(frame) }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); kick() }
    override fun onDetachedFromWindow() { halt(); super.onDetachedFromWindow() }
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible) kick() else halt()
    }

    // Interpolate the 16 spectrum bands up to a mirrored count so it fills the width
    private fun lerp(arr: FloatArray, f: Float): Float {
        // f is split into an index and a fraction, so f=7.5 blends bands 7 and 8 equally.
        val i0 = f.toInt().coerceIn(0, bandCount - 1)
        val i1 = (i0 + 1).coerceAtMost(bandCount - 1)
        val t = f - i0
        return arr[i0] * (1f - t) + arr[i1] * t
    }

    private fun step() {
        val cur = if (playing) AudioBus.current() else null
        var active = playing
        for (i in 0 until bandCount) {
            val target = if (cur != null) cur[i] else 0f // flatten when idle
            // Levels rise fast, at 55% of the gap per frame, and fall slowly, at 16%; level 0.2
            // moving toward 1.0 becomes 0.64.
            level[i] += (target - level[i]) * (if (target > level[i]) 0.55f else 0.16f)
            peak[i] = if (level[i] > peak[i]) level[i] else max(level[i], peak[i] - 0.012f)
            if (level[i] > 0.003f || peak[i] > 0.003f) active = true
        }
        // Frames stop only when not playing and every band has decayed to 0.003 or below.
        if (!active) halt()
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val rad = dp(12)
        fill.color = cPanel
        rect.set(0f, 0f, w, h); c.drawRoundRect(rect, rad, rad, fill)

        val nb = 25
        val padX = dp(20); val baseY = h - dp(18); val maxH = baseY - dp(18)
        val slot = (w - padX * 2) / nb
        val bw = slot * 0.5f
        val minH = dp(4)

        fill.color = cAccent
        for (j in 0 until nb) {
            // With nb=25 the center bar j=12 gives f=0, the lowest band, and the edge bars give
            // dist 12/12.5=0.96, just short of the last band.
            val dist = abs(j - nb / 2).toFloat() / (nb / 2f) // 0 center → 1 edges
            val f = dist * (bandCount - 1)
            val x = padX + (j + 0.5f) * slot
            // Every bar keeps at least 4dp of height, so idle bars rest at minimum height.
            val barH = minH + lerp(level, f) * (maxH - minH)
            rect.set(x - bw / 2, baseY - barH, x + bw / 2, baseY)
            c.drawRoundRect(rect, bw / 2, bw / 2, fill)
        }
    }
}
